/*
 * Stand-in for android-wheel's WheelView (no registry serves android-wheel): a plain wheel that
 * shows the visible items around the current one (highlighted), is set and read by index, moves
 * one item per item height dragged, and tells its scrolling listeners.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelView extends LinearLayout {
    private ArrayWheelAdapter<?> adapter;
    private int currentItem;
    private int visibleItems = 5;
    private boolean cyclic;
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private float lastY;
    private boolean scrolling;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        rebuild();
    }

    public void setCurrentItem(int index) {
        // With cyclic off, an out-of-range index is clamped here, whereas android-wheel's
        // WheelView leaves the current item unchanged. With no adapter or no items, this stub
        // stores the index as given, whereas the library returns without a change.
        if (adapter != null && adapter.getItemsCount() > 0) {
            int count = adapter.getItemsCount();
            index = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
        }
        currentItem = index;
        rebuild();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        rebuild();
    }

    public void setCyclic(boolean cyclic) {
        // The flag is only stored, so the shown items keep their old layout until the next
        // rebuild, whereas the library redraws the wheel at once.
        this.cyclic = cyclic;
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private void rebuild() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        int count = adapter.getItemsCount();
        for (int k = -(visibleItems / 2); k <= visibleItems / 2; k++) {
            int index = currentItem + k;
            if (cyclic && count > 0) {
                index = ((index % count) + count) % count;
            }
            View item = index >= 0 && index < count ? adapter.getItem(index, this) : adapter.getEmptyItem(this);
            if (k == 0) {
                item.setBackgroundColor(Color.rgb(0x02, 0x77, 0xBD));
            }
            addView(item);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                int step = getChildCount() > 0 ? Math.max(1, getChildAt(0).getHeight()) : 40;
                while (Math.abs(event.getY() - lastY) >= step) {
                    if (!scrolling) {
                        scrolling = true;
                        for (OnWheelScrollListener l : scrollingListeners) l.onScrollingStarted(this);
                    }
                    int direction = event.getY() < lastY ? 1 : -1;
                    setCurrentItem(currentItem + direction);
                    lastY -= direction * step;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    scrolling = false;
                    for (OnWheelScrollListener l : scrollingListeners) l.onScrollingFinished(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}

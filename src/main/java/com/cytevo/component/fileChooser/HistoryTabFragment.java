/*
 * Shows the play history in a list and opens a context menu on plain taps instead of long presses.
 * The adapter wraps HistoryManager's shared list. A tap's touch-up marks the row, looks up its
 * HistoryItem through the key stored as the title view's tag, sets contextMenuPending and opens
 * the menu. The chosen action then plays, shows details or clears the history using selectedItem.
 * Row backgrounds are recomputed from selectedItem on each redraw, which happens after a tap and
 * whenever scrolling stops.
 */
package com.cytevo.component.fileChooser;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytevo.soundtest.R;
import com.cytevo.soundtest.ThemeColors;
import com.cytevo.soundtest.state.PlaybackState;

import java.util.List;

public class HistoryTabFragment extends Fragment {
	
	private ListView historyListView;
    private HistoryAdapter adapter;
    private boolean contextMenuPending;
    private View rootView;
    /**
     * The row last tapped; getView compares items with it by identity to choose the highlighted
     * background.
     */
    private HistoryItem selectedItem;
    /**
     * The row view last highlighted, kept so the next tap can return it to the normal color.
     */
    private View selectedView;
	private Handler handler;
    
    public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Without a pending tap request the menu stays empty; resetting the flag means the next
        // menu needs a new tap.
        if (!contextMenuPending) return;
        getActivity().getMenuInflater().inflate(R.menu.filechooser_historytab_historylist_popupmenu, menu);
        contextMenuPending = false;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
        switch (itemId) {
        case R.id.play_item_from_history:
            SongActionHelper.playSong(selectedItem.getSong(), getActivity());
            break;
        case R.id.detail_item_from_history:
        	SongActionHelper.showSongDetail(selectedItem.getSong(), getActivity());
            break;
        case R.id.clear_history_from_history:
        	// Clearing empties the same list the adapter wraps, so notifyDataSetChanged is enough
        	// to show an empty list.
        	HistoryManager.clearHistory();
        	adapter.notifyDataSetChanged();
        	break;
        }
       
        return super.onContextItemSelected(item);
    }

	
	private class HistoryAdapter extends ArrayAdapter {
    	
    	private List<HistoryItem> items;
        private Integer selectedKey;

        /**
         * Finds the row holding a history key; when no key matches it returns 0, so the first row
         * is used, and key must not be null.
         */
        private int indexOfKey(Integer key) {
        	for (int i = 0; i < items.size(); i++) {
        		HistoryItem e = items.get(i);
        		if (key.equals(e.getKey())) return i;
        	}
        	return 0;
        }
    	
        public HistoryItem getHistoryItem(int position) {
            return items.get(position);
        }
        
        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return getHistoryItem(position);
        }

        public long getItemId(int position) {
            return position;
        }
        
		public HistoryAdapter(List<HistoryItem> items) {
			super(getActivity(), 0, items);
			this.items = items;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The touch listener is attached only when a row view is created; since views are
                // reused for other positions, it reads the row's key from the tag instead of
                // keeping a position.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.filechooser_historytab_historylist_itemview, null);
                // 不使用长按，按下时设置选中背景，抬起时选中该项并弹出上下文菜单
               convertView.setOnTouchListener(new View.OnTouchListener(){  
           		
       			// Press position and row top are recorded on ACTION_DOWN, and ACTION_MOVE uses
       			// them to tell a scroll from a tap.
       			private int lastX;
           		private int lastY;
       			private int lastTop;
       			

       			@Override
       			public boolean onTouch(View v, MotionEvent event) {
       					final int x = (int) event.getX(); 
       					final int y = (int) event.getY(); 
       					int top = v.getTop();


       					// A touch-up counts as a tap even after a move, because the move branch
       					// only changes the color.
       					if (event.getAction() == MotionEvent.ACTION_UP) { 
       						// 先恢复上一次选中的view的背景，再设置新的选中view
       						if(selectedView != null) {
       							selectedView.setBackgroundColor(ThemeColors.NORMAL_COLOR);
       						}
       						selectedView = v;
           					v.setBackgroundColor(ThemeColors.SELECTED_COLOR);
           					
       						// getView stores item.getKey() as this tag, so the cast to Integer
       						// holds.
       						selectedKey = (Integer) v.findViewById(R.id.titleHTextView).getTag(); 
       						int position = indexOfKey(selectedKey);
       						selectedItem = items.get(position);
       						contextMenuPending = true;
       						v.showContextMenu();
       						// Redraws every row so the highlight follows selectedItem.
       						adapter.notifyDataSetChanged();						
       						return true; 

       					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
       						// 记录按下的位置并设置选中背景
       						lastX = x; 
       						lastY = y; 
       						lastTop = top;
       						v.setBackgroundColor(ThemeColors.SELECTED_COLOR);
       						// Returning true on down claims the gesture, so this view keeps
       						// getting the move and up events.
       						return true;
       					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
       						// 项目位置变化或移动距离超过阈值时视为滚动，取消选中背景
       						int deltaX = lastX - x;
       						int deltaY = lastY - y;
       						// A row counts as scrolled when its top changed since the last event
       						// or the finger moved a quarter of touchDistance or more on either
       						// axis. With touchDistance 40 the limit is 10 pixels, so a 12-pixel
       						// drag clears the highlight and a 6-pixel one keeps it.
       						v.setBackgroundColor(lastTop != top
       								|| Math.abs(deltaX) >= PlaybackState.touchDistance >> 2
       								|| Math.abs(deltaY) >= PlaybackState.touchDistance >> 2
       								? ThemeColors.NORMAL_COLOR : ThemeColors.SELECTED_COLOR);
       						// Stored so the next move compares with the latest top, not the top at
       						// press time.
       						lastTop = top;
       					}
       					return true;
       			}
               });
            }
            // Row numbers start at 1 and are padded to two digits up to 9: position 0 shows "01",
            // position 8 "09", position 9 "10".
            HistoryItem item = getHistoryItem(position);
            ((TextView) convertView.findViewById(R.id.snHTextView))
                    .setText(position < 9 ? "0" + (position + 1) : Integer.valueOf(position + 1).toString());
            TextView titleView = (TextView) convertView.findViewById(R.id.titleHTextView);
            // Title and display name are HTML-encoded so characters like < or & in names show as text
            // inside the markup. String.valueOf turns null into "null".
            titleView.setText(Html.fromHtml(TextUtils.htmlEncode(String.valueOf(item.getSong().getTitle()))
                    + "<font color='#87B952'>&nbsp;[" + TextUtils.htmlEncode(String.valueOf(item.getSong().getDisplayName()))
                    + "]</font>"));
            // The tag ties the reused view to this row's key for the touch handler.
            titleView.setTag(item.getKey());
            // Identity compare: only the exact object chosen by the last tap is highlighted.
            convertView.setBackgroundColor(item != null && selectedItem != null && item == selectedItem
                    ? ThemeColors.SELECTED_COLOR : ThemeColors.NORMAL_COLOR);
            return convertView;
		}
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.filechooser_historytab, container, false);
        prepareLists(rootView);
        registerForContextMenu(historyListView);
        return rootView;
    }
    
    private void prepareLists(View v) {
        historyListView = (ListView) v.findViewById(R.id.historyListView);

        // The adapter keeps the very list HistoryManager fills, reloaded from the database each
        // time the view is created.
        List<HistoryItem> historyItems = HistoryManager.getHistory();
        adapter = new HistoryAdapter(historyItems);
        historyListView.setAdapter(adapter);
        historyListView.setOnScrollListener(new AbsListView.OnScrollListener(){

    		@Override
    		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    		}

    		@Override
    		public void onScrollStateChanged(AbsListView view, int scrollState) {
    			// 滚动停止后刷新，重新设置各项目背景
    			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
        			
    				// Redraws once scrolling stops, so reused row views again get the background
    				// that matches selectedItem, undoing colors left by touches during the scroll.
    				adapter.notifyDataSetChanged();
    			}
    		}
        	
        });
        

    }
}

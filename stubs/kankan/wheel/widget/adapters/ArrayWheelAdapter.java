/*
 * Stand-in for android-wheel's ArrayWheelAdapter (no registry serves android-wheel): makes one
 * item view per array element from the item layout, its text in the item text view.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ArrayWheelAdapter<T> {
    private final Context context;
    private final T[] items;
    private int itemResource;
    private int itemTextResource;
    private int emptyItemResource;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
    }

    public void setItemResource(int itemResource) {
        this.itemResource = itemResource;
    }

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    public void setEmptyItemResource(int emptyItemResource) {
        this.emptyItemResource = emptyItemResource;
    }

    public int getItemsCount() {
        return items.length;
    }

    public View getItem(int index, ViewGroup parent) {
        View view = itemResource != 0
                ? LayoutInflater.from(context).inflate(itemResource, parent, false) : new TextView(context);
        TextView text = itemTextResource != 0 ? (TextView) view.findViewById(itemTextResource) : (TextView) view;
        // An index outside the array throws here, whereas the library's adapter returns null for
        // it.
        text.setText(String.valueOf(items[index]));
        return view;
    }

    public View getEmptyItem(ViewGroup parent) {
        return emptyItemResource != 0
                ? LayoutInflater.from(context).inflate(emptyItemResource, parent, false) : new TextView(context);
    }
}

// Stand-in for the kankan wheel widget's adapters.ArrayWheelAdapter (third-party, served by no registry).
package com.zalveno.qdguanghan.ui.kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * The items of a WheelView, each shown by its text (toString()).
 */
public class ArrayWheelAdapter<T> {
    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items.length;
    }

    public CharSequence getItemText(int index) {
        if (index < 0 || index >= items.length || items[index] == null) {
            return null;
        }
        T item = items[index];
        return item instanceof CharSequence ? (CharSequence) item : item.toString();
    }
}

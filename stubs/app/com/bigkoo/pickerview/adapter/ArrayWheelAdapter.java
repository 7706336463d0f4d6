// Stand-in for Android-PickerView's ArrayWheelAdapter: the list of items a WheelView shows.
package com.bigkoo.pickerview.adapter;

import java.util.List;

public class ArrayWheelAdapter<T> {
    private final List<T> items;

    public ArrayWheelAdapter(List<T> items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items == null ? 0 : items.size();
    }

    /** The item at index, or null when index is out of range. */
    public T getItem(int index) {
        return index >= 0 && index < getItemsCount() ? items.get(index) : null;
    }

    public int indexOf(Object o) {
        return items == null ? -1 : items.indexOf(o);
    }
}

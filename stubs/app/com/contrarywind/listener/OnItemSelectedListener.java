// Stand-in for Android-PickerView's OnItemSelectedListener: told the wheel's index when a drag ends.
package com.contrarywind.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}

// Stand-in for weigan LoopView's OnItemSelectedListener (not served): the item the wheel stopped on.
package com.weigan.loopview;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}

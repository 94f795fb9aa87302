// Stand-in for bigkoo AlertView's OnItemClickListener (not served): the item-click callback AlertItemListener extends.
package com.bigkoo.alertview;

public interface OnItemClickListener {
    void onItemClick(Object o, int position);
}

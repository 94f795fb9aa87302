// Stand-in for daimajia BaseSwipeAdapter (not served): a list adapter of SwipeLayout rows. A row is
// made by generateView once and filled by fillValues each time; a recycled row starts closed.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;

public abstract class BaseSwipeAdapter extends BaseAdapter {
    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = generateView(position, parent);
        } else if (view.findViewById(getSwipeLayoutResourceId(position)) instanceof SwipeLayout) {
            ((SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position))).close();
        }
        fillValues(position, view);
        return view;
    }
}

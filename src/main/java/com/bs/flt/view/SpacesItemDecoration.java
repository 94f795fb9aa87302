/*
 * Gives each RecyclerView item half the requested space on every side and pads the RecyclerView by
 * the same half. As a result, the gaps between items and at the edges all equal the full space.
 */
package com.bs.flt.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration{

    private int spacing;

    /**
     * Integer division: 20 gives 10 per side, so two neighbours sit 10 + 10 = 20 apart. An odd 15
     * gives 7 per side and gaps of 14.
     */
    public SpacesItemDecoration(int space) {
        this.spacing = space / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // Padding is applied once, on the first offset query. clipToPadding false lets items
        // scroll through the padded area.
        if (parent.getPaddingLeft() != spacing){
            parent.setPadding(spacing, spacing, spacing, spacing);
            parent.setClipToPadding(false);
        }
        outRect.top = spacing;
        outRect.bottom = spacing;
        outRect.left = spacing;
        outRect.right = spacing;
    }
}

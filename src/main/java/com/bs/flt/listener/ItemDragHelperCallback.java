/*
 * Adapts ItemTouchHelper to an ItemMoveListener so that RecyclerView items can be reordered by
 * dragging. A long press starts a drag in any of the four directions; each step is reported as a
 * source and target holder pair to onItemMove, with onItemSelected called when a drag starts and
 * onItemClear called when it ends. During a swipe gesture the item fades as it slides sideways.
 */
package com.bs.flt.listener;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * 拖动item
 */

public class ItemDragHelperCallback extends ItemTouchHelper.Callback {

    private final ItemMoveListener listener;

    /**
     * 拖动item监听器
     */
    public interface ItemMoveListener {

        void onItemSelected(RecyclerView.ViewHolder viewHolder);

        void onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder dstHolder);

        void onItemClear(RecyclerView.ViewHolder viewHolder);
    }


    public ItemDragHelperCallback(ItemMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN |//上下拖动
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;//左右拖动
        // Swipe directions are 0, so no swipe direction is granted even though item-view swipe is
        // reported as enabled.
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder dstHolder) {
        listener.onItemMove(srcHolder, dstHolder);
        // Always reports the move as done, so the listener has to move the underlying data and
        // notify the adapter itself.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only the start of a drag or swipe is reported; the switch back to idle is reported
        // through clearView instead.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            listener.onItemSelected(viewHolder);
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The listener is called before super resets the item view's drawn state.
        listener.onItemClear(viewHolder);
        super.clearView(recyclerView, viewHolder);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
            float width = viewHolder.itemView.getWidth();
            // Opacity falls linearly with horizontal offset: on a 400-pixel-wide item, dX = -100
            // gives 1 - 100/400 = 0.75, and at a full width it reaches 0.
            float alpha = 1.0f - Math.abs(dX) / width;
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        }else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState,
                    isCurrentlyActive);
        }
    }
}

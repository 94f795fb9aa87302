// Stand-in for daimajia SwipeLayout (not served): a row whose last child is the surface and whose
// first child is the hidden menu, laid at the right edge under it. Dragging the surface left opens
// the menu, dragging it right closes it (released past half the menu width it opens); open() and
// close() do the same at once. SwipeListeners hear each step.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * open() and close() in daimajia's SwipeLayout animate the surface to its end position by default;
 * this stub jumps there in one step, and onOpen or onClose follows at once.
 */
public class SwipeLayout extends FrameLayout {
    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int slop;
    private boolean opened, dragging;
    private float offset, startOffset, downX, downY;
    private VelocityTracker tracker;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void open() {
        settle(true, false);
    }

    public void close() {
        settle(false, false);
    }

    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    private int menuWidth() {
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }

    private void settle(boolean toOpen, boolean started) {
        if (!started && toOpen == opened) return;
        for (SwipeListener l : new ArrayList<>(listeners)) {
            if (!started && toOpen) l.onStartOpen(this);
            else if (!started) l.onStartClose(this);
        }
        opened = toOpen;
        move(toOpen ? menuWidth() : 0);
        for (SwipeListener l : new ArrayList<>(listeners)) {
            if (toOpen) l.onOpen(this);
            else l.onClose(this);
        }
    }

    private void move(float x) {
        offset = Math.max(0, Math.min(menuWidth(), x));
        surface().setTranslationX(-offset);
        for (SwipeListener l : new ArrayList<>(listeners)) l.onUpdate(this, (int) -offset, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int end = right - left - getPaddingRight();
        // Only one layout is supported here, with the menu at the right edge lying under the
        // surface. Daimajia's SwipeLayout also takes menus on other edges and pull-out or lay-down
        // modes.
        for (int i = 0; i < getChildCount() - 1; i++) {
            View menu = getChildAt(i);
            menu.layout(end - menu.getMeasuredWidth(), menu.getTop(), end, menu.getBottom());
        }
        if (getChildCount() > 0 && !dragging) surface().setTranslationX(opened ? -menuWidth() : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) down(event);
        else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) startDrag(event);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (tracker == null) tracker = VelocityTracker.obtain();
        tracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (startDrag(event)) move(startOffset + downX - event.getX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    tracker.computeCurrentVelocity(1000);
                    for (SwipeListener l : new ArrayList<>(listeners))
                        l.onHandRelease(this, tracker.getXVelocity(), tracker.getYVelocity());
                    dragging = false;
                    // The release speed only goes to listeners here; daimajia's SwipeLayout also
                    // lets a quick fling choose between open and close and animates the surface to
                    // the choice.
                    settle(offset > menuWidth() / 2f, true);
                }
                tracker.recycle();
                tracker = null;
                break;
        }
        return true;
    }

    private void down(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        dragging = false;
    }

    private boolean startDrag(MotionEvent event) {
        float dx = event.getX() - downX;
        if (!dragging && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
            dragging = true;
            downX = event.getX();
            startOffset = opened ? menuWidth() : 0;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            for (SwipeListener l : new ArrayList<>(listeners)) {
                if (opened) l.onStartClose(this);
                else l.onStartOpen(this);
            }
        }
        return dragging;
    }
}

// Stand-in for weigan LoopView (not served): a wheel of text items. Dragging turns it item by item
// (round and round unless setNotLoop), a tap on an item above or below the middle turns it there;
// the item in the middle is the selection, reported when the finger lifts on a new one.
package com.weigan.loopview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LoopView extends View {
    private List<String> items = new ArrayList<>();
    private int selected, visibleCount = 7, downSelected;
    private boolean loop = true, moved;
    private float offset, lastY;
    private OnItemSelectedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        setTextSize(16);
    }

    public void setItems(List<String> items) {
        this.items = items;
        invalidate();
    }

    public void setInitPosition(int position) {
        selected = position;
        invalidate();
    }

    public void setTextSize(float sp) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()));
        requestLayout();
    }

    public void setItemsVisibleCount(int count) {
        visibleCount = count;
        requestLayout();
    }

    public void setNotLoop() {
        loop = false;
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private float itemHeight() {
        return paint.getTextSize() * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (itemHeight() * visibleCount), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = itemHeight(), middle = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(0, middle - h / 2, getWidth(), middle - h / 2, paint);
        canvas.drawLine(0, middle + h / 2, getWidth(), middle + h / 2, paint);
        int n = items.size();
        for (int i = -visibleCount / 2 - 1; n > 0 && i <= visibleCount / 2 + 1; i++) {
            int index = selected + i;
            if (loop) index = (index % n + n) % n;
            else if (index < 0 || index >= n) continue;
            paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            // Items are drawn flat, at a fixed spacing of one item height, without the curved
            // wheel look that weigan's LoopView draws.
            float y = middle + i * h + offset;
            canvas.drawText(items.get(index), getWidth() / 2f, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float h = itemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                downSelected = selected;
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                moved |= Math.abs(offset) > h / 4;
                while (offset > h / 2 && turn(-1)) offset -= h;
                while (offset < -h / 2 && turn(1)) offset += h;
                if (!loop && ((selected == 0 && offset > 0) || (selected == items.size() - 1 && offset < 0))) offset = 0;
                break;
            // The wheel stops where the finger lifts, with no fling or coasting, while weigan's
            // LoopView keeps turning after a fling and reports the item once it settles.
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    int steps = Math.round((event.getY() - getHeight() / 2f) / h);
                    while (steps != 0 && turn(Integer.signum(steps))) steps -= Integer.signum(steps);
                }
                offset = 0;
                if (selected != downSelected && listener != null) listener.onItemSelected(selected);
                break;
            case MotionEvent.ACTION_CANCEL:
                selected = downSelected;
                offset = 0;
                break;
        }
        invalidate();
        return true;
    }

    private boolean turn(int step) {
        int n = items.size(), next = selected + step;
        if (n == 0 || (!loop && (next < 0 || next >= n))) return false;
        selected = (next % n + n) % n;
        return true;
    }
}

/*
 * Custom page header: the two-argument constructor inflates a layout with a title, a left, a close
 * and a right button, then applies the headAttr XML attributes to decide their text and which of
 * them show. Setters let the page change the title and the left, right and close buttons
 * afterwards, and getRightBtn hands out the right button so callers can attach listeners.
 */
package com.bs.flt.base.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bs.flt.base.R;

/**
 * 页面头部：左按钮、标题按钮、右按钮
 * 如果没有右按钮只右按钮文字为空或者为null
 */
public class HeadView extends RelativeLayout {

    private TextView titleView;
    private Button closeButton;
    private Button leftButton;
    private Button rightButton;

    public HeadView(Context context) {
        super(context);
    }

    public HeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.include_common_head, this, true);
        titleView = (TextView) findViewById(R.id.common_head_t_title);
        leftButton = (Button) findViewById(R.id.common_head_btn_left);
        rightButton = (Button) findViewById(R.id.common_head_btn_right);
        closeButton = (Button) findViewById(R.id.common_head_btn_close);

        // The TypedArray must be recycled after reading, which is done at the end of the
        // constructor.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.headAttr);
        String title = array.getString(R.styleable.headAttr_headTitle);
        titleView.setText(title);

        // The left button shows by default; when hidden it becomes INVISIBLE, so it still takes
        // its space and the title stays in place.
        boolean isShowLeftButton = array.getBoolean(R.styleable.headAttr_isShowLeft, true);
        if (!isShowLeftButton) {
            leftButton.setVisibility(View.INVISIBLE);
        }

        String closeButtonTitle = array.getString(R.styleable.headAttr_headCloseBtn);
        if (closeButtonTitle == null || "".equals(closeButtonTitle)) {
            closeButton.setVisibility(View.INVISIBLE);
            closeButton.setEnabled(false);
        } else {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setText(closeButtonTitle);
        }

        String rightButtonTitle = array.getString(R.styleable.headAttr_headRightBtn);
        // With no text the right button stays visible but disabled; of the setters, only
        // setRightButtonWithIcon enables it again.
        if (rightButtonTitle == null || "".equals(rightButtonTitle)) {
            rightButton.setEnabled(false);
        } else {
            rightButton.setText(rightButtonTitle);
        }
        array.recycle();
    }

    public void setHeadTitle(String title) {
        titleView.setText(title);
    }

    public void setRightTitle(String title) {
        rightButton.setText(title);
        rightButton.setVisibility(View.VISIBLE);
    }

    public String getRightTitle() {
        return rightButton.getText().toString();
    }

    public Button getRightBtn() {
        return rightButton;
    }

    public void setRightButtonWithIcon(String txt, int drawableId) {
        rightButton.setText(txt);
        // setCompoundDrawables draws using the drawable's own bounds, so the bounds are set to its
        // minimum size first; the icon goes to the right of the text.
        Drawable drawable = getResources().getDrawable(drawableId);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        rightButton.setCompoundDrawables(null, null, drawable, null);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setEnabled(true);
    }

    public void setLeftButtonWithIcon(String txt, int drawableId) {
        // The leading space separates the text from the icon placed on its left.
        leftButton.setText(" " + txt);
        Drawable drawable = getResources().getDrawable(drawableId);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        leftButton.setCompoundDrawables(drawable, null, null, null);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setEnabled(true);
    }

    public void setCloseTitle(String title) {
        closeButton.setText(title);
        closeButton.setVisibility(VISIBLE);
    }

    public void hideRightButton() {
        // INVISIBLE keeps the button's space in the header.
        rightButton.setVisibility(INVISIBLE);
    }

    public void showRightButton() {
        rightButton.setVisibility(VISIBLE);
    }
}

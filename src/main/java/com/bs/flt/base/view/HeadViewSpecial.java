/*
 * A header bar built on RelativeLayout that inflates a fixed layout, binds its title, left, right
 * and close buttons, image and background, then sets them up from the headAttr XML attributes.
 * Only the attribute constructor inflates the layout and binds the fields. The public setters
 * change text, visibility and enabled state later.
 */
package com.bs.flt.base.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bs.flt.base.R;

/** 标准头部布局
 */
public class HeadViewSpecial extends RelativeLayout {
	private TextView headTitleView;
	private Button leftBtn;
	private TextView rightBtn;
	private Button closeBtn;
	private ImageView headImage;
	private RelativeLayout headBgLayout;

	public HeadViewSpecial(Context context) {
		super(context);
	}

	public HeadViewSpecial(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.include_common_head_special, this, true);
		headTitleView = (TextView) findViewById(R.id.common_head_t_title);
		leftBtn = (Button) findViewById(R.id.common_head_btn_left);
		rightBtn = (TextView) findViewById(R.id.common_head_btn_right);
		closeBtn = (Button) findViewById(R.id.common_head_btn_close);
		headImage = (ImageView) findViewById(R.id.head_img);
		headBgLayout = (RelativeLayout) findViewById(R.id.head_view_bg);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.headAttr);
		headTitleView.setText(ta.getString(R.styleable.headAttr_headTitle));
		// isShowLeft defaults to true. When false, INVISIBLE hides the left button but keeps its
		// space in the layout.
		if (!ta.getBoolean(R.styleable.headAttr_isShowLeft, true)) {
			leftBtn.setVisibility(View.INVISIBLE);
		}
		String closeTitle = ta.getString(R.styleable.headAttr_headCloseBtn);
		// The close button is shown only when headCloseBtn is non-null and non-empty. Otherwise it
		// is both hidden and disabled.
		if (closeTitle != null && !"".equals(closeTitle)) {
			closeBtn.setVisibility(View.VISIBLE);
			closeBtn.setText(closeTitle);
		} else {
			closeBtn.setVisibility(View.INVISIBLE);
			closeBtn.setEnabled(false);
		}
		String rightTitle = ta.getString(R.styleable.headAttr_headRightBtn);
		// When headRightBtn is absent or empty, the right button is disabled but its visibility is
		// left as the layout defines it.
		if (rightTitle != null && !"".equals(rightTitle)) {
			rightBtn.setText(rightTitle);
		} else {
			rightBtn.setEnabled(false);
		}
		// All attributes are read before the TypedArray is returned to the pool.
		ta.recycle();
	}

	/**
	 * 修改头部标题内容
	 * 
	 * @param name
	 */
	public void setHeadTitle(String name) {
		headTitleView.setText(name);
	}

	/**
	 * 修改头部右边按钮内容
	 * 
	 * @param name
	 */
	public void setRightTitle(String name) {
		// The enabled state is not changed here, so a right button disabled at inflation stays
		// disabled. Only setRightButtonWithImage re-enables it.
		rightBtn.setText(name);
		rightBtn.setVisibility(View.VISIBLE);
	}

	public String getRightTitle() {
		return rightBtn.getText().toString();
	}

	public TextView getRightBtn() {
		return rightBtn;
	}

	/**
	 * 设置头部层直接的背景图片
	 * @param resId
	 */
	public void setHeadViewBg(int resId) {
		headBgLayout.setBackgroundResource(resId);
	}

	/**
	 * 设置右边按钮的文字，并设置头部图片的背景
	 */
	public void setRightButtonWithImage(String name, int resId) {
		rightBtn.setText(name);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setEnabled(true);
		// The resource goes to the separate head image, not to headBgLayout.
		headImage.setBackgroundResource(resId);
	}

	/**
	 * 设置左边按钮的文字和图片
	 */
	public void setLeftButton(String text, int imageId) {
		// The leading space separates the text from the drawable placed to its left.
		leftBtn.setText(" " + text);
		Drawable drawable = getResources().getDrawable(imageId);
		// setCompoundDrawables draws nothing without bounds, so they are set to the drawable's
		// minimum size.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()); // 设置边界
		leftBtn.setCompoundDrawables(drawable, null, null, null);// 画在左边
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setEnabled(true);
	}

	/**
	 * 修改头部关闭按钮内容
	 */
	public void setCloseTitle(String name) {
		closeBtn.setText(name);
		closeBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏头部右边按钮
	 */
	public void hideRightBtn() {
		// INVISIBLE keeps the button's layout space, so sibling views do not shift.
		rightBtn.setVisibility(View.INVISIBLE);
	}
	/**
	 * 显示头部右边按钮
	 */
	public void showRightBtn() {
		rightBtn.setVisibility(View.VISIBLE);
	}
}

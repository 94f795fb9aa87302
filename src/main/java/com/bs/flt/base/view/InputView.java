/*
 * Composite text field: an optional leading icon, an EditText, a clear icon and an optional "more"
 * icon, configured from the inputAttr XML attributes. The view listens to its own EditText for
 * text and focus changes and shows the clear icon only while there is text; typing is also
 * forwarded to an optional TextChangeListener. The more icon either carries an outside click
 * listener or, after enablePasswordToggle, switches the field between hidden and plain text.
 */
package com.bs.flt.base.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bs.flt.base.R;
import com.bs.flt.base.callback.TextChangeListener;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.util.LogUtils;

import org.xutils.common.util.DensityUtil;

public class InputView extends LinearLayout implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener {

    private ImageView iconView, clearView, moreView;
    private EditText editView;
    /**
     * Set only by enablePasswordToggle; onClick ignores more-icon taps while it is false.
     */
    private boolean toggleEnabled;
    private TextChangeListener inputWatcher;

    public InputView(Context context) {
        super(context);
    }

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_input, this, true);
        iconView = (ImageView) findViewById(R.id.input_icon);
        clearView = (ImageView) findViewById(R.id.input_del);
        moreView = (ImageView) findViewById(R.id.input_more);
        editView = (EditText) findViewById(R.id.input_edit);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.inputAttr);
        // A resource id of 0 means the attribute was not set, so the matching icon is removed with
        // GONE.
        int iconResId = array.getResourceId(R.styleable.inputAttr_iconRes, 0);
        int moreIconResId = array.getResourceId(R.styleable.inputAttr_moreRes, 0);
        int maxLength = array.getInt(R.styleable.inputAttr_maxLength, 0);
        String hintTitle = array.getString(R.styleable.inputAttr_hintString);
        String inputType = array.getString(R.styleable.inputAttr_inputType);
        array.recycle();

        LogUtils.logDebug(String.format("%s-%d-%d", hintTitle, iconResId, moreIconResId));
        if (iconResId != 0) {
            iconView.setImageResource(iconResId);
        } else {
            iconView.setVisibility(GONE);
        }

        if (moreIconResId != 0) {
            moreView.setImageResource(moreIconResId);
        } else {
            moreView.setVisibility(GONE);
        }

        if (!FormatUtils.isEmptyOrNull(hintTitle)) {
            editView.setHint(hintTitle);
        }

        // A value of 0 (attribute absent) leaves the length unlimited; otherwise a LengthFilter
        // caps the input, so 11 allows eleven characters.
        if (maxLength != 0) {
            editView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }

        if (!FormatUtils.isEmptyOrNull(inputType)) {
            // "number", "password" and "zh" pick their own types; any other value, and no value,
            // fall back to text with the visible-password variation.
            if ("number".equals(inputType)) {
                editView.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if ("password".equals(inputType)) {
                editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else if ("zh".equals(inputType)) {
                editView.setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
        } else {
            editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        // Registering this view as listener drives the clear icon; the clear icon's click also
        // comes back to onClick here.
        editView.setOnFocusChangeListener(this);
        editView.addTextChangedListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * 更多按钮点击事件
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        moreView.setOnClickListener(listener);
    }

    public void setInputWatcher(TextChangeListener inputWatcher) {
        this.inputWatcher = inputWatcher;
    }

    /**
     * 切换密码显示隐藏功能
     */
    public void enablePasswordToggle() {
        this.toggleEnabled = true;
        this.moreView.setOnClickListener(this);
    }

    public void hideMoreIcon() {
        moreView.setVisibility(GONE);
    }

    public ImageView getImgMore() {
        return moreView;
    }

    public EditText getInputEdit() {
        return editView;
    }

    public String getInputInfo() {
        return editView.getText().toString();
    }

    /**
     * width and height are in dp and are converted to pixels before being applied.
     */
    public void setMoreImageBitmap(int width, int height, Bitmap bitmap) {
        ViewGroup.LayoutParams layoutParams = moreView.getLayoutParams();
        layoutParams.height = DensityUtil.dip2px(height);
        layoutParams.width = DensityUtil.dip2px(width);
        moreView.setLayoutParams(layoutParams);
        moreView.setImageBitmap(bitmap);
    }

    /**
     * 关闭输入
     */
    public void disableInput() {
        editView.setEnabled(false);
        clearView.setVisibility(INVISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // This only shows the icon; hiding it on empty text happens in afterTextChanged.
        if (s.length() > 0) {
            clearView.setVisibility(VISIBLE);
        }
        if (inputWatcher != null) {
            inputWatcher.onTextChanged(s, start, before, count);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() == 0) {
            clearView.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus hides the clear icon even when text remains; gaining focus shows it only if
        // there is text.
        int curLength = editView.getText().length();
        if (hasFocus && curLength > 0) {
            clearView.setVisibility(VISIBLE);
        } else {
            clearView.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.input_del) {
            editView.setText("");
        }
        if (v.getId() == R.id.input_more && toggleEnabled) {
            // Only a type exactly equal to TYPE_CLASS_TEXT counts as shown text; any other type,
            // such as the default visible-password or "password" from XML, is switched to plain
            // text with the show icon on the first tap, and the next tap hides it again.
            if (editView.getInputType() == InputType.TYPE_CLASS_TEXT) {
                editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                moreView.setImageResource(R.drawable.icon_pwd_hide);
            } else {
                editView.setInputType(InputType.TYPE_CLASS_TEXT);
                moreView.setImageResource(R.drawable.icon_pwd_show);
            }
        }
    }
}

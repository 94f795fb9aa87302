/*
 * Read-only label and value row built from the textAttr attributes; setters replace the label,
 * value and value color after inflation, and getContent returns the displayed value.
 */
package com.bs.flt.base.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bs.flt.base.R;
import com.bs.flt.base.util.FormatUtils;

/**
 * 展示组件
 */
public class ListTextView extends LinearLayout {

    private TextView labelView;
    private TextView contentView;

    public ListTextView(Context context) {
        super(context);
    }

    public ListTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_text, this, true);
        labelView = (TextView) findViewById(R.id.common_t_label);
        contentView = (TextView) findViewById(R.id.common_t_content);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.textAttr);
        String label = array.getString(R.styleable.textAttr_tLabel);
        // Attributes that are null, empty or the literal "null" leave the layout's own text in
        // place.
        if (!FormatUtils.isEmptyOrNull(label)) {
            labelView.setText(label);
        }
        String content = array.getString(R.styleable.textAttr_tContent);
        if (!FormatUtils.isEmptyOrNull(content)) {
            contentView.setText(content);
        }
    }

    public void setLabel(String title) {
        labelView.setText(title);
    }

    public void setContent(String contentStr) {
        contentView.setText(contentStr);
    }

    public String getContent() {
        return contentView.getText().toString();
    }

    /**
     * color is a packed color int, not a resource id.
     */
    public void setContentColor(int color) {
        contentView.setTextColor(color);
    }

}

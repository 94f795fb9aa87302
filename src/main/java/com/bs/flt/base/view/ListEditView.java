/*
 * Labeled row whose EditText switches between a read-only value and an editable empty field.
 * Content given in XML or through setContent disables editing; setHint enables it and, if the
 * current text is empty, the literal "null" or "未绑定", clears it and shows the hint instead.
 */
package com.bs.flt.base.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bs.flt.base.R;
import com.bs.flt.base.util.FormatUtils;

/**
 * 输入组件
 */
public class ListEditView extends LinearLayout {

    private TextView labelView;
    private EditText contentView;

    public ListEditView(Context context) {
        super(context);
    }

    public ListEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_edit, this, true);
        labelView = (TextView) findViewById(R.id.edit_t_label);
        contentView = (EditText) findViewById(R.id.edit_et_content);
        // Reads the textAttr attribute set, the same one ListTextView uses.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.textAttr);
        String label = array.getString(R.styleable.textAttr_tLabel);
        if (!FormatUtils.isEmptyOrNull(label)) {
            labelView.setText(label);
        }
        String content = array.getString(R.styleable.textAttr_tContent);
        if (!FormatUtils.isEmptyOrNull(content)) {
            contentView.setText(content);
            contentView.setEnabled(false);
        }
    }

    public void setLabel(String title) {
        labelView.setText(title);
    }

    public void setContent(String contentStr) {
        contentView.setEnabled(false);
        contentView.setText(contentStr);
    }

    public void setHint(String hineString) {
        contentView.setEnabled(true);
        String content = contentView.getText().toString();
        // Any other existing text is kept and becomes editable, and the hint does not show until
        // the text is cleared.
        if (FormatUtils.isEmptyOrNull(content) || "未绑定".equals(content)) {
            contentView.setText("");
            contentView.setHint(hineString);
        }
    }

    public String getContent() {
        return contentView.getText().toString();
    }
}

/*
 * Dialog built from one shared layout. Title and message rows are hidden when null, an optional
 * custom view can be slotted in, and the buttons are created in code. Alert style places up to two
 * buttons side by side and stacks more; ActionSheet always stacks, puts cancel last and docks the
 * window full-width at the bottom. For example, two destructive buttons and one other report 0, 1
 * and 2. Every button dismisses the dialog before calling the listener.
 */
package com.bs.flt.base.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bs.flt.base.R;
import com.bs.flt.base.callback.AlertItemListener;

/**
 * 说明：提示框。按钮依次为 destructive、others，点击回调其序号（从0起），取消回调 -1
 */
public class AlertView extends Dialog {
    public enum Style {ActionSheet, Alert}

    /**
     * Slot for setCustomView, which also makes it visible.
     */
    private final FrameLayout customView;

    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, AlertItemListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alert);
        showText(R.id.alert_title, title);
        showText(R.id.alert_msg, msg);
        customView = (FrameLayout) findViewById(R.id.alert_custom);
        LinearLayout buttons = (LinearLayout) findViewById(R.id.alert_buttons);
        // A null array counts as empty, so either button group may be omitted.
        int destructiveCount = destructive == null ? 0 : destructive.length;
        int othersCount = others == null ? 0 : others.length;
        // Alert puts up to two buttons in a row with cancel first; ActionSheet lists them with cancel last
        boolean row = style == Style.Alert && destructiveCount + othersCount + (cancel == null ? 0 : 1) <= 2;
        // Example: an Alert with cancel plus one other button counts 2 and gets a horizontal row;
        // adding a destructive button makes 3 and switches to a vertical stack.
        buttons.setOrientation(row ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // Cancel's place depends on style (first here for Alert, last below for ActionSheet), but
        // it always reports -1.
        if (cancel != null && style == Style.Alert) {
            addButton(buttons, row, cancel, -1, R.color.tip_message, listener);
        }
        for (int i = 0; i < destructiveCount; i++) {
            addButton(buttons, row, destructive[i], i, R.color.tip_error, listener);
        }
        for (int i = 0; i < othersCount; i++) {
            // Offset by destructiveCount so the numbering continues after the destructive buttons.
            addButton(buttons, row, others[i], destructiveCount + i, R.color.tip_info, listener);
        }
        if (cancel != null && style == Style.ActionSheet) {
            addButton(buttons, row, cancel, -1, R.color.tip_message, listener);
        }
        if (style == Style.ActionSheet) {
            // Only ActionSheet changes the window; Alert keeps the dialog's default placement.
            getWindow().setGravity(Gravity.BOTTOM);
            getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Each call appends to the slot rather than replacing what is there, and returns this for
     * chaining.
     */
    public AlertView setCustomView(View view) {
        customView.addView(view);
        customView.setVisibility(View.VISIBLE);
        return this;
    }

    private void showText(int id, String text) {
        TextView view = (TextView) findViewById(id);
        view.setText(text);
        // A null text hides the row, so a dialog without a title or message shows no blank gap.
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    private void addButton(LinearLayout buttons, boolean row, String text, final int position, int colorRes,
                           final AlertItemListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextColor(getContext().getResources().getColor(colorRes));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before calling the listener, which is required: a null listener throws
                // on the first click.
                dismiss();
                listener.onItemClick(AlertView.this, position);
            }
        });
        // In a row each button gets zero width with weight 1, so all buttons share the width
        // equally; stacked buttons each fill the width.
        buttons.addView(button, row ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
                : new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}

/*
 * Full-screen bottom popup with a text field and three query buttons for looking up bills. The
 * popup handles only its own cancel button. The owner passes one click listener for the three
 * query buttons through setQueryClickListener and, inside it, reads the typed text with
 * getQueryInfo. show clears the field before each display so an earlier query is not carried over.
 */
package com.bs.flt.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.bs.flt.R;

public class BillQueryPopup extends PopupWindow implements View.OnClickListener {

    private Button offlinePayButton;
    private Button onlinePayButton;
    private Button queryAllButton;
    private Button cancelButton;

    private EditText queryInput;

    public BillQueryPopup(Context context) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pop_ic_bill, null);
        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable so the EditText can take keyboard input and the back key closes the popup. The
        // transparent background lets the layout's own styling show through.
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        queryInput = (EditText) layout.findViewById(R.id.popup_query_info);
        offlinePayButton = (Button) layout.findViewById(R.id.popup_query_offline_pay);
        onlinePayButton = (Button) layout.findViewById(R.id.popup_query_online_pay);
        queryAllButton = (Button) layout.findViewById(R.id.popup_query_all);
        cancelButton = (Button) layout.findViewById(R.id.popup_cancel);
        cancelButton.setOnClickListener(this);
    }

    public void show(View root) {
        // The guard means calling show while the popup is visible neither resets the text nor
        // shows the window twice.
        if (!isShowing()) {
            queryInput.setText("");
            showAtLocation(root, Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.popup_cancel:
                if (isShowing()) {
                    dismiss();
                }
                break;
        }
    }

    public String getQueryInfo() {
        return queryInput.getText().toString();
    }

    /**
     * The three buttons share this one listener, so it must tell them apart by view id. Cancel
     * stays handled by this popup.
     */
    public void setQueryClickListener(View.OnClickListener listener) {
        offlinePayButton.setOnClickListener(listener);
        queryAllButton.setOnClickListener(listener);
        onlinePayButton.setOnClickListener(listener);
    }
}

/*
 * Popup list that shows rows from a caller-supplied adapter and reports two events through a
 * SelectCallback: the picked position and the closing of the popup. The caller must register the
 * callback with setCallback before the popup can be clicked or dismissed, because both paths call
 * it without a check. setSize lets the caller replace the default full width and content height.
 */
package com.bs.flt.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.bs.flt.R;
import com.bs.flt.base.util.LogUtils;

import org.xutils.common.util.DensityUtil;

public class SelectListPopup extends PopupWindow implements AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
    private SelectCallback callback;
    private ListView listView;

    public SelectListPopup(Context context, ListAdapter mAdapter) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pop_listview, null);
        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        listView = (ListView) layout.findViewById(R.id.popup_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        setOnDismissListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        LogUtils.logDebug("onItemClick:" + i);
        // Dismissing first triggers onDismiss, so onPopupDismissed reaches the callback before
        // onItemSelected does. onPopupDismissed also fires on every other close, such as the back
        // key or a touch outside.
        dismiss();
        callback.onItemSelected(i);
    }

    public void setCallback(SelectCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onDismiss() {
        callback.onPopupDismissed();
    }

    /**
     * The layout constants MATCH_PARENT (-1) and WRAP_CONTENT (-2) pass through unchanged. Any
     * other value is taken as dp and converted to pixels, so setSize(200, -2) gives a popup 200dp
     * wide and as high as its content.
     */
    public void setSize(int width, int height) {
        switch (width) {
            case ViewGroup.LayoutParams.MATCH_PARENT:
            case ViewGroup.LayoutParams.WRAP_CONTENT:
                setWidth(width);
                break;
            default:
                setWidth(DensityUtil.dip2px(width));
                break;
        }
        switch (height) {
            case ViewGroup.LayoutParams.MATCH_PARENT:
            case ViewGroup.LayoutParams.WRAP_CONTENT:
                setHeight(height);
                break;
            default:
                setHeight(DensityUtil.dip2px(height));
                break;
        }
    }

    public interface SelectCallback {
        void onItemSelected(int position);

        void onPopupDismissed();
    }
}

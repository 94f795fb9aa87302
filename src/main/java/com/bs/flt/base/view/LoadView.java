/*
 * Overlay for loading states, inflated in both constructors: a container holding a message, a
 * loading animation, a retry button and a no-data image. Each show method makes its own child
 * visible, hides the other children it touches and shows the container; hideAll removes the whole
 * container with GONE.
 */
package com.bs.flt.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bs.flt.base.R;
import com.mingle.widget.LoadingView;

/**
 * 加载状态view
 */
public class LoadView extends LinearLayout {

    private LinearLayout containerView;
    private TextView messageView;
    private Button retryButton;
    private LoadingView loadingView;
    private ImageView noDataView;

    public LoadView(Context context) {
        super(context);
        initViews(context);
    }

    public LoadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * 初始化组件
     */
    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.include_common_reload, this, true);
        containerView = (LinearLayout) findViewById(R.id.common_reload_ll);
        messageView = (TextView) findViewById(R.id.common_reload_msg);
        retryButton = (Button) findViewById(R.id.common_reload_fail);
        loadingView = (LoadingView) findViewById(R.id.common_reload_load);
        noDataView = (ImageView) findViewById(R.id.common_reload_nodata);
    }

    /**
     * 显示加载中
     */
    public void showLoading() {
        // The loading text is fixed here; only showError takes a caller's message.
        messageView.setText("努力加载中，请稍后...");
        messageView.setVisibility(VISIBLE);
        loadingView.setVisibility(VISIBLE);
        retryButton.setVisibility(GONE);
        noDataView.setVisibility(GONE);
        containerView.setVisibility(VISIBLE);
    }

    public void hideAll() {
        loadingView.setVisibility(GONE);
        retryButton.setVisibility(GONE);
        noDataView.setVisibility(GONE);
        messageView.setVisibility(GONE);
        containerView.setVisibility(GONE);
    }

    public void showError(String msg) {
        messageView.setText(msg);
        messageView.setVisibility(VISIBLE);
        loadingView.setVisibility(GONE);
        noDataView.setVisibility(GONE);
        // showError is the only state that shows the retry button.
        retryButton.setVisibility(VISIBLE);
        containerView.setVisibility(VISIBLE);
    }

    public void showNoData() {
        // This does not touch the message view, so its text and visibility stay as the previous
        // state left them, such as the loading text after showLoading.
        loadingView.setVisibility(GONE);
        retryButton.setVisibility(GONE);
        noDataView.setVisibility(VISIBLE);
        containerView.setVisibility(VISIBLE);
    }
}

/*
 * Pull-to-refresh and load-more bars are plain TextViews added as a non-selectable header and
 * footer; changing their height shows or hides them. onTouchEvent grows the header by half the
 * finger movement while the list is at its top. On release it starts a refresh if the header is
 * taller than barHeight; otherwise it collapses the header and may start load more when an upward
 * swipe ends with the last row visible. The refreshing and loading flags keep the two from
 * overlapping until the owner calls stopLoading. A listener must be set before the first gesture,
 * because both paths call it unconditionally.
 */
package com.bs.flt.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 说明：下拉刷新、上拉（或点击底部）加载更多的ListView。头部占第0行，数据行从1开始
 */
public class XListView extends ListView {
    public interface OnXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * 50dp converted to pixels: the visible height of both bars, and the pull distance a release
     * must exceed to start a refresh.
     */
    private final int barHeight = (int) (50 * getResources().getDisplayMetrics().density);
    private OnXListViewListener listener;
    private TextView headerView, footerView;
    private float downY, lastY;
    private boolean refreshing, loading, pullLoadEnable;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        headerView = createBar(context);
        // isSelectable false keeps the header from acting as a clickable list item.
        addHeaderView(headerView, null, false);
        footerView = createBar(context);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footerView, null, false);
        // The footer starts collapsed, so callers opt in to load more.
        setPullLoadEnable(false);
    }

    private TextView createBar(Context context) {
        TextView bar = new TextView(context);
        bar.setGravity(Gravity.CENTER);
        bar.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        return bar;
    }

    private void setBar(TextView bar, String text, int height) {
        bar.setText(text);
        // Height 0 hides a bar while keeping it in the list, so header and footer positions never
        // change.
        bar.getLayoutParams().height = height;
        bar.requestLayout();
    }

    public void setXListViewListener(OnXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        setBar(footerView, enable ? "查看更多" : "", enable ? barHeight : 0);
    }

    /**
     * Ends a refresh or a load more.
     */
    public void stopLoading() {
        refreshing = false;
        loading = false;
        setBar(headerView, "", 0);
        // Resets the footer's text and height from the current flag, which replaces the loading
        // text without changing whether load more is enabled.
        setPullLoadEnable(pullLoadEnable);
    }

    private void startLoadMore() {
        // Ignored while disabled or busy, so footer taps and swipes cannot start a second load or
        // overlap a refresh.
        if (pullLoadEnable && !loading && !refreshing) {
            loading = true;
            footerView.setText("正在加载...");
            listener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The header's current height also records how far the user has pulled.
        int pulled = headerView.getLayoutParams().height;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Only a list showing its first row moves the header, and only downward unless the
                // header is already open.
                if (!refreshing && getFirstVisiblePosition() == 0 && (pulled > 0 || dy > 0)) {
                    // Adds half the finger movement, with a floor of zero; for example, a 40px
                    // header plus a 30px drag becomes 55px, and a drag back up can close it fully.
                    int height = Math.max(0, pulled + (int) (dy / 2));
                    setBar(headerView, height > barHeight ? "松开刷新" : "下拉刷新", height);
                    if (height > 0) {
                        // Consuming the event while the header is open stops the list from
                        // scrolling at the same time.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release past barHeight starts the refresh: the header stays at barHeight with
                // its text until stopLoading.
                if (!refreshing && pulled > barHeight) {
                    refreshing = true;
                    setBar(headerView, "正在刷新...", barHeight);
                    listener.onRefresh();
                } else if (!refreshing) {
                    setBar(headerView, "", 0);
                    // getCount includes the header and footer, so this means the footer row is
                    // visible and the finger was released above where it went down.
                    if (ev.getRawY() < downY && getLastVisiblePosition() == getCount() - 1) {
                        startLoadMore();
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}

/*
 * Handles download requests from the payment WebView by logging their details and asking
 * PayActivity to show its hint layer; the listener starts no download itself.
 */
package com.bs.flt.listener;

import android.webkit.DownloadListener;

import com.bs.flt.activity.open.PayActivity;
import com.bs.flt.base.util.LogUtils;

/**
 * 支付页面中WebView的下载监听
 */

public class PayDownloadListener implements DownloadListener {

    private PayActivity activity;

    public PayDownloadListener(PayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        LogUtils.logDebug(String.format("下载:\n%s\n%s\n%s\n%s", url, userAgent, contentDisposition, mimetype));
        activity.showHintLayer();
    }
}

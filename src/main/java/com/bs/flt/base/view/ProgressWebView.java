/*
 * WebView that adds its own horizontal progress bar and an error page as child views, and wires
 * its settings and clients at construction. WebChromeHandler feeds load progress to the bar and
 * asks the user before giving a page location access; WebPageClient shows the error page on load
 * failure, hides it when a new load starts, hands "tel:" links to the ActionCallback instead of
 * loading them, and reports finished pages to the same callback. The reload button on the error
 * page calls reload().
 */
package com.bs.flt.base.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.bs.flt.base.R;
import com.bs.flt.base.callback.ActionCallback;
import com.bs.flt.base.util.LogUtils;

public class ProgressWebView extends WebView implements View.OnClickListener {

    private LinearLayout errorView;
    private ProgressBar progressBar;
    /**
     * Optional; every use checks it for null, so with no callback tel: links are dropped without
     * loading.
     */
    private ActionCallback loadListener;

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // The horizontal style makes it a thin bar that setProgress fills from 0 to 100.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // WebView is an AbsoluteLayout, so these params are match parent wide and 8 px high,
        // placed at x 0, y 0.
        progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, 8, 0, 0));
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.wevbview_progressbar));
        addView(progressBar);
        errorView = (LinearLayout) View.inflate(context, R.layout.view_webview_error, null);
        errorView.findViewById(R.id.progress_webview_reload).setOnClickListener(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Index 0 puts the error view first among the children, so the progress bar added before
        // it is drawn over it.
        addView(errorView, 0, params);
        errorView.setVisibility(GONE);
        WebSettings webSetting = getSettings();
        // 启动JavaScript特效
        webSetting.setJavaScriptEnabled(true);
        // 允许访问文件数据
        webSetting.setAllowFileAccess(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setSupportZoom(true);
        webSetting.setUseWideViewPort(true);// 让webview读取网页设置的viewport，pc版网站能适应手操
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);// 支持内容重新布局
        webSetting.setDefaultTextEncodingName("UTF-8");
        // 设置缓存
        // LOAD_NO_CACHE always fetches pages from the network.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // 设置背景颜色 透明
        setBackgroundColor(Color.argb(0, 0, 0, 0));

        // setInitialScale takes a percentage, so pages start at 25 percent scale.
        setInitialScale(25);
        // 对WebView添加WebChromeClient，这里的 WebChromeHandler() 需要继承 WebChromeClient
        setWebChromeClient(new WebChromeHandler());
        // 对WebView添加WebViewClient, 这里的 WebPageClient() 需要继承 WebViewClient
        setWebViewClient(new WebPageClient());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.progress_webview_reload) {
            reload();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The bar lives in WebView content coordinates, so it is moved to the current scroll
        // offset to stay at the top-left of the visible area; scrolling to y 300 places it at y
        // 300.
        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) progressBar.getLayoutParams();
        layoutParams.x = l;
        layoutParams.y = t;
        progressBar.setLayoutParams(layoutParams);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setWebLoadListener(ActionCallback listener) {
        loadListener = listener;
    }

    /**
     * 用WebPageClient帮助WebView处理各种通知、请求事件的
     */
    public class WebPageClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each load, a reload too, starts without the last one's error.
            errorView.setVisibility(GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogUtils.logDebug("web load fail:" + errorCode);
            errorView.setVisibility(VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading tel: links; the URL goes to onSubmit
            // unchanged for the caller to handle.
            if (url.startsWith("tel:")) {
                if (loadListener != null) {
                    loadListener.onSubmit(url);
                }
                return true;
            }
            // A followed link clears any earlier error page before the new load starts.
            if (errorView.getVisibility() != GONE) {
                errorView.setVisibility(GONE);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (loadListener != null) {
                loadListener.onPageFinished();
            }
        }
    }

    /**
     * 用WebChromeHandler来处理的WebView。
     */
    public class WebChromeHandler extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar is hidden; any lower value, such as 40, shows it again if hidden and
            // fills it to 40.
            if (newProgress == 100) {
                progressBar.setVisibility(GONE);
            } else {
                if (progressBar.getVisibility() == GONE) {
                    progressBar.setVisibility(VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The callback is answered once from the dialog by allow, deny or cancel; the third
            // argument false tells WebView not to keep the answer, so the next request prompts
            // again.
            new AlertDialog.Builder(getContext())
                    .setMessage(origin + " 请求获取您的位置信息")
                    .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog without pressing a button counts as a refusal.
                            callback.invoke(origin, false, false);
                        }
                    })
                    .show();
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }
}

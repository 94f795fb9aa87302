/*
 * Shows the feedback web page in a WebView with a session cookie, and handles the page's phone
 * links and file uploads natively. Both tel: links and the header's phone button go through
 * confirmCall, which asks before opening the dialer. When the page asks for a file, the chrome
 * client stores the page's callback and opens a camera/album action sheet. The photo results that
 * PhotoActivity reports through takeSuccess, takeCancel and takeFail all pass through
 * deliverFileChoice, which answers whichever callbacks are stored. Back steps through the web
 * history before closing with RESULT_CANCELED.
 */
package com.bs.flt.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bs.flt.R;
import com.bs.flt.base.PhotoActivity;
import com.bs.flt.base.callback.AlertItemListener;
import com.bs.flt.base.error.PhotoPickConfig;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.view.AlertView;
import com.bs.flt.base.view.HeadView;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.AppUtils;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_feedback)
public class FeedbackActivity extends PhotoActivity {
    @ViewInject(R.id.feedback_head)
    private HeadView headView;
    @ViewInject(R.id.feedback_wb)
    private WebView webView;

    /**
     * capture and pick both work on the getTakePhoto() instance supplied by the base activity.
     */
    private PhotoPickConfig imagePicker;
    /**
     * Holds the page's callback until a picker result arrives; both fields may be set, and each
     * non-null one is answered.
     */
    private ValueCallback<Uri> singleFileCallback;
    private ValueCallback<Uri[]> multiFileCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adds the phone icon to the header; its taps arrive as common_head_btn_right in
        // handleEvent.
        headView.setRightButtonWithIcon("", R.drawable.icon_call_phone);

        imagePicker = new PhotoPickConfig("flt");
        initWebView();
        webView.loadUrl(ApiConfig.FEEDBACK_LIST_URL);
    }

    @Event({R.id.common_head_btn_left, R.id.common_head_btn_right})
    private void handleEvent(View view) {
        super.hideKeyboard(view);

        switch (view.getId()) {
            case R.id.common_head_btn_left:
                onBackPressed();
                break;
            case R.id.common_head_btn_right:
                // Reuses confirmCall, which strips the "tel:" prefix before showing the number.
                confirmCall("tel:12345");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Page history is walked back first; the activity only closes once the WebView has no
        // earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            webView.stopLoading();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void initWebView() {
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        settings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new TelLinkWebViewClient());
        webView.setWebChromeClient(new FileChooserChromeClient());
        // CookieSyncManager is created before cookies are changed, and the sync at the end pushes
        // them to the WebView's store.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // Existing cookies are cleared, then BSTOKEN is set from ApiConfig.sessionUserNo for
        // OPEN_BASE_URL.
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(ApiConfig.OPEN_BASE_URL, String.format("BSTOKEN=%s", ApiConfig.sessionUserNo));
        cookieManager.setCookie(ApiConfig.OPEN_BASE_URL, String.format("BSTOKEN=%s", ApiConfig.sessionUserNo));
        CookieSyncManager.getInstance().sync();
    }

    public class TelLinkWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the tel: URL itself; other URLs get
            // the default handling.
            if (url.startsWith("tel:")) { // 电话链接
                confirmCall(url);
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    public class FileChooserChromeClient extends WebChromeClient {
        // 单选文件回调
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            singleFileCallback = uploadMsg;

            showImagePicker();
        }

        // 单选文件回调
        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            singleFileCallback = uploadMsg;

            showImagePicker();
        }

        // 单选文件回调
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            singleFileCallback = uploadMsg;

            showImagePicker();
        }

        // html5方式，multiple—适用于图片多选情形
        @Override
        public boolean onShowFileChooser(WebView mWebView,
                                         ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            System.out.println("onShowFileChooser");
            // Returning true tells the WebView that the app will answer filePathCallback later.
            multiFileCallback = filePathCallback;

            showImagePicker();
            return true;
        }
    }

    @Override
    public void takeCancel() {
        super.takeCancel();

        deliverFileChoice(null);
    }

    @Override
    public void takeFail(TResult result, String msg) {
        super.takeFail(result, msg);

        deliverFileChoice(null);
    }

    @Override
    public void takeSuccess(TResult result) {
        super.takeSuccess(result);

        // Each picked image's original path becomes a Uri through AppUtils.getImageUri, keeping
        // the order of the result.
        List<Uri> images = new ArrayList<>();
        for (TImage img: result.getImages()) {
            LogUtils.logDebug("图片路径:" + img.getOriginalPath());

            images.add(AppUtils.getImageUri(FeedbackActivity.this, img.getOriginalPath()));
        }
        Uri[] uris = new Uri[images.size()];
        images.toArray(uris);

        deliverFileChoice(uris);
    }

    /**
     * A null array signals cancellation; the single-file callback gets only the first Uri.
     */
    private void deliverFileChoice(Uri[] uris) {
        if (singleFileCallback != null) {
            if (uris != null) {
                singleFileCallback.onReceiveValue(uris[0]);
            } else {
                singleFileCallback.onReceiveValue(null);
            }
        }

        if (multiFileCallback != null) {
            if (uris != null) {
                multiFileCallback.onReceiveValue(uris);
            } else {
                multiFileCallback.onReceiveValue(null);
            }
        }
    }

    private void showImagePicker() {
        new AlertView("上传图片", null, "取消", null,
                new String[]{ "拍照", "从相册中选择" }, this, com.bs.flt.base.view.AlertView.Style.ActionSheet,
                new AlertItemListener() {
                    @Override
                    public void onItemClick(Object object, int position) {
                        switch (position) {
                            // Position -1 is treated as cancel, so the page's pending callback
                            // receives null.
                            case -1:
                                deliverFileChoice(null);
                                break;
                            case 0:
                                imagePicker.capture(getTakePhoto());
                                break;
                            case 1:
                                imagePicker.pick(getTakePhoto());
                                break;
                        }
                    }
                }).show();
    }

    private void confirmCall(final String telUrl) {
        // substring(4) drops the four-character "tel:" prefix, so "tel:12345" shows and dials
        // "12345".
        final String phone = telUrl.substring(4);
        new AlertView("温馨提示", String.format("你是否拨打电话[%s]?", phone), null, null,
                new String[]{"确定", "取消"}, this, com.bs.flt.base.view.AlertView.Style.Alert, new AlertItemListener() {
                    @Override
                    public void onItemClick(Object object, int position) {
                        switch (position) {
                            case 0:
                                // ACTION_DIAL opens the dialer with the number filled in and
                                // leaves placing the call to the user.
                                Intent intent = new Intent(
                                        Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                                startActivity(intent);
                                break;
                        }
                    }
                }).show();
    }
}

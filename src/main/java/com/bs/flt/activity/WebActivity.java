/*
 * Displays a web page whose title and URL arrive as Intent extras, with a head bar and a bottom
 * function bar for back, forward, refresh and close. A type extra of "simple" hides the function
 * bar. Otherwise a share icon is added to the head, and tapping it opens the Umeng share panel for
 * the same title and URL. Share outcomes come back through shareListener as toasts.
 * onActivityResult forwards results to UMShareAPI, which the share SDK uses to deliver those
 * callbacks.
 */
package com.bs.flt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.bs.flt.R;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.view.HeadView;
import com.bs.flt.base.view.ProgressWebView;
import com.bs.flt.payment.AppUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_web)
public class WebActivity extends BaseActivity {

    @ViewInject(R.id.web_head)
    private HeadView headView;

    @ViewInject(R.id.web_wb)
    private ProgressWebView webView;

    @ViewInject(R.id.web_function)
    private LinearLayout functionBar;

    /**
     * Kept from the extras because share reuses them as the share title, text and target URL.
     */
    private String title;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Callers must put title and url in the extras; type is optional.
        Bundle bundle = getIntent().getExtras();

        title = bundle.getString("title");
        url = bundle.getString("url");

        // In simple mode both the bottom bar and the share icon are absent. Any other or missing
        // type shows both.
        if("simple".equals(bundle.getString("type"))){
            functionBar.setVisibility(View.GONE);
        }else{
            headView.setRightButtonWithIcon("", R.drawable.icon_share);
        }

        headView.setHeadTitle(title);

        // The URL is loaded once here. Later navigation happens only through the function-bar
        // buttons or inside the page.
        webView.loadUrl(url);
    }

    @Event({R.id.common_head_btn_left, R.id.common_head_btn_right,
            R.id.web_btn_back, R.id.web_btn_close, R.id.web_btn_refresh, R.id.web_btn_forward})
    private void handleEvent(View view){
        super.hideKeyboard(view);

        switch (view.getId()){
            // The head back button and the close button both leave the activity through
            // onBackPressed, not through web history.
            case R.id.common_head_btn_left:
                onBackPressed();
                break;
            case R.id.common_head_btn_right:
                share();
                break;
            // Back and forward move through the WebView's own history and do not leave the
            // activity.
            case R.id.web_btn_back:
                webView.goBack();
                break;
            case R.id.web_btn_forward:
                webView.goForward();
                break;
            case R.id.web_btn_refresh:
                webView.reload();
                break;
            case R.id.web_btn_close:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Also runs for the hardware back key, so back always leaves this screen. Loading is stopped
     * before the activity finishes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        webView.stopLoading();
        finish();
    }

    /**
     * Each callback names the platform through AppUtils.getPlatformName. Errors also log the
     * throwable's message when one is given.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            LogUtils.logDebug("platform"+platform);

            showToast(AppUtils.getPlatformName(platform) + " 分享成功啦");
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            showToast(AppUtils.getPlatformName(platform) + " 分享失败啦");
            if(t != null){
                LogUtils.logDebug("throw:"+t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {

            showToast(AppUtils.getPlatformName(platform) + " 分享取消了");
        }
    };

    /**
     * The launcher icon is the share image. The panel lists five platforms in the order given, and
     * results go to shareListener.
     */
    public void share(){
        new ShareAction(this).withTitle(title)
                .withText(title)
                .withTargetUrl(url)
                .withMedia(new UMImage(this, R.drawable.ic_launcher))
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ,
                        SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA)
                .setCallback(shareListener).open();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the share SDK would not see results returned from a platform's
        // app.
        UMShareAPI.get( this ).onActivityResult( requestCode, resultCode, data);
    }
}

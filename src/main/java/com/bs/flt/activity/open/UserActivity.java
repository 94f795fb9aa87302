/*
 * Shows one of several web pages in a WebView with the JsBridge object exposed, chosen by the TYPE
 * extra: login, registration, personal info or card bill. initPage maps the ordinal in TYPE back
 * to NavEvent.NavAction and loads the URL that OpenApiHelper builds for it; for login it first
 * clears cookies. When the login page finishes loading, device and app details are pushed into its
 * appLogin function. On the login page the header's right button opens registration in a second
 * instance of this activity for a result, and the user number returned from it is passed to the
 * page's setUserNo.
 */
package com.bs.flt.activity.open;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.bs.flt.R;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.callback.ActionCallback;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.view.HeadView;
import com.bs.flt.base.view.ProgressWebView;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.AppUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Web页面启动
 */
@ContentView(R.layout.activity_open_user)
public class UserActivity extends BaseActivity implements ActionCallback {

    @ViewInject(R.id.open_user_head)
    private HeadView headView;

    @ViewInject(R.id.open_user_wb)
    private ProgressWebView webView;

    //页面类型
    private NavEvent.NavAction pageType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*设置实体对象*/
        initPage();
    }

    @Event({R.id.common_head_btn_left,R.id.common_head_btn_close,R.id.common_head_btn_right})
    private void handleEvent(View view) {
        super.hideKeyboard(view);
        switch (view.getId()) {
            case R.id.common_head_btn_left:
                /*判断是否允许页面返回*/
                onBackPressed();
                break;
            case R.id.common_head_btn_close:
                /*关闭页面*/
                webView.stopLoading();
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.common_head_btn_right:
                // Only the login page uses the right button for registration; on every other page
                // type it reloads.
                switch (pageType) {
                    case LOGIN: //【登录】注册
                        Bundle extras = new Bundle();
                        // The REG ordinal serves both as the TYPE extra of the new instance and as
                        // the request code, so onActivityResult can recognise the return.
                        extras.putInt("TYPE",NavEvent.NavAction.REG.ordinal());
                        openActivityForResult(UserActivity.class,NavEvent.NavAction.REG.ordinal(),extras);
                        break;
                    default: //刷新
                        webView.reload();
                        break;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        //判断是否允许页面返回
        if (webView.canGoBack()) {
            webView.goBack(); //goBack()表示返回webView的上一页面
        } else {
            webView.stopLoading();
            setResult(RESULT_CANCELED);
            finish(); //结束页面
        }
    }

    /**
     * 页面初始化
     */
    private void initPage() {
        /*注入JS扩展*/
        JsBridge jsBridge = new JsBridge(this);
        webView.addJavascriptInterface(jsBridge,"JsBridge");
        /*设置回调*/
        webView.setWebLoadListener(this);
        /*页面初始化*/
        Bundle extras = getIntent().getExtras();
        // The extras must be present. TYPE is an index into values(), so it depends on the enum's
        // declaration order, and Bundle.getInt gives 0 when the key is absent.
        pageType = NavEvent.NavAction.values()[extras.getInt("TYPE")];
        switch (pageType) {
            case LOGIN: //登录
                CookieSyncManager synMgr = CookieSyncManager.createInstance(this);
                CookieManager cookieMgr = CookieManager.getInstance();
                // Cookies are cleared before the login page loads, so no earlier session cookie
                // goes with it.
                cookieMgr.removeAllCookie();
                cookieMgr.setAcceptCookie(true);
                synMgr.sync();
                headView.setHeadTitle("快捷登录");
                headView.setRightTitle("注册");
                webView.loadUrl(OpenApiHelper.buildAuthorizeUrl());
                break;
            case REG: //注册
                headView.setHeadTitle("注册");
                webView.loadUrl(OpenApiHelper.buildRegUrl());
                break;
            case PAGEINFO: //个人信息
                headView.setHeadTitle("个人信息");
                webView.loadUrl(OpenApiHelper.buildUserInfoUrl());
                break;
            case RECORD: //卡账单
                // CARDNO is read only for the card bill page. Page types not listed in this switch
                // load nothing.
                String cardNo= extras.getString("CARDNO");
                headView.setHeadTitle("卡账单");
                webView.loadUrl(OpenApiHelper.buildRechargeListUrl(cardNo));
                break;
        }
    }

    @Override
    public void onSubmit(String str) {
        return;
    }

    @Override
    public void onPageFinished() {
        // Only the login page reacts when loading finishes, by passing device details to its
        // script.
        switch (pageType) {
            case LOGIN: //登录
                callAppLogin();
                break;
        }
    }

    /**
     * App登录
     */
    private void callAppLogin() {
        // Calls the page's appLogin with, in order, the device ID, the literal "1", the Android
        // release, the app version name and the push client ID, each as a single-quoted string.
        String url = String.format("javascript:appLogin('%s','%s','%s','%s','%s');",
                AppUtils.getDeviceId(),"1", Build.VERSION.RELEASE,AppUtils.getVersionName(getBaseContext()),
                ApiConfig.pushClientId);
        webView.loadUrl(url);
    }

    /**
     * 回调结果处理
     * @param requestCode 请求编号
     * @param resultCode 返回编号
     * @param data 返回参数
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.logDebug(String.format("onActivityResult:%d----%d",requestCode,resultCode));
        // Acts only on the registration request with RESULT_OK, and passes the userNo extra from
        // the returned intent to the page's setUserNo.
        if (requestCode == NavEvent.NavAction.REG.ordinal() && resultCode == RESULT_OK) {
            String userNo = data.getStringExtra("userNo");
            String url = String.format("javascript:setUserNo('%s');",userNo);
            webView.loadUrl(url);
        }
    }
}

/*
 * Builds UserActivity for a NavAction, passed as its ordinal in TYPE with the shared test card in
 * CARDNO. It then checks the signed page URL the activity loads by fetching that page from the
 * local Backend through AppDriver.loadPage. Each test starts the Backend and a signed-in session,
 * and stop clears the static session and push client id. The login test also calls onPageFinished
 * by hand and routes a registration screen's result back as Android would.
 */
package com.bs.flt.activity.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.AppDriver;
import com.bs.flt.R;
import com.bs.flt.bill.NavEvent.NavAction;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import backend.Backend;
import backend.Routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P4: UserActivity, started by its intent, loads the open platform's signed pages. */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {
    private JSONObject user;

    @Before
    public void start() throws Exception {
        Backend.start();
        AppDriver.newProcess();
        user = Routes.signedIn("13800000003");
        ApiConfig.sessionUserNo = user.getString("token");
    }

    @After
    public void stop() {
        ApiConfig.sessionUserNo = null;
        ApiConfig.pushClientId = null;
        Backend.stop();
    }

    /**
     * The type travels as its ordinal, so the receiving side and NavAction's declaration order
     * must agree.
     */
    private static UserActivity open(NavAction type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class)
                .putExtra("TYPE", type.ordinal()).putExtra("CARDNO", PayActivityTest.CARD);
        return Robolectric.buildActivity(UserActivity.class, intent).setup().get();
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.open_user_wb));
    }

    @Test
    public void signedPagesShowTheUsersInfoAndCardRecords() throws Exception {
        // A recharge paid by 支付宝 gives the record page an entry to show.
        Routes.paid(Routes.recharge(user.getString("userNo"), PayActivityTest.CARD, "01283910", "50").getString("platformNo"), "支付宝");
        String info = web(open(NavAction.PAGEINFO)).getLastLoadedUrl();
        assertTrue(info, info.startsWith(ApiConfig.USER_INFO_PAGE_URL));
        assertTrue(AppDriver.loadPage(info).contains("手机号 13800000003"));
        assertTrue(AppDriver.loadPage(web(open(NavAction.RECORD)).getLastLoadedUrl()).contains("50元 已支付"));
        // Changing only display from WAP to PC keeps the old signature, and the backend answers
        // 签名错误, so the signature covers that parameter.
        assertTrue(AppDriver.loadPage(info.replace("display=WAP", "display=PC")).contains("签名错误"));
    }

    @Test
    public void loginPageGetsTheAppsDetailsAndARegisteredUserNo() throws Exception {
        // The static push client id ends up in the appLogin call, so it is set before the activity
        // is built and cleared in stop.
        ApiConfig.pushClientId = "cid-1";
        UserActivity login = open(NavAction.LOGIN);
        String url = web(login).getLastLoadedUrl();
        assertTrue(AppDriver.loadPage(url).contains("快捷登录"));
        // Robolectric doesn't run the page, so onPageFinished is called by hand. The activity
        // answers with appLogin carrying, in order, the device id, '1', the Android release, the
        // app version name and the push client id.
        web(login).getWebViewClient().onPageFinished((WebView) login.findViewById(R.id.open_user_wb), url);
        assertEquals(String.format("javascript:appLogin('%s','1','%s','%s','cid-1');", AppUtils.getDeviceId(),
                Build.VERSION.RELEASE, AppUtils.getVersionName(login)), web(login).getLastLoadedUrl());

        // The right head button opens the registration page for a result.
        login.findViewById(R.id.common_head_btn_right).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        UserActivity reg = Robolectric.buildActivity(UserActivity.class, started.intent).setup().get();
        assertTrue(AppDriver.loadPage(web(reg).getLastLoadedUrl()).contains("<h3>注册</h3>"));
        ((JsBridge) web(reg).getJavascriptInterface("JsBridge")).reg("10010");
        // The registration screen's result code and intent are handed back, and the login page is
        // told the new userNo through setUserNo.
        shadowOf(login).receiveResult(started.intent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        assertEquals("javascript:setUserNo('10010');", web(login).getLastLoadedUrl());
    }
}

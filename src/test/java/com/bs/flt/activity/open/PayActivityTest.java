/*
 * Exercises the pay page in Robolectric. open builds PayActivity with a platformNo URL, and the
 * tests then call its JsBridge methods directly, as the page's script would. They read back what
 * the WebView loads, which activities start and what results or tips appear. Before each test a
 * local Backend starts with an unpaid recharge order, and Routes.paid marks it paid at the point
 * each scenario needs. PayTask and UPPayAssistEx answers are scripted per test and reset
 * afterwards, and every page opened through open is kept in a static list that closePages tears
 * down.
 */
package com.bs.flt.activity.open;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.bs.flt.AppDriver;
import com.bs.flt.R;
import com.bs.flt.activity.LoginActivity;
import com.bs.flt.activity.ic.ICWriteActivity;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.AppUtils;
import com.bs.flt.payment.Base64Util;
import com.unionpay.UPPayAssistEx;
import com.unionpay.UPPayResultActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.Routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P2: the H5 pay page and the calls it makes through JsBridge. */
@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {
    static final String CARD = "3104128391000000016";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Static so that the static open can record pages; closePages empties it after each test,
     * since its loop drives every controller still listed.
     */
    private static final List<ActivityController<PayActivity>> opened = new ArrayList<>();
    private String no;

    @Before
    public void start() throws Exception {
        Backend.start();
        AppDriver.newProcess();
        no = unpaidOrder();
    }

    /** A signed-in user's unpaid recharge order: its number. */
    public static String unpaidOrder() {
        JSONObject user = Routes.signedIn("13800000002");
        // The signed-in token becomes the static session, so the pay page's calls run as this
        // user; stop clears it again.
        ApiConfig.sessionUserNo = user.getString("token");
        // The recharge is for CARD with amount "50", the same fee writeCard reports later;
        // platformNo is the key that every callback below echoes.
        return Routes.recharge(user.getString("userNo"), CARD, "01283910", "50").getString("platformNo");
    }

    @After
    public void stop() {
        closePages();
        // Puts the scripted payment answers back, so a test that changed them can't carry its
        // outcome into the next one.
        PayTask.setAnswer("6001", "");
        UPPayAssistEx.setAnswer("cancel");
        ApiConfig.sessionUserNo = null;
        Backend.stop();
    }

    public static void closePages() {
        // Each page is paused, stopped and destroyed, in that lifecycle order, before the list is
        // cleared.
        for (ActivityController<PayActivity> page : opened) page.pause().stop().destroy();
        opened.clear();
    }

    /** The pay page of the order, opened as the recharge screen opens it. */
    public static PayActivity open(String no) {
        String url = OpenApiHelper.appendParams(Routes.PAY_PAGE_URL, java.util.Collections.singletonMap("platformNo", no));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class).putExtra("TITLE", "畅行卡充值").putExtra("URL", url);
        ActivityController<PayActivity> page = Robolectric.buildActivity(PayActivity.class, intent).setup();
        opened.add(page);
        PayActivity pay = page.get();
        // Checks that the WebView loaded exactly the built URL, so a page that rewrites or drops
        // the order number fails here.
        assertEquals(url, web(pay).getLastLoadedUrl());
        return pay;
    }

    public static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.open_pay_wb));
    }

    public static JsBridge bridge(Activity activity) {
        // The bridge is the object the activity registered on the WebView under the name
        // "JsBridge", the one the page's script reaches.
        return (JsBridge) web(activity).getJavascriptInterface("JsBridge");
    }

    /** UnionPay's screen runs as Android runs it, and its result goes back to the pay page. */
    private static void unionpay(Activity pay, String no) {
        // TN carries the order number too, so whatever the bridge hands to UnionPay traces back to
        // this order.
        bridge(pay).unionpay(new JSONObject().fluentPut("platformNo", no).fluentPut("TN", no).toJSONString());
        // UnionPay is launched for a result. The test builds UPPayResultActivity from that started
        // intent, takes the code and intent it set, and feeds them back through receiveResult,
        // which runs the pay page's onActivityResult.
        ShadowActivity.IntentForResult started = shadowOf(pay).getNextStartedActivityForResult();
        Activity upPay = Robolectric.buildActivity(UPPayResultActivity.class, started.intent).setup().get();
        shadowOf(pay).receiveResult(started.intent, shadowOf(upPay).getResultCode(), shadowOf(upPay).getResultIntent());
    }

    /** What the tabs hear from the page's session calls. */
    public static class Tabs {
        /**
         * NavEvent types in arrival order, so a test can assert both which session events were
         * posted and in what sequence.
         */
        final List<NavEvent.NavAction> events = new ArrayList<>();

        @Subscribe
        public void on(NavEvent event) {
            events.add(event.getType());
        }
    }

    @Test
    public void paidRechargeIsToldToThePageThenGoesOnToCardWriting() {
        PayActivity pay = open(no);
        UPPayAssistEx.setAnswer("success");
        // Marking the order paid before the UnionPay result comes back means the page's confirming
        // query finds it paid at once.
        Routes.paid(no, "银联支付");
        unionpay(pay, no);
        // until polls for up to 5000 ms, because the callback URL is loaded after asynchronous
        // work.
        assertTrue(AppDriver.until(() -> ("javascript:unionpayCallBack('" + no + "');").equals(web(pay).getLastLoadedUrl()), 5000));
        bridge(pay).writeCard(new JSONObject().fluentPut("fee", "50").fluentPut("cardNo", CARD).fluentPut("orderNo", no).toJSONString());
        // Writing the card hands over to ICWriteActivity and finishes the pay page.
        assertEquals(ICWriteActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void pageCallbacksForPaidUnpaidAndFailed() {
        PayActivity pay = open(no);
        // The Alipay order string is the Base64 of "out_trade_no=" followed by the order number.
        String alipayOrder = Base64Util.encode(("out_trade_no=" + no).getBytes());
        bridge(pay).alipay(alipayOrder);
        // Before the Alipay package is installed, the bridge only shows a toast.
        assertEquals("请安装支付宝客户端！", ShadowToast.getTextOfLatestToast());
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(app.getPackageManager()).installPackage(alipay);
        bridge(pay).alipay(alipayOrder);
        // With the package present but the default scripted answer still in place, the attempt
        // ends in a failure tip shown in a dialog.
        assertTrue(AppDriver.until(() -> ShadowDialog.getLatestDialog() != null && "[支付宝]支付失败！".equals(AppDriver.tip()), 3000));
        PayTask.setAnswer("9000", "trade_no=" + no);
        bridge(pay).alipay(alipayOrder);
        // On success the page gets the Base64 of the result string scripted on the line above,
        // wrapped in alipayCallBack.
        String paid = "javascript:alipayCallBack('" + Base64Util.encode(("trade_no=" + no).getBytes()) + "');";
        assertTrue(AppDriver.until(() -> paid.equals(web(pay).getLastLoadedUrl()), 3000));

        UPPayAssistEx.setAnswer("fail");
        unionpay(pay, no);
        // A failed UnionPay answer produces the failure tip straight away, with no waiting alert.
        assertEquals("[银联支付]支付失败！", AppDriver.tip());
        // paid at UnionPay, not yet reported to the operator: the page waits, a later query finds it paid
        UPPayAssistEx.setAnswer("success");
        unionpay(pay, no);
        assertTrue(AppDriver.until(() -> "等待银联支付结果！".equals(AppDriver.alert()), 5000));
        Routes.paid(no, "银联支付");
        // The alert's 查询 button runs the order query again; the backend now reports the order
        // paid, so the same unionpayCallBack as in the first test is loaded.
        AppDriver.click("查询");
        assertTrue(AppDriver.until(() -> ("javascript:unionpayCallBack('" + no + "');").equals(web(pay).getLastLoadedUrl()), 5000));
    }

    @Test
    public void photosForThePageOfferCameraAndGalleryAndAnswerABackedOutPick() {
        PayActivity pay = open(no);
        List<Uri[]> chosen = new ArrayList<>();
        // chosen::add takes the place of the WebView's ValueCallback, so every answer the page
        // gets is recorded.
        web(pay).getWebChromeClient().onShowFileChooser((WebView) pay.findViewById(R.id.open_pay_wb), chosen::add, null);
        AppDriver.click("从相册中选择");
        ShadowActivity.IntentForResult pick = shadowOf(pay).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Backing out of the gallery must still answer the chooser: exactly one call, with null,
        // as the next two checks pin down.
        shadowOf(pay).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, chosen.size());
        assertNull(chosen.get(0));
    }

    @Test
    public void telLinksAppsLocationAndThePageSession() {
        PayActivity pay = open(no);
        // The WebViewClient intercepts a tel: link and asks first; nothing is dialled until 确定 is
        // clicked.
        web(pay).getWebViewClient().shouldOverrideUrlLoading((WebView) pay.findViewById(R.id.open_pay_wb), "tel:059112345");
        assertEquals("你是否拨打电话[059112345]?", AppDriver.alert());
        AppDriver.click("确定");
        Intent dial = shadowOf(pay).getNextStartedActivity();
        // ACTION_DIAL opens the dialler with the number filled in rather than placing the call.
        assertEquals(Intent.ACTION_DIAL + " tel:059112345", dial.getAction() + " " + dial.getData());

        String other = "{\"package\":\"com.example.bus\",\"activity\":\"com.example.bus.Main\",\"params\":\"x\"}";
        // While the package isn't installed, openApp answers a JSON envelope whose code is
        // app_no_exist.
        assertEquals("app_no_exist", JSONObject.parseObject(bridge(pay).openApp(other)).getString("code"));
        PackageInfo bus = new PackageInfo();
        bus.packageName = "com.example.bus";
        shadowOf(app.getPackageManager()).installPackage(bus);
        ComponentName entry = new ComponentName("com.example.bus", "com.example.bus.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The package gets two activities, and only Main has a MAIN/LAUNCHER filter; this
        // separates the two openApp outcomes below.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(entry);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(entry, launcher);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.bus", "com.example.bus.Pay"));
        // the page opens the app at its launcher screen, no other screen of it
        String inner = "{\"package\":\"com.example.bus\",\"activity\":\"com.example.bus.Pay\",\"params\":\"x\"}";
        assertEquals("app_open_fail", JSONObject.parseObject(bridge(pay).openApp(inner)).getString("code"));
        assertTrue(JSONObject.parseObject(bridge(pay).openApp(other)).getJSONObject("data").getBoolean("success"));
        assertEquals("com.example.bus.Main", shadowOf(pay).getNextStartedActivity().getComponent().getClassName());

        assertEquals("location_fail", JSONObject.parseObject(bridge(pay).getLocation()).getString("code"));
        ApiConfig.COORDINATES = new double[]{26.08, 119.3};
        try {
            // Longitude comes from the second element of COORDINATES; while that array was {0, 0},
            // the bridge answered location_fail.
            assertEquals(119.3, JSONObject.parseObject(bridge(pay).getLocation()).getJSONObject("data").getDoubleValue("longitude"), 0);
        } finally {
            // COORDINATES is static, so it goes back to {0, 0} even if the assertion fails.
            ApiConfig.COORDINATES = new double[]{0, 0};
        }

        Tabs tabs = new Tabs();
        EventBus.getDefault().register(tabs);
        try {
            // login stores the token as the session, keeps userNo and the login token in
            // preferences, posts LOGIN and sets RESULT_OK.
            bridge(pay).login("token-2", "10009", "login-2");
            assertEquals("token-2", ApiConfig.sessionUserNo);
            assertEquals("10009 login-2", AppUtils.getStringPref(app, ApiConfig.USER_NO_KEY) + " "
                    + AppUtils.getStringPref(app, ApiConfig.LOGIN_TOKEN_KEY));
            assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
            // reg, fail and error each get a fresh page, because each one ends its page with its
            // own result.
            PayActivity reg = open(no);
            bridge(reg).reg("10010");
            assertEquals("10010", shadowOf(reg).getResultIntent().getStringExtra("userNo"));
            PayActivity expired = open(no);
            bridge(expired).fail("LOGIN_001", "登录已失效");
            assertEquals(Activity.RESULT_CANCELED, shadowOf(expired).getResultCode());
            // Only LOGIN from login and LOGOUT from the LOGIN_001 failure reach the tabs; reg
            // posts no NavEvent.
            assertEquals("[LOGIN, LOGOUT]", tabs.events.toString());
            PayActivity error = open(no);
            bridge(error).error("B37008", "会话超时");
            // Session error B37008 sends the user to LoginActivity and finishes the page.
            assertEquals(LoginActivity.class.getName(), shadowOf(error).getNextStartedActivity().getComponent().getClassName());
            assertTrue(error.isFinishing());
        } finally {
            // Unregistered in finally, so the subscriber never outlives the test on the shared
            // bus.
            EventBus.getDefault().unregister(tabs);
        }
    }
}

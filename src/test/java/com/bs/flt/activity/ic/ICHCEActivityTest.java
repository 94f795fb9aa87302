/*
 * Drives the virtual-card (HCE) screen against an HCEService instance whose binder Robolectric
 * returns when the screen binds the other app's component. The test and the screen share that
 * service object, so the test reads its user, cards, defaultCard, status and loaded fields to see
 * what the screen sent. The first test registers the user, applies a card for each of two issuers,
 * switches the default card, then recharges and loads orders onto a card by two routes and queries
 * the balance. The other tests cover the update prompt, the auto-start prompt when binding fails,
 * and a service that dies during registration.
 */
package com.bs.flt.activity.ic;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.AppDriver;
import com.bs.flt.R;
import com.bs.flt.activity.open.JsBridge;
import com.bs.flt.base.view.ListTextView;
import com.bs.flt.bill.HceCard;
import com.bs.flt.payment.ApiConfig;
import com.e.cep.CepService;
import com.zjtech.cep.service.HCEService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import backend.Backend;
import backend.Routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** L4: virtual cards on the other app's HCE service (its stand-in, bound for its component). */
@RunWith(RobolectricTestRunner.class)
public class ICHCEActivityTest {
    /**
     * Issuer codes, matched against each card's getType() to find its row.
     */
    static final String NANPING = "35070000010000", ZHANGZHOU = "35060000010000";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The component the screen binds; each test maps it to a binder before opening the screen.
     */
    private final ComponentName cep = new ComponentName("com.zjtech.cep", "com.zjtech.cep.service.HCEService");
    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh service with no
     * user and no cards.
     */
    private final HCEService hce = Robolectric.setupService(HCEService.class);
    private JSONObject user;
    private ActivityController<ICHCEActivity> screen;

    @Before
    public void start() throws Exception {
        Backend.start();
        AppDriver.newProcess();
        AppDriver.nfc(true);
        // Auth status 1 with an ID number and name: registration passes these, with the phone, to
        // the service.
        user = Routes.signedIn("13800000006").fluentPut("auth", new JSONObject().fluentPut("status", 1)
                .fluentPut("idCard", "35010219900101123X").fluentPut("idName", "林一"));
        ApiConfig.sessionUserNo = user.getString("token");
        ApiConfig.sessionOrgUserNo = user.getString("userNo");
        // A static value that a previous test may have set, so it is cleared here.
        ApiConfig.hceRechargeCardNo = null;
    }

    @After
    public void stop() {
        Backend.stop();
    }

    private ICHCEActivity open() {
        screen = Robolectric.buildActivity(ICHCEActivity.class).setup();
        return screen.get();
    }

    /** The list row of the card of this issuer code. */
    private View row(ICHCEActivity hceScreen, String issuerCode) {
        ListView list = (ListView) hceScreen.findViewById(R.id.ic_hce_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((HceCard) list.getAdapter().getItem(i)).getType().equals(issuerCode)) return list.getAdapter().getView(i, null, list);
        return null;
    }

    private void apply(ICHCEActivity hceScreen, int issuer) {
        ((Spinner) hceScreen.findViewById(R.id.ic_hce_type)).setSelection(issuer);
        AppDriver.tap(hceScreen, R.id.ic_hce_apply);
    }

    @Test
    public void registerApplyListDefaultBalanceAndLoads() throws Exception {
        // The binder must be mapped before the screen opens, because the screen binds while it
        // starts.
        shadowOf(app).setComponentNameAndServiceForBindService(cep, hce.onBind(null));
        ICHCEActivity hceScreen = open();
        TextView info = (TextView) hceScreen.findViewById(R.id.ic_hce_t_info);
        // The empty-list message and the registered user are awaited together, so registration has
        // finished before applying.
        assertTrue(AppDriver.until(() -> "当前手机无虚拟卡".equals(info.getText().toString()) && hce.user != null, 5000));
        assertEquals("林一 35010219900101123X 13800000006", hce.user[1] + " " + hce.user[2] + " " + hce.user[3]);
        AppDriver.tap(hceScreen, R.id.ic_hce_show_apply);
        apply(hceScreen, 0);
        assertTrue(AppDriver.until(() -> row(hceScreen, NANPING) != null, 5000));
        apply(hceScreen, 1);
        // Applying 漳州 shows a toast that the card works in the city area only.
        assertEquals("漳州一卡通虚拟卡暂限市区使用", ShadowToast.getTextOfLatestToast());
        String nanping = hce.cards.get(NANPING).cardNo;
        assertTrue(AppDriver.until(() -> row(hceScreen, ZHANGZHOU) != null
                && text(row(hceScreen, NANPING), R.id.hce_item_cardno).equals("卡号：" + nanping), 5000));
        apply(hceScreen, 0);
        // One card per city: a second 南平 application is refused with that message.
        assertTrue(AppDriver.until(() -> "已拥有[南平一卡通]！一地市仅核发一张！".equals(AppDriver.tip()), 3000));
        // The first card applied becomes the default.
        assertEquals(View.VISIBLE, row(hceScreen, NANPING).findViewById(R.id.hce_item_tag_default).getVisibility());

        AppDriver.tap(row(hceScreen, ZHANGZHOU), R.id.hce_item_default);
        assertTrue(AppDriver.until(() -> "设置默认卡成功！".equals(AppDriver.tip()), 3000));
        // Setting 漳州 as default reaches the service and clears the tag on the 南平 row.
        assertEquals(ZHANGZHOU, hce.defaultCard);
        assertEquals(View.GONE, row(hceScreen, NANPING).findViewById(R.id.hce_item_tag_default).getVisibility());

        // 充值: the virtual card's holder and amounts, its order paid at the pay page's provider, then 圈存 loads it
        AppDriver.tap(row(hceScreen, NANPING), R.id.hce_item_recharge);
        // The row's recharge starts the recharge screen for this virtual card; it shows the
        // verified holder and its amounts.
        ICRechargeActivity recharge = Robolectric.buildActivity(ICRechargeActivity.class, shadowOf(hceScreen).getNextStartedActivity()).setup().get();
        assertTrue(AppDriver.until(() -> "林一".equals(((ListTextView) recharge.findViewById(R.id.ic_recharge_holder)).getContent()), 5000));
        ((GridView) recharge.findViewById(R.id.ic_recharge_money)).performItemClick(null, 0, 0);
        recharge.findViewById(R.id.ic_recharge_submit).performClick();
        AppDriver.click("我已了解");
        // Position 0 is the 50 amount, and after the notice is acknowledged the pay page is
        // started for a result with a URL carrying the order's platformNo.
        assertTrue(AppDriver.until(() -> shadowOf(recharge).peekNextStartedActivityForResult().intent.hasExtra("URL"), 5000));
        // Marks that order paid on the backend, as the pay page would.
        Routes.paid(Uri.parse(shadowOf(recharge).getNextStartedActivityForResult().intent.getStringExtra("URL")).getQueryParameter("platformNo"), "银联支付");
        AppDriver.tap(row(hceScreen, NANPING), R.id.hce_item_load);
        // Loading first lists the paid orders not yet loaded, here one of 50.
        assertTrue(AppDriver.until(() -> "您有1笔充值订单未圈存，共50元。\n请确认进行圈存!".equals(AppDriver.alert()), 3000));
        AppDriver.click("确认");
        assertTrue(AppDriver.until(() -> String.format("卡号[%s]成功圈存[50]元!", nanping).equals(AppDriver.tip()), 3000));
        // the order number (12 digits of the time in ms) reaches the card whole
        assertEquals(12, hce.cards.get(NANPING).loaded.get(0).length());
        // The command sent to the card is logged under the tag "flt" and ends with the order
        // number the card stored.
        assertTrue(ShadowLog.getLogsForTag("flt").stream().anyMatch(log -> log.msg.startsWith("processCardCmdData:")
                && log.msg.endsWith(hce.cards.get(NANPING).loaded.get(0))));
        AppDriver.tap(row(hceScreen, NANPING), R.id.hce_item_balance);
        assertTrue(AppDriver.until(() -> "余额：50元".equals(AppDriver.tip()), 3000));

        // paid on the pay page, which hands the order on to this screen
        JSONObject order = Routes.recharge(user.getString("userNo"), nanping, "01544010", "30");
        Routes.paid(order.getString("platformNo"), "银联支付");
        new JsBridge(hceScreen).writeCard(new JSONObject().fluentPut("fee", "30").fluentPut("cardNo", nanping)
                .fluentPut("orderNo", order.getString("platformNo")).toJSONString());
        screen.newIntent(shadowOf(hceScreen).getNextStartedActivity());
        assertTrue(AppDriver.until(() -> order.getBooleanValue("written"), 5000));
        // 50 + 30 yuan loaded gives 8000 in cents, and the second order number is the card's
        // second load.
        assertEquals(8000, hce.cards.get(NANPING).balance);
        assertEquals(order.getString("platformNo"), hce.cards.get(NANPING).loaded.get(1));

        // a scroll hands the open row's view to the other card: a tap opens that card's panel
        ListView list = (ListView) hceScreen.findViewById(R.id.ic_hce_list);
        // Row 1 is opened in a fresh view, and the same view is then asked to show row 0.
        View view = list.getAdapter().getView(1, null, list);
        view.findViewById(R.id.hce_item_info).performClick();
        view = list.getAdapter().getView(0, view, list);
        assertEquals(View.GONE, view.findViewById(R.id.hce_item_extend).getVisibility());
        view.findViewById(R.id.hce_item_info).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.hce_item_extend).getVisibility());
    }

    @Test
    public void updateAndAutoStartPrompts() {
        // With status 2 the screen asks for an update, and the pre-set user means no registration
        // runs.
        hce.status = 2;
        hce.user = new String[]{user.getString("userNo"), "林一", "35010219900101123X", "13800000006"};
        shadowOf(app).setComponentNameAndServiceForBindService(cep, hce.onBind(null));
        open();
        assertTrue(AppDriver.until(() -> "HCE服务更新！".equals(AppDriver.alert()), 3000));
        AppDriver.click("确定");
        // 确定 starts a service carrying the app download URL.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals(ApiConfig.APP_DOWNLOAD_URL, started.get(started.size() - 1).getStringExtra("url"));
        screen.pause().stop().destroy(); // closed: the service let go, its timeout dropped
        // The activity itself is the ServiceConnection, so it is among the connections unbound.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(screen.get()));

        // From here bindService fails for the component.
        shadowOf(app).declareComponentUnbindable(cep);
        open();
        screen.pause().stop().destroy();
        // A destroyed screen must not show the auto-start prompt even after 7 seconds, so its
        // pending timeout must die with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNotEquals("请允许CEP支付关联启动！", AppDriver.alert());
        ICHCEActivity hceScreen = open();
        // A screen that stays open shows the prompt within 8 seconds of failing to bind.
        assertTrue(AppDriver.until(() -> "请允许CEP支付关联启动！".equals(AppDriver.alert()), 8000));
        assertNotEquals("JSON格式不正确！", ShadowToast.getTextOfLatestToast()); // the issuers came, no service to ask
        // Android resolves the intent: this phone's ROM has no auto-start screen, only the settings app
        shadowOf(app).checkActivities(true);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.Settings";
        // Only ACTION_SETTINGS resolves, so 确定 falls back to the settings app and the screen
        // finishes.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), settings);
        AppDriver.click("确定");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(hceScreen.isFinishing());
    }

    @Test
    public void theServiceDyingDuringRegistrationIsReported() {
        // The live stub does the real work, and the proxy forwards every call to it except
        // sendRecord, which throws DeadObjectException.
        CepService live = CepService.Stub.asInterface(hce.onBind(null));
        Binder dying = new Binder();
        // attachInterface with the service's descriptor makes asInterface hand out the proxy, so
        // the failing call reaches the screen's code.
        dying.attachInterface((CepService) Proxy.newProxyInstance(CepService.class.getClassLoader(), new Class[]{CepService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendRecord")) throw new DeadObjectException();
                    return method.invoke(live, args);
                }), "com.e.cep.CepService");
        shadowOf(app).setComponentNameAndServiceForBindService(cep, dying);
        TextView info = (TextView) open().findViewById(R.id.ic_hce_t_info);
        // The dead service during registration is shown as the [ff00] error in the info text.
        assertTrue(AppDriver.until(() -> "注册失败:[ff00]其他错误".equals(info.getText().toString()), 5000));
    }

    private static String text(View on, int id) {
        return ((TextView) on.findViewById(id)).getText().toString();
    }
}

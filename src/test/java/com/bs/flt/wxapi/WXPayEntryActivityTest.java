/*
 * Tests the return from WeChat after a pay. Each test opens PayActivity on an unpaid order, with a
 * WeChat package installed in the shadow package manager. It asks the page's bridge for a WeChat
 * pay and builds WXPayEntryActivity from the intent that follows. WXAPIFactory.setPayAnswer picks
 * the result code the pay is answered with, and Routes.paid decides whether the app's follow-up
 * check finds the order paid. Success shows as the page loading wxpayCallBack with the order
 * number.
 */
package com.bs.flt.wxapi;

import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.AppDriver;
import com.bs.flt.R;
import com.bs.flt.activity.open.PayActivity;
import com.bs.flt.payment.ApiConfig;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import backend.Routes;

import static com.bs.flt.activity.open.PayActivityTest.bridge;
import static com.bs.flt.activity.open.PayActivityTest.closePages;
import static com.bs.flt.activity.open.PayActivityTest.open;
import static com.bs.flt.activity.open.PayActivityTest.unpaidOrder;
import static com.bs.flt.activity.open.PayActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P3: WeChat's callbacks after a pay (WXPayEntryActivity) and after a sign-in or share (WXEntryActivity). */
@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
    private String no;
    private PayActivity pay;

    @Before
    public void start() throws Exception {
        Backend.start();
        AppDriver.newProcess();
        no = unpaidOrder();
        // Registers a package named com.tencent.mm, so the package manager reports WeChat as
        // installed.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        pay = open(no);
    }

    @After
    public void stop() {
        // The pay answer is static, so it goes back to cancel for the next test; sessionUserNo is
        // cleared below for the same reason.
        WXAPIFactory.setPayAnswer(BaseResp.ErrCode.ERR_USER_CANCEL);
        closePages();
        ApiConfig.sessionUserNo = null;
        Backend.stop();
    }

    /** The page asks for a WeChat pay; WeChat answers by starting the app's WXPayEntryActivity. */
    private WXPayEntryActivity payInWechat() {
        bridge(pay).weixinpay(new JSONObject().fluentPut("platformNo", no).fluentPut("appid", "wx01283910")
                .fluentPut("prepayid", no).fluentPut("package", "Sign=WXPay").toJSONString());
        // WXPayEntryActivity is built from the intent the pay request started, so it sees what
        // that request put in it.
        return Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(pay).getNextStartedActivity()).setup().get();
    }

    @Test
    public void paidWechatOrderIsCheckedAndToldToThePage() {
        // With an OK answer and the order already paid at the backend, the check after WeChat's
        // answer finds it paid at once.
        WXAPIFactory.setPayAnswer(BaseResp.ErrCode.ERR_OK);
        Routes.paid(no, "微信支付");
        WXPayEntryActivity result = payInWechat();
        assertTrue(AppDriver.until(() -> ("javascript:wxpayCallBack('" + no + "');").equals(web(pay).getLastLoadedUrl()), 5000));
        // The result page closes itself, and WXEntryActivity started with no callback data closes
        // at once.
        assertTrue(result.isFinishing());
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }

    @Test
    public void unreportedPayWaitsForARequeryAndCancelledFails() {
        // With an OK answer but no payment at the backend yet, the page keeps waiting with the
        // hint and stays open.
        WXAPIFactory.setPayAnswer(BaseResp.ErrCode.ERR_OK);
        WXPayEntryActivity result = payInWechat();
        TextView hint = (TextView) result.findViewById(R.id.wxpay_t_hint);
        assertTrue(AppDriver.until(() -> hint.getText().toString().startsWith("正在等待微信支付通知"), 5000));
        assertFalse(result.isFinishing());
        // Once the order is paid, tapping the result button checks again and reports success to
        // the page.
        Routes.paid(no, "微信支付");
        result.findViewById(R.id.wxpay_btn_result).performClick();
        assertTrue(AppDriver.until(() -> ("javascript:wxpayCallBack('" + no + "');").equals(web(pay).getLastLoadedUrl()), 5000));

        // A cancelled pay shows the failure hint, closes, and leaves a failure tip that
        // AppDriver.tip reads.
        WXAPIFactory.setPayAnswer(BaseResp.ErrCode.ERR_USER_CANCEL);
        WXPayEntryActivity cancelled = payInWechat();
        assertEquals("微信支付失败！", ((TextView) cancelled.findViewById(R.id.wxpay_t_hint)).getText().toString());
        assertTrue(cancelled.isFinishing());
        assertEquals("[微信支付]失败！", AppDriver.tip());
    }
}

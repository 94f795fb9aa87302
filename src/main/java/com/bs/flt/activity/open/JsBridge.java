/*
 * Bridges a WebView page to its hosting Activity: each @JavascriptInterface method is callable
 * from page script and usually ends the Activity with a result. Login stores credentials in
 * preferences and in ApiConfig session fields, then posts a LOGIN NavEvent; fail posts LOGOUT for
 * four specific error codes. The three payment calls forward to an AppPayListener supplied after
 * construction. getLocation and openApp return JSON built from JsResult straight back to the
 * script. WebView calls these methods on its own background thread, not the main thread.
 */
package com.bs.flt.activity.open;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.bs.flt.activity.LoginActivity;
import com.bs.flt.activity.ic.ICHCEActivity;
import com.bs.flt.activity.ic.ICWriteActivity;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.util.ToastUtils;
import com.bs.flt.bill.JsResult;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class JsBridge {

    private Activity activity;
    /**
     * Null until setAppPayListener is called; while it is null, the payment methods do nothing.
     */
    private AppPayListener appPayListener;

    public JsBridge(Activity activity) {
        this.activity = activity;
    }

    public void setAppPayListener(AppPayListener appPayListener) {
        this.appPayListener = appPayListener;
    }

    @JavascriptInterface
    public void error(String errorCode, String errorMsg) {
        ToastUtils.showShortToast(this.activity, String.format("[%s]%s", errorCode, errorMsg));
        if ("B37008".equals(errorCode) || "LOGIN_001".equals(errorCode) || "B37006".equals(errorCode) || "B32018".equals(errorCode)) {
            Intent intent = new Intent(activity, LoginActivity.class);
            this.activity.startActivity(intent);
            this.activity.overridePendingTransition(R.anim.slide_down_in, 0);
        }
        this.activity.finish();
    }

    @JavascriptInterface
    public void fail(String errorCode, String errorMsg) {
        ToastUtils.showShortToast(this.activity, String.format("[%s]%s", errorCode, errorMsg));
        Intent intent = new Intent();
        intent.putExtra("code", errorCode);
        intent.putExtra("msg", errorMsg);
        if ("B37008".equals(errorCode) || "LOGIN_001".equals(errorCode) || "B37006".equals(errorCode) || "B32018".equals(errorCode)) {
            EventBus.getDefault().post(new NavEvent(NavEvent.NavAction.LOGOUT));
        }
        this.activity.setResult(Activity.RESULT_CANCELED, intent);
        this.activity.finish();
    }

    @JavascriptInterface
    public void reg(String userNo) {
        ToastUtils.showShortToast(this.activity, String.format("[%s]用户注册成功，请登录！", userNo));
        Intent intent = new Intent();
        intent.putExtra("userNo", userNo);
        this.activity.setResult(Activity.RESULT_OK, intent);
        this.activity.finish();
    }

    @JavascriptInterface
    public void writeCard(String json) {
        try {
            JSONObject item = JSON.parseObject(json);
            String fee = item.getString("fee");
            String cardNo = item.getString("cardNo");
            String orderNo = item.getString("orderNo");

            if(!FormatUtils.isEmptyOrNull(ApiConfig.hceRechargeCardNo)
                    && ApiConfig.hceRechargeCardNo.equals(cardNo)) {
                Intent intent = new Intent(this.activity, ICHCEActivity.class);
                intent.putExtra("fee", fee);
                intent.putExtra("cardNo", cardNo);
                intent.putExtra("orderNo", orderNo);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                this.activity.startActivity(intent);
            } else {
                Intent intent = new Intent(this.activity, ICWriteActivity.class);
                this.activity.startActivity(intent);
                this.activity.finish();
            }
        } catch (Exception e) {
            Intent intent = new Intent(this.activity, ICWriteActivity.class);
            this.activity.startActivity(intent);
            this.activity.finish();
        }
    }

    @JavascriptInterface
    public void recharge(String fee) {
        ToastUtils.showShortToast(this.activity, String.format("已成功充值[%s]元，请进行圈存操作！", fee));
        Intent intent = new Intent();
        this.activity.setResult(Activity.RESULT_OK, intent);
        this.activity.finish();
    }

    @JavascriptInterface
    public void login(String userNo, String orgUserNo, String token) {
        LogUtils.logDebug("jslogin" + orgUserNo);
        AppUtils.putStringPref(this.activity, ApiConfig.USER_NO_KEY, orgUserNo);
        AppUtils.putStringPref(this.activity, ApiConfig.LOGIN_TOKEN_KEY, token);
        Intent intent = new Intent();
        intent.putExtra("access_token", userNo);
        ApiConfig.sessionUserNo = userNo;
        ApiConfig.sessionOrgUserNo = orgUserNo;
        EventBus.getDefault().post(new NavEvent(NavEvent.NavAction.LOGIN));
        this.activity.setResult(Activity.RESULT_OK, intent);
        this.activity.finish();
    }

    @JavascriptInterface
    public void close() {
        this.activity.setResult(Activity.RESULT_OK);
        this.activity.finish();
    }

    @JavascriptInterface
    public void alipay(String params) {
        if (appPayListener != null) {
            appPayListener.payByAlipay(params);
        }
    }

    @JavascriptInterface
    public void weixinpay(String params) {
        if (appPayListener != null) {
            appPayListener.payByWechat(params);
        }
    }

    @JavascriptInterface
    public void unionpay(String params) {
        if (appPayListener != null) {
            appPayListener.payByUnionpay(params);
        }
    }

    // 同步方式
    @JavascriptInterface
    public String getLocation() {
        // A zero in either coordinate is treated as having no fix; for example {0, 120.1} returns
        // location_fail.
        if (ApiConfig.COORDINATES[0] != 0 && ApiConfig.COORDINATES[1] != 0) {
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("latitude", ApiConfig.COORDINATES[0]);
            result.put("longitude", ApiConfig.COORDINATES[1]);
            return JSON.toJSONString(new JsResult(result));
        } else {
            return JSON.toJSONString(new JsResult("location_fail", "定位失败"));
        }
    }

    @JavascriptInterface
    public String openApp(String params) {
        String result;
        try {
            JSONObject item = JSON.parseObject(params);
            if (AppUtils.isPackageInstalled(this.activity, item.getString("package"))) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // A page opens an app only at one of its launcher screens, none of its other components.
                boolean launcher = false;
                // Lists the launcher activities of the requested package and accepts the request
                // only if one of them has exactly the given class name.
                for (ResolveInfo info : this.activity.getPackageManager().queryIntentActivities(intent.setPackage(item.getString("package")), 0)) {
                    launcher |= info.activityInfo.name.equals(item.getString("activity"));
                }
                if (!launcher) {
                    // The exception is caught below and turned into the app_open_fail result.
                    throw new ActivityNotFoundException(item.getString("activity"));
                }
                intent.setComponent(new ComponentName(item.getString("package"), item.getString("activity")));
                // The inner "params" string reaches the target app as an intent extra with the
                // same name.
                intent.putExtra("params", item.getString("params"));
                this.activity.startActivity(intent);
                Map<String, Object> ret = new HashMap<String, Object>();
                ret.put("success", true);
                result = JSON.toJSONString(new JsResult(ret));
            } else {
                result = JSON.toJSONString(new JsResult("app_no_exist", "应用不存在"));
            }
        } catch (Exception e) {
            result = JSON.toJSONString(new JsResult("app_open_fail", "打开应用失败"));
        }

        return result;

    }

    // 同步方式
    @JavascriptInterface
    public String scanQRCcod(int widht, String widht1, String widht2) {
        return "JS call Andorid";
    }
}

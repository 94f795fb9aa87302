/*
 * Builds the query-string URLs for the open-platform web pages (user info, registration,
 * authorization, card recharge, recharge history and third-party pages) and launches PayActivity
 * with a title and one of those URLs. Most builders fill a HashMap with fixed client fields and
 * read the access token from the shared static ApiConfig.sessionUserNo. They then sign the map
 * with RsaSigner, add the result under "sign", and pass everything to appendParams, which joins it
 * onto a base URL. The card and app recharge launchers start PayActivity for a result, so the
 * calling activity gets it back in onActivityResult under the RECHARGE request code.
 */
package com.bs.flt.activity.open;

import android.app.Activity;
import android.content.Intent;

import com.bs.flt.bill.AppInfo;
import com.bs.flt.bill.CardItem;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.RsaSigner;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class OpenApiHelper {

    /**
     * Starts PayActivity without a request code, so no result comes back to the caller; the page
     * goes in the TITLE and URL extras, the same keys every launcher here uses.
     */
    public static void openPayPage(Activity activity, String title, String url) {
        Intent recharge = new Intent(activity, PayActivity.class);
        recharge.putExtra("TITLE", title);
        recharge.putExtra("URL", url);
        activity.startActivity(recharge);
    }

    /**
     * 打开页面--福路通卡充值
     */
    public static void openCardRecharge(Activity activity, CardItem item) {
        Intent recharge = new Intent(activity, PayActivity.class);
        recharge.putExtra("TITLE", "福路通卡充值");
        recharge.putExtra("URL", buildCardRechargeUrl(item.getCardNo(), item.getIssuerID()));
        // The request code is the ordinal of NavAction.RECHARGE, so reordering that enum changes
        // the code the caller's onActivityResult receives.
        activity.startActivityForResult(recharge, NavEvent.NavAction.RECHARGE.ordinal());
    }

    /**
     * 打开网页--第三方应用充值页面
     *
     * @param info     应用信息
     */
    public static void openAppRecharge(Activity activity, AppInfo info) {
        Intent recharge = new Intent(activity, PayActivity.class);
        recharge.putExtra("TITLE", info.getAppName());
        // Third-party pages use the unsigned URL built from the app's id rather than any card
        // data.
        recharge.putExtra("URL", buildThirdAuthUrl(info.getId()));
        activity.startActivityForResult(recharge, NavEvent.NavAction.RECHARGE.ordinal());
    }

    /**
     * 获取用户信息-url
     */
    public static String buildUserInfoUrl() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appVer", "V01");
        params.put("devType", "IC");
        params.put("app_id", "YOUR_APP_ID");
        // The token is read at call time from the shared static session field, so the URL carries
        // whatever that field holds at the moment of the call.
        params.put("access_token", ApiConfig.sessionUserNo);
        // Encoded here before signing, so the signature covers the encoded form; appendParams
        // encodes the value of this key once more when it writes the query.
        params.put("redirect_url", URLEncoder.encode(ApiConfig.NOTIFY_USER_URL));
        params.put("display", "WAP");
        // Signed before "sign" itself is put in the map, so the signature covers every other
        // parameter but not itself.
        String sign = RsaSigner.signParams(params);
        params.put("sign", sign);
        return appendParams(ApiConfig.USER_INFO_PAGE_URL, params);
    }


    /**
     * 注册url
     */
    public static String buildRegUrl() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appVer", "V01");
        params.put("devType", "IC");
        params.put("app_id", "YOUR_APP_ID");
        params.put("redirect_url", URLEncoder.encode(ApiConfig.NOTIFY_REG_URL));
        params.put("display", "WAP");
        String sign = RsaSigner.signParams(params);
        params.put("sign", sign);
        return appendParams(ApiConfig.OPEN_REG_URL, params);
    }

    /**
     * 授权url
     */
    public static String buildAuthorizeUrl() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appVer", "V01");
        params.put("devType", "IC");
        params.put("app_id", "YOUR_APP_ID");
        params.put("redirect_url", URLEncoder.encode(ApiConfig.NOTIFY_LOGIN_URL));
        params.put("scope", "user_info");
        params.put("display", "WAP");
        String sign = RsaSigner.signParams(params);
        params.put("sign", sign);
        return appendParams(ApiConfig.AUTHORIZE_URL, params);
    }

    /**
     * 充值页面url
     */
    public static String buildCardRechargeUrl(String cardNo, String issuerID) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appVer", "V01");
        params.put("devType", "IC");
        params.put("app_id", "YOUR_APP_ID");
        params.put("access_token", ApiConfig.sessionUserNo);
        params.put("redirect_url", URLEncoder.encode(ApiConfig.NOTIFY_RECHARGE_URL));
        params.put("display", "WAP");
        // cardNo and issuerID are added before signing, so they are covered by the signature.
        params.put("cardNo", cardNo);
        params.put("issuerID", issuerID);
        String sign = RsaSigner.signParams(params);
        params.put("sign", sign);
        return appendParams(ApiConfig.CARD_RECHARGE_URL, params);
    }

    /**
     * 第三方充值页面url
     */
    public static String buildThirdAuthUrl(String id) {
        // Unlike the other builders, this one adds no client fields, no token and no signature.
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        params.put("display", "WAP");
        return appendParams(ApiConfig.THIRD_AUTH_URL, params);
    }

    /**
     * 第三方应用授权url
     */
    public static String buildAppAuthUrl(String appId, String redirectUrl) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_id", appId);
        params.put("display", "WAP");
        // redirectUrl is stored as given; appendParams encodes it once because of its key.
        params.put("redirect_url", redirectUrl);
        return appendParams(ApiConfig.APP_AUTH_URL, params);
    }

    /**
     * 充值记录列表页url
     */
    public static String buildRechargeListUrl(String cardNo) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appVer", "V01");
        params.put("devType", "IC");
        params.put("app_id", "YOUR_APP_ID");
        params.put("access_token", ApiConfig.sessionUserNo);
        params.put("redirect_url", URLEncoder.encode(ApiConfig.NOTIFY_RECHARGE_URL));
        params.put("display", "WAP");
        params.put("cardNo", cardNo);
        String sign = RsaSigner.signParams(params);
        params.put("sign", sign);
        return appendParams(ApiConfig.RECHARGE_LIST_URL, params);
    }

    /**
     * Appends key=value pairs joined by '&'. The joining starts with '&' if uri already has a '?'
     * after its first character, and with '?' otherwise. Only redirect_url and sign values are
     * URL-encoded; all other values go in as given. Pair order follows the map's iteration order,
     * which for a HashMap is not the insertion order.
     */
    public static String appendParams(String uri, Map<String, String> params) {
        StringBuilder url = new StringBuilder();
        url.append(uri);
        if (url.indexOf("?") > 0) {
            url.append("&");
        } else {
            url.append("?");
        }

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if ("redirect_url".equals(entry.getKey()) || "sign".equals(entry.getKey())) {
                String value = URLEncoder.encode(entry.getValue());
                url.append(entry.getKey()).append("=").append(value).append("&");
            } else {
                url.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
        }

        // Drops the last character, which is the '&' after the final pair. When params is empty,
        // it drops the '?' or '&' just added instead, so an empty map returns uri unchanged.
        return url.substring(0, url.length() - 1);
    }
}

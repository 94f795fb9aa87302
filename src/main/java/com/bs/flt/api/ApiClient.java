/*
 * Sends the bank-card binding form as an asynchronous POST to the given URL, with the session
 * token plus every card field. The raw string reply goes to the caller's callback. Every parameter
 * is added whatever its value, so one method serves both the SMS-code request and the final
 * submit; the caller decides which step it is by what it passes as smsCode and tracNo.
 */
package com.bs.flt.api;

import com.bs.flt.payment.ApiConfig;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 银行卡绑定：无短信码时请求短信校验码，带短信码及流水号时提交绑定
 */
public class ApiClient {
    public static void bindBankCard(String url, String holderName, String idCard, String bankCardNo, String cardType,
                                    String validDate, String cvn2, String phone, String smsCode, String tracNo,
                                    Callback.CommonCallback<String> callback) {
        RequestParams params = new RequestParams(url);
        // Reads ApiConfig.sessionUserNo at call time, so the token is whatever the session holds
        // when the request is built.
        params.addBodyParameter("token", ApiConfig.sessionUserNo);
        params.addBodyParameter("holderName", holderName);
        params.addBodyParameter("idCard", idCard);
        params.addBodyParameter("bankCardNo", bankCardNo);
        params.addBodyParameter("cardType", cardType);
        params.addBodyParameter("validDate", validDate);
        params.addBodyParameter("cvn2", cvn2);
        params.addBodyParameter("phone", phone);
        params.addBodyParameter("smsCode", smsCode);
        params.addBodyParameter("tracNo", tracNo);
        // Returns immediately; the callback receives the body as a String and must do its own
        // parsing.
        x.http().post(params, callback);
    }
}

/*
 * Posts the area to the launch-image endpoint asynchronously and hands the raw string reply to the
 * caller's callback.
 */
package com.bs.flt.api;

import com.bs.flt.payment.ApiConfig;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 按地区获取启动图片
 */
public class WelcomeImageApi {
    public static void fetchWelcomeImg(String area, Callback.CommonCallback<String> callback) {
        RequestParams params = new RequestParams(ApiConfig.LOADING_IMAGE_URL);
        params.addBodyParameter("area", area);
        x.http().post(params, callback);
    }
}

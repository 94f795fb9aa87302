/*
 * Gets the decoded result as a JSONObject, or an HttpError for business, network or parse
 * failures.
 */
package com.bs.flt.base.net;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.base.error.HttpError;

/**
 * 说明：请求回调
 */
public interface ResponseCallback {
	void onSuccess(JSONObject data);
	
	void onFailure(HttpError error);
}

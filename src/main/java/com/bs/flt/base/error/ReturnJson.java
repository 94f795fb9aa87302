/*
 * Envelope for server replies. State "000" marks success and "999" failure, and result holds the
 * payload or an HttpError. HttpUtil parses response bodies into it with fastjson.
 */
package com.bs.flt.base.error;

import java.io.Serializable;

public class ReturnJson implements Serializable {
	private static final long serialVersionUID = -7788889008134635563L;
	public final static String FAIL = "999";

	public final static String SUCCESS = "000";

	private String state;

	private Object result;

	public ReturnJson() {
	}

	/**
	 * Chosen over the (String, Object) constructor whenever both arguments are Strings. The first
	 * argument becomes the error code and state is always FAIL, so new ReturnJson(FAIL, "timeout")
	 * stores state "999" and an HttpError("999", "timeout").
	 */
	public ReturnJson(String code, String message) {
		this.state = ReturnJson.FAIL;
		this.result = new HttpError(code, message);
	}

	public ReturnJson(String state, Object result) {
		this.state = state;
		this.result = result;
	}

	/**
	 * @return the state
	 */
	public String getState() {
		return state;
	}

	/**
	 * @param state
	 *            the state to set
	 */
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * @return the result
	 */
	public Object getResult() {
		return result;
	}

	/**
	 * @param result
	 *            the result to set
	 */
	public void setResult(Object result) {
		this.result = result;
	}

	public static ReturnJson success(Object rsp) {
		return new ReturnJson(SUCCESS, rsp);
	}

	/**
	 * Only an exact "000" counts; a null or any other state means failure.
	 */
	public boolean isSuccess() {
		return SUCCESS.equals(state);
	}

	@Override
	public String toString() {
		return "ReturnJson{" +
				"state='" + state + '\'' +
				", result=" + result +
				'}';
	}
}

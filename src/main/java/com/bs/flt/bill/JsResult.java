/*
 * Immutable answer for a JsBridge call. The map constructor builds a success with code and msg
 * null; the code/msg constructor builds a failure with data null. Callers tell the two apart by
 * which side is set.
 */
package com.bs.flt.bill;

import java.util.Map;

/**
 * Answer returned to a page's synchronous JsBridge call: data on success, code and msg on failure.
 */
public class JsResult {
    private String code;
    private String msg;
    private Map<String, Object> data;

    public JsResult(Map<String, Object> data) {
        this.data = data;
    }

    public JsResult(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Map<String, Object> getData() {
        return data;
    }
}

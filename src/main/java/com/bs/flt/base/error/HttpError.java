/*
 * Serializable business error that pairs a server code with its message. toString renders it as
 * JSON text so it can be turned back into an HttpError.
 */
package com.bs.flt.base.error;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * 说明：业务错误 {code, message}，即服务端失败时的result
 */
public class HttpError implements Serializable {
    private String code;
    private String message;

    /**
     * The no-argument constructor and setters let JSON parsing build an instance.
     */
    public HttpError() {
    }

    public HttpError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * JSON text, so a failed ReturnJson's result can be parsed back into an HttpError.
     */
    @Override
    public String toString() {
        // Example: code "E01" with message "fail" gives {"code":"E01","message":"fail"};
        // fastjson's default settings leave out a null field.
        return JSON.toJSONString(this);
    }
}

/*
 * Read-only holder for the errmsg text that comes with a successful response.
 */
package com.bs.flt.Bean;

/**
 * 成功返回中携带的错误信息（errcode/errmsg）
 */
public class SuccessErrrorBean {

    private String errmsg;

    public String getErrmsg() {
        return errmsg;
    }
}

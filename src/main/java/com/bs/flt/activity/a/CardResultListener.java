package com.bs.flt.activity.a;

public interface CardResultListener {
    void onInitResult(int code, String errMsg);
    void onInitResult(String response);
    void onReadResult(int code, String errMsg);
    void onReadResult(String response);
    void onLoadResult(int code, String errMsg);
    void onLoadResult(String response);
    void onDebitResult(int code, String errMsg);
    void onDebitResult(String response);
    void onCreditResult(int code, String errMsg);
    void onCreditResult(String response);
}

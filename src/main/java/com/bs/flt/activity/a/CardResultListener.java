package com.bs.flt.activity.a;

public interface CardResultListener {
    void onInitResult(int code, String errMsg);
    void onInitResult(String cmd);
    void onReadResult(int code, String errMsg);
    void onReadResult(String cmd);
    void onLoadResult(int code, String errMsg);
    void onLoadResult(String cmd);
    void onDebitResult(int code, String errMsg);
    void onDebitResult(String cmd);
    void onCreditResult(int code, String errMsg);
    void onCreditResult(String cmd);
}

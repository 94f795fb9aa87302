/*
 * Receives each CardCallbacks step as a pair of overloads: (int, String) for failures, where -1
 * with a null message means the send call itself threw, and (String) for the raw success reply.
 */
package com.bs.flt.activity.a;

public interface CardResultListener {
    void onInitResult(int code, String errMsg);
    void onInitResult(String response);
    void onSelectResult(int code, String errMsg);
    void onSelectResult(String response);
    void onCardInfoResult(int code, String errMsg);
    void onCardInfoResult(String response);
    void onInitializeForLoadResult(int code, String errMsg);
    void onInitializeForLoadResult(String response);
    void onCreditResult(int code, String errMsg);
    void onCreditResult(String response);
}

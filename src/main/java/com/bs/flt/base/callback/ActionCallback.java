package com.bs.flt.base.callback;

/**
 * Implementers get the submitted message and a call after each page finishes loading.
 */
public interface ActionCallback {
    void onSubmit(String msg);
    void onPageFinished();
}

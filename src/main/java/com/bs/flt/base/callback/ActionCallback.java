package com.bs.flt.base.callback;

/**
 * Implementers get the submitted message and set up their own system bar.
 */
public interface ActionCallback {
    void onSubmit(String msg);
    void initSystemBar();
}

/*
 * Single-method callback with the same parameters as Android's TextWatcher.onTextChanged.
 */
package com.bs.flt.base.callback;

/**
 * 说明：文字改变监听
 */
public interface TextChangeListener {
    void onTextChanged(CharSequence s, int start, int before, int count);
}

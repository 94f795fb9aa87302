/*
 * Declares two callbacks: a status string and an untyped data object.
 */
package com.welrator.bsitblesdk;

/**
 * 数据回调函数
 */

public interface DataCallback {
    void onStatus(String status);

    void onData(Object cardInfo);
}

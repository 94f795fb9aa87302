/*
 * Passed by BleClient.sendCode to the service; reports success text or an error code.
 */
package com.welrator.bsitblesdk;

/**
 * 发送指令请求的回调函数
 */

public interface ResponseCallback {
    void onSuccess(String message);

    void onError(int errCode, String message);

}

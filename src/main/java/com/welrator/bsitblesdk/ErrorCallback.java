package com.welrator.bsitblesdk;

/**
 * Callback with a success result and an error result.
 */

public interface ErrorCallback {
    void onSuccess(String hexCode);

    void onError(int errCode, String message);
}

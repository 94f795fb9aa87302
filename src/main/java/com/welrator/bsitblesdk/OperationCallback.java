package com.welrator.bsitblesdk;

/**
 * Define callback methods for sending commands.
 */

public interface OperationCallback {
    void onResult(String result);
    void onComplete();
}

/*
 * Thin wrappers over android.util.Log that send each message at the named level under the single
 * tag "flt", so filtering on that tag shows all of them.
 */
package com.bs.flt.base.util;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "flt";

    public static void logVerbose(String msg) {
        Log.v(TAG, msg);
    }

    public static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    public static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    public static void logWarn(String msg) {
        Log.w(TAG, msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }
}

/*
 * Shows short or long toasts; every overload funnels into showToast, which builds and shows the
 * toast in one call.
 */
package com.bs.flt.base.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showLongToast(Activity activity, String msg) {
        // The Activity overloads pass the application context, so the toast does not hold a
        // reference to the activity.
        showToast(activity.getApplication(), msg, Toast.LENGTH_LONG);
    }

    public static void showShortToast(Activity activity, String msg) {
        showToast(activity.getApplication(), msg, Toast.LENGTH_SHORT);
    }

    public static void showShortToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_LONG);
    }

    /**
     * duration is either Toast.LENGTH_SHORT or Toast.LENGTH_LONG. It must be called on
     * a thread that has a Looper.
     */
    public static void showToast(Context context, String msg, int duration) {
        Toast.makeText(context, msg, duration).show();
    }
}

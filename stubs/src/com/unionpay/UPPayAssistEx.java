// Stand-in for the UnionPay SDK's UPPayAssistEx (not served; UnionPay is not rebuilt here): startPay
// opens UPPayResultActivity for a result, which answers the caller's onActivityResult with
// "pay_result" = "cancel" unless a test's own call sets another answer with setAnswer.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {
    static String answer = "cancel";

    /** For tests only: "success", "fail" or "cancel" for the next payments. */
    public static void setAnswer(String payResult) {
        answer = payResult;
    }

    public static int startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
        // The spId, sysProvider, tn and mode arguments are ignored here, while the UnionPay SDK
        // starts paying the order tn in the given mode.
        activity.startActivityForResult(new Intent(activity, UPPayResultActivity.class), 10);
        return 0;
    }
}

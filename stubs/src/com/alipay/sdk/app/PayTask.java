// Stand-in for the Alipay SDK's PayTask (a payment client, not rebuilt here): every payment answers
// "6001" (cancelled by the user) unless a test's own call sets another answer with setAnswer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String resultStatus = "6001", result = "";

    public PayTask(Activity activity) {
    }

    /** For tests only: the status and result the next payments answer. */
    public static void setAnswer(String status, String payResult) {
        resultStatus = status;
        result = payResult;
    }

    /**
     * Ignores orderInfo and showLoading, where the real payV2 runs the payment flow and blocks
     * until it ends.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", resultStatus);
        answer.put("result", result);
        return answer;
    }
}

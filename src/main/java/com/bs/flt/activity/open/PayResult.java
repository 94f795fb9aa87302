/*
 * Wraps the raw result map of a payment call by copying its resultStatus and result entries. A
 * null map leaves both fields null, and a missing key leaves that field null.
 */
package com.bs.flt.activity.open;

import java.util.Map;

/**
 * Alipay payV2 answer: resultStatus ("9000" = paid) and the result to be checked.
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult != null) {
            resultStatus = rawResult.get("resultStatus");
            result = rawResult.get("result");
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}

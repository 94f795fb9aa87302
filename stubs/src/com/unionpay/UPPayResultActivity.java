// Stand-in for the UnionPay payment screen (not served): answers UPPayAssistEx's answer at once and
// closes. Declared in the app manifest.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UPPayResultActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("pay_result", UPPayAssistEx.answer));
        finish();
    }
}

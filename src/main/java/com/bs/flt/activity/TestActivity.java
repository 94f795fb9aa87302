/*
 * On creation asks for the camera permission through Acp and, once it is granted, builds a small
 * JSON payload and hands control to an external app found by package name. A denied permission
 * does nothing. Request code 1000 links the scan launch in launchCepApp to onActivityResult, which
 * shows the returned "result" text as a long toast.
 */
package com.bs.flt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.util.List;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        // The external app is only reached from the permission-granted callback, so without the
        // camera permission nothing is launched.
        requestCameraPermission();
    }

    private void requestCameraPermission() {
        //to request Carmera permission
            Acp.getInstance(TestActivity.this).request(
                 new AcpOptions.Builder().setPermissions(new String[]{android.Manifest.permission.CAMERA}).build(), new AcpListener() {

                         @Override
                        public void onGranted() {
                         JSONObject jsonObj = new JSONObject();
                            try {
                                 // If a put fails, the stack trace is printed and the partly
                                 // filled object is still sent.
                                 jsonObj.put("TransType", 1);
                                 jsonObj.put("AccountID", "13800000000");
                             } catch (JSONException e) {
                                 e.printStackTrace();
                             }

                         // Trace: amount 10 is not 1, so launchCepApp takes the plain-launch
                         // branch with this card id; transData is unused there and no result comes
                         // back.
                         launchCepApp(10, "35060000010000", jsonObj.toString());
                         }

                         @Override
                         public void onDenied(List<String> deniedPermissions) {

                         }

                     });
    }

    /**
     * 启动外部扫码应用
     */
    private void launchCepApp(int amount, String cardId, String transData) {
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.zjtech.cep");
        if (intent == null) return; // the CEP app is not installed

        // Any amount other than 1 opens the app's launch activity with the card id and amount as
        // extras; only amount 1 opens its scan screen directly and waits for a result.
        if (amount != 1) {
            intent.putExtra("cardID", cardId);
            intent.putExtra("parameter", amount);
            startActivity(intent);
        } else {
            Intent scanIntent = new Intent();

            scanIntent.setClassName("com.zjtech.cep", "com.zjtech.cep.ui.ScanActivity");
            scanIntent.putExtra("data", transData);

            // Request code 1000 must match the check in onActivityResult, or the result is never
            // shown.
            startActivityForResult(scanIntent, 1000);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, or a result that carries no Intent, are ignored.
        if(requestCode == 1000 && data != null){
            String res = data.getStringExtra("result");
            Toast.makeText(TestActivity.this, res, Toast.LENGTH_LONG).show();
        }
    }
}

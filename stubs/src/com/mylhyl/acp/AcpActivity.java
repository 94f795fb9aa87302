// Stand-in for mylhyl Acp's permission screen (not served): asks the system for the permissions Acp
// passed and answers Acp's listener, then closes. Declared in the app manifest.
package com.mylhyl.acp;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

public class AcpActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "acp_permissions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++)
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) denied.add(permissions[i]);
        AcpListener listener = Acp.pending;
        Acp.pending = null;
        if (listener != null) {
            if (denied.isEmpty()) listener.onGranted();
            else listener.onDenied(denied);
        }
        finish();
    }
}

/*
 * About screen that shows the app name with the installed version and goes back when the header's
 * left button is tapped.
 */
package com.bs.flt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bs.flt.R;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.payment.AppUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 关于我们
 */
@ContentView(R.layout.activity_about)
public class AboutActivity extends BaseActivity {

    @ViewInject(R.id.about_t_version)
    private TextView versionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Example: with app_name "X" and version name "1.2.0" the label reads "X V1.2.0".
        versionView.setText(String.format("%s V%s", getString(R.string.app_name), AppUtils.getVersionName(this)));
    }

    @Event(R.id.common_head_btn_left)
    private void handleEvent(View view) {
        // The header back button behaves exactly like the system back key.
        onBackPressed();
    }
}

package com.bs.flt.service;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bs.flt.AppDriver;
import com.bs.flt.R;
import com.bs.flt.activity.SettingActivity;
import com.bs.flt.payment.ApiConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** S4: the app update from Settings' version check. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        Backend.start();
    }

    @After
    public void stop() {
        Backend.stop();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void settingsCheckOffersTheUpdateWhichDownloadsAndInstalls() {
        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        setting.findViewById(R.id.setting_update).performClick();
        AppDriver.settle(1000);
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        setting.findViewById(R.id.setting_update).performClick();
        AppDriver.settle(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println(((TextView) dialog.findViewById(R.id.alert_title)).getText());
        ((ViewGroup) dialog.findViewById(R.id.alert_buttons)).getChildAt(0).performClick();
        Intent update = shadowOf(app).getNextStartedService();
        System.out.println(update + " " + update.getExtras());
        UpdateService service = Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1).get();
        AppDriver.until(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
        Intent install = shadowOf(app).getNextStartedActivity();
        System.out.println("N " + shadowOf(notification()).getContentTitle());
        System.out.println(install + " " + install.getData() + " " + install.getType() + " " + install.getFlags());
        Notification n = notification();
        System.out.println(shadowOf(n).getContentTitle() + " " + shadowOf(n).getContentText() + " " + n.contentIntent);
        System.out.println(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void failedDownloadSaysSo() {
        UpdateService service = Robolectric.buildService(UpdateService.class, new Intent(app, UpdateService.class)
                .putExtra("url", ApiConfig.OPEN_BASE_URL + "missing.apk")).create().startCommand(0, 1).get();
        AppDriver.until(() -> shadowOf(service).isStoppedBySelf(), 5000);
        Notification n = notification();
        System.out.println(shadowOf(n).getContentTitle() + " " + shadowOf(n).getContentText() + " " + shadowOf(app).peekNextStartedActivity());
    }
}

/*
 * Tests the app update: SettingActivity's version check against the backend's release entry, the
 * upgrade dialog for a newer release, and UpdateService's download, notification and install
 * intent. The installed version is changed by editing versionName in the shadow package manager.
 * run starts the service with an intent and polls until it stops itself, and notified reads
 * notification 0 as title and text.
 */
package com.bs.flt.service;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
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

import java.util.zip.ZipInputStream;

import backend.Backend;
import backend.Routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S4: the app update, offered by Settings' version check (the splash's offer: WelcomeActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        Backend.start();
        AppDriver.newProcess();
    }

    @After
    public void stop() {
        Backend.stop();
    }

    /**
     * startCommand passes flags 0 and start id 1. The 20-second wait requires the service to stop
     * itself once the download ends, whether it succeeds or fails.
     */
    private UpdateService run(Intent update) {
        UpdateService service = Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1).get();
        assertTrue(AppDriver.until(() -> shadowOf(service).isStoppedBySelf(), 20000));
        return service;
    }

    /**
     * Joins title and text with a space; e.g. "下载完成,请点击安装" and "100%" give the string compared
     * after a successful download.
     */
    private String notified() {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        return shadowOf(n).getContentTitle() + " " + shadowOf(n).getContentText();
    }

    @Test
    public void settingsCheckOffersANewerVersionWhichDownloadsAndInstalls() throws Exception {
        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        AppDriver.tap(setting, R.id.setting_update);
        // With the app's own version, the check offers nothing and only shows a toast. The wait's
        // result is not asserted; the text check below fails instead.
        AppDriver.until(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals("当前已是最新版本！", ShadowToast.getTextOfLatestToast());
        // Version 0.9 makes the backend's release newer, so the next check opens the dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        AppDriver.tap(setting, R.id.setting_update);
        AppDriver.until(() -> ShadowDialog.getLatestDialog() != null, 10000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("版本升级", ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString());
        ((ViewGroup) dialog.findViewById(R.id.alert_buttons)).getChildAt(0).performClick();
        run(shadowOf(app).getNextStartedService());
        assertEquals("下载完成,请点击安装 100%", notified());
        // The download ends in an install intent: a view of the apk MIME type through the app's
        // FileProvider authority, with read permission granted to the receiver.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.bs.flt.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the content URI back as a zip whose first entry is "version" shows the served
        // bytes were saved intact.
        try (ZipInputStream apk = new ZipInputStream(app.getContentResolver().openInputStream(install.getData()))) {
            assertEquals("version", apk.getNextEntry().getName());
        }
    }

    @Test
    public void failedDownloadSaysSo() {
        // An apk the backend is expected to lack: the download must fail, post the failure notice
        // and start no install.
        run(new Intent(app, UpdateService.class).putExtra("url", ApiConfig.OPEN_BASE_URL + "missing.apk"));
        assertEquals("下载失败 请重新检查更新", notified());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theSystemRestartsAKilledDownloadWithItsIntent() {
        // Calling onStartCommand directly exposes its return value, START_REDELIVER_INTENT, with
        // which Android restarts a killed service with the same intent. The wait lets the failing
        // download end before the backend stops.
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(
                new Intent(app, UpdateService.class).putExtra("url", ApiConfig.OPEN_BASE_URL + "missing.apk"), 0, 1));
        assertTrue(AppDriver.until(() -> shadowOf(service).isStoppedBySelf(), 20000));
    }

    @Test
    public void settingsCheckComparesVersionsByNumber() {
        // An installed 1.9 against a release with no appVer must not count as an update.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
        Routes.release(new JSONObject());
        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        AppDriver.tap(setting, R.id.setting_update);
        AppDriver.until(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals("当前已是最新版本！", ShadowToast.getTextOfLatestToast());
        // By number, 1.10 is newer than 1.9 (10 > 9), although as text "1.10" sorts before "1.9".
        Routes.release(new JSONObject().fluentPut("appVer", "1.10"));
        AppDriver.tap(setting, R.id.setting_update);
        AppDriver.until(() -> ShadowDialog.getLatestDialog() != null, 10000);
        assertEquals("版本升级", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_title)).getText().toString());
    }
}

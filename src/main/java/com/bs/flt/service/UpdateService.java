/*
 * Downloads an update package in the background, mirrors progress in a single notification and
 * launches the package installer when done. onStartCommand creates the notification manager and
 * builder, then hands the url extra to startDownload. The download callbacks reuse those fields
 * and always post under notification id 0, so each update replaces the previous one on screen.
 * Success and error both end with stopSelf, so one started command drives one download.
 */
package com.bs.flt.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.support.v7.app.NotificationCompat;
import android.webkit.MimeTypeMap;

import com.bs.flt.R;
import com.bs.flt.base.net.DownloadCallback;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.util.LogUtils;

import java.io.File;

public class UpdateService extends Service {
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;
    private Notification notification = null;
    private PendingIntent downloadIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.logDebug("UpdateService-onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // These fields are set here rather than in onCreate, and every download callback uses
        // them, so they must exist before startDownload runs.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setTicker(getResources().getString(R.string.app_name)).setSmallIcon(R.drawable.ic_launcher);
        notification = notificationBuilder.build();
        String url = intent.getStringExtra("url");
        startDownload(url);
        LogUtils.logDebug("UpdateService-onStartCommand");
        return START_REDELIVER_INTENT;  // 被系统杀死后重启时重新传入原intent，而非null
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //后台下载
    private void startDownload(String url) {
        HttpUtil.download(url, new DownloadCallback() {
            @Override
            public void onStart() {
                notification = notificationBuilder.setContentTitle("开始下载").setContentText("0%").build();
                notificationManager.notify(0, notification);
            }

            @Override
            public void onLoading(long count, long current, boolean loading) {
                // Multiplies before dividing, in long arithmetic, so small fractions are not
                // truncated to zero. For example, current 512 of count 2048 gives 51200 / 2048 =
                // 25, shown as "25%".
                String progress = (int) (current * 100 / count) + "%";
                notification = notificationBuilder.setContentTitle("正在下载").setContentText(progress).build();
                notificationManager.notify(0, notification);
            }

            @Override
            public void onSuccess(File result) {
                LogUtils.logDebug("downloadUpdate:" + result.getAbsolutePath());
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri apkUri = FileProvider.getUriForFile(UpdateService.this,
                            getApplicationContext().getPackageName() + ".fileprovider", result);
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // NEW_TASK is required because the activity is started from a Service context,
                    // not from an Activity.
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");// 对应apk类型
                } else {
                    installIntent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // The same install intent backs both the notification tap and the direct
                // startActivity below. The user can therefore install now or later from the
                // notification.
                downloadIntent = PendingIntent.getActivity(UpdateService.this, 0,
                        installIntent, 0);
                notification = notificationBuilder.setContentTitle("下载完成,请点击安装").setContentText("100%").setContentIntent(downloadIntent).build();
                // Assigning flags replaces any flags set by the builder. Auto-cancel removes the
                // notification once it is tapped.
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification.defaults = Notification.DEFAULT_SOUND;
                notificationManager.notify(0, notification);
                stopSelf();
                startActivity(installIntent);
            }

            @Override
            public void onError() {
                notification = notificationBuilder.setContentTitle("下载失败").setContentText("请重新检查更新").build();
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification.defaults = Notification.DEFAULT_SOUND;
                notificationManager.notify(0, notification);
                stopSelf();
            }
        });
    }

    /**
     * Takes the text after the last dot, lower-cased, so "app.APK" gives "apk". A name with no dot
     * uses the whole name as the extension. MimeTypeMap returns null for an extension it does not
     * know.
     */
    public String getMimeType(File f) {
        String fname = f.getName();
        String end = fname.substring(fname.lastIndexOf(".") + 1, fname.length()).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
    }
}

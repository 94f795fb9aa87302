/*
 * Acts out, for Robolectric tests, the parts of Android, the user and the network that the
 * framework leaves to the test. Time moves only through step, which sleeps briefly in real time
 * for background threads and then advances the paused main looper. settle and until are built on
 * step, and tap waits through them. Other helpers plant a saved login, bind the BLE service, read
 * and press dialogs, switch NFC and present a card. newProcess clears static state that earlier
 * tests left in the libraries and in ApiConfig.
 */
package com.bs.flt;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.AppUtils;
import com.bs.flt.payment.HexUtils;
import com.welrator.bsitblesdk.BleClient;
import com.welrator.bsitblesdk.BleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Lets the app's timers and xUtils' network threads run: idles the paused main looper in 100 ms steps. */
public final class AppDriver {
    /** The session an earlier login left in the prefs, which the next start's auto-login reads. */
    public static void savedSession(JSONObject user) {
        // Writes through the app's own pref helper under the keys ApiConfig defines, so it must
        // run before the screen that reads them is built.
        AppUtils.putStringPref(RuntimeEnvironment.getApplication(), ApiConfig.USER_NO_KEY, user.getString("userNo"));
        AppUtils.putStringPref(RuntimeEnvironment.getApplication(), ApiConfig.LOGIN_TOKEN_KEY, user.getString("loginToken"));
    }

    /** Android's part when the app binds its own BLE service: the service is created and its binder handed over. */
    public static void hostBleService() {
        Application app = RuntimeEnvironment.getApplication();
        // After this, a bindService for BleService connects to the binder of a service Robolectric
        // has created.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                Robolectric.setupService(BleService.class).onBind(null));
        // The field is found by name, so renaming BleClient's instance field breaks this at run
        // time.
        ReflectionHelpers.setStaticField(BleClient.class, "instance", null); // a new process: no client bound yet
    }

    /** The message of the AlertView in front (null when the dialog in front is another, or none has shown yet). */
    public static String alert() {
        return text(R.id.alert_msg);
    }

    /** The text of the LoadingDialog in front: its tip, message or error. */
    public static String tip() {
        return text(R.id.loading_msg);
    }

    private static String text(int id) {
        Dialog front = ShadowDialog.getLatestDialog();
        // Gives null before any dialog has shown, and also for a dialog that lacks the id; this is
        // how alert() and tip() tell an AlertView from a LoadingDialog.
        TextView msg = front == null ? null : (TextView) front.findViewById(id);
        return msg == null ? null : msg.getText().toString();
    }

    /** Taps the button of that label in the AlertView in front. */
    public static void click(String label) {
        // The front dialog must contain alert_buttons or this throws. A label that matches no
        // button does nothing.
        ViewGroup buttons = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.alert_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++)
            if (label.equals(((TextView) buttons.getChildAt(i)).getText().toString())) buttons.getChildAt(i).performClick();
    }

    /** A WebView's part that Robolectric's does not do: fetches the page it was told to load, with its cookies. */
    public static String loadPage(String url) throws IOException {
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        String cookie = CookieManager.getInstance().getCookie(url);
        // No cookie for the URL means no Cookie header is sent.
        if (cookie != null) page.setRequestProperty("Cookie", cookie);
        // getInputStream throws IOException for an error status, so a failed page fails the test.
        // The body is read as UTF-8, whatever the response declares.
        try (InputStream in = page.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A new process, as each test has a new app and folders: the libraries' process-wide state made for an earlier test is dropped. */
    public static void newProcess() throws Exception {
        // Each pair names a class and one of its static fields, reached by reflection.
        // Class.forName fails if a library is absent from the test classpath.
        for (String[] f : new String[][]{{"org.xutils.x$Ext", "app"}, {"org.xutils.cache.LruDiskCache", "DISK_CACHE_MAP"},
                {"android.support.v4.content.FileProvider", "sCache"}, {"org.greenrobot.eventbus.EventBus", "defaultInstance"}}) {
            java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            // An Application field is pointed at this test's app, a Map is emptied, and anything
            // else is nulled.
            if (field.getType() == Application.class) field.set(null, RuntimeEnvironment.getApplication());
            else if (field.get(null) instanceof java.util.Map) ((java.util.Map<?, ?>) field.get(null)).clear();
            else field.set(null, null); // EventBus: the earlier tests' screens stay registered on the old one
        }
        // ApiConfig's session fields are static, so a login from an earlier test would otherwise
        // carry into this one.
        ApiConfig.sessionUserNo = ApiConfig.sessionOrgUserNo = ApiConfig.sessionPhone = ApiConfig.pushClientId = null;
        ApiConfig.sessionUserName = ApiConfig.payPlatformNo = ApiConfig.sessionCardNo = ApiConfig.hceRechargeCardNo = null;
        ApiConfig.currentCity = "";
    }

    /**
     * Wall-clock nanoTime of the last tap, shared by every test in the JVM.
     */
    private static long lastTap;

    /** A person's tap on the view of that id: xUtils drops a click within 300 ms (wall clock) of the one before. */
    public static void tap(View on, int id) {
        // 350 ms leaves a 50 ms margin over xUtils' window. The looper keeps running while this
        // waits, for up to 5 s.
        until(() -> System.nanoTime() - lastTap > 350_000_000L, 5000);
        lastTap = System.nanoTime();
        on.findViewById(id).performClick();
    }

    public static void tap(Activity on, int id) {
        tap(on.getWindow().getDecorView(), id);
    }

    /** Cuts the app off from the network; returns the stand-in's port, which puts it back (https.proxyPort). */
    public static String offline() throws IOException {
        String port = System.getProperty("https.proxyPort");
        // Port 0 lets the OS pick a free port. The socket closes at the end of the try, so nothing
        // listens there and HTTPS through the proxy is refused. The proxy host is left as it was.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // The previous value, or null if none was set.
        return port;
    }

    public static void settle(long ms) {
        // Rounds up to whole 100 ms steps: settle(250) runs three steps, giving 300 ms of looper
        // time and about 90 ms of sleep.
        for (long t = 0; t < ms; t += 100) step(100);
    }

    /** Idles until done holds or ms of looper time, and at least ms of wall time (a loaded machine answers late), have passed; returns done. */
    public static boolean until(BooleanSupplier done, long ms) {
        long end = System.nanoTime() + ms * 1_000_000L;
        // The first phase runs up to ms/100 steps of 100 ms. For ms=5000 that is 50 steps and
        // about 1.5 s of sleep. The second phase then steps 1 ms of looper time per 30 ms of sleep
        // until the 5 s wall deadline, and it stops early once done holds.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 100) step(100);
        while (!done.getAsBoolean() && System.nanoTime() < end) step(1);
        // done is asked once more for the result, so it must have no side effects.
        return done.getAsBoolean();
    }

    private static void step(long ms) {
        try {
            // The real sleep lets worker threads finish and post their results to the main looper
            // before it runs.
            Thread.sleep(30);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Advances the paused main looper's clock by ms and runs every task due by then, including
        // delayed posts and timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The card on the NFC reader (@Config(shadows = AppDriver.Card.class)): every IsoDep the app opens answers its replies in turn. */
    @Implements(IsoDep.class)
    public static class Card extends ShadowIsoDep {
        /**
         * Static, so one tapCard call fills it for every IsoDep made afterwards.
         */
        private static final Queue<byte[]> replies = new ArrayDeque<>();

        @Implementation
        protected void __constructor__(Tag tag) {
            // Runs whenever the app makes an IsoDep for a tag, so every new one answers from the
            // shared queue.
            setTransceiveResponseQueue(replies);
        }
    }

    /** A phone with an NFC reader, switched on or off in its settings. */
    public static void nfc(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        // Sets three layers: the shadow's hardware flag, the package manager's NFC feature, and
        // the adapter setting the app sees as NFC on or off.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(on);
    }

    /** Android's part when a card answering these replies (hex) is tapped: the screen's foreground-dispatch intent, filled with the tag. */
    public static void tapCard(ActivityController<?> screen, String... replies) throws Exception {
        // Old replies are dropped, so a card never answers with leftovers from an earlier tap.
        Card.replies.clear();
        for (String reply : replies) Card.replies.add(HexUtils.hexToBytes(reply));
        Application app = RuntimeEnvironment.getApplication();
        // A mock tag with a fixed four-byte id, ISO-DEP as its only technology, and empty extras
        // for that technology.
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0);
        // The pending intent is the one the screen passed to enableForegroundDispatch, so the
        // screen must have turned dispatch on. Sending it records an activity start that
        // Robolectric returns on the next line.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).getIntent().send(app, 0,
                new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        // newIntent delivers the recorded intent to the same screen through onNewIntent.
        screen.newIntent(shadowOf(app).getNextStartedActivity());
    }
}

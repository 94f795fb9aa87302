package com.bs.flt;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.welrator.bsitblesdk.BleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Lets the app's timers and xUtils' network threads run: idles the paused main looper in 100 ms steps. */
public final class AppDriver {
    /** Android's part when the app binds its own BLE service: the service is created and its binder handed over. */
    public static void hostBleService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                Robolectric.setupService(BleService.class).onBind(null));
    }

    public static void settle(long ms) {
        until(() -> false, ms);
    }

    /** Idles until done holds or ms of looper time have passed; returns done. */
    public static boolean until(BooleanSupplier done, long ms) {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 100) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return done.getAsBoolean();
    }
}

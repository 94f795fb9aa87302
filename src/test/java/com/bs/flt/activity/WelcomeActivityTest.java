/*
 * Tests where the splash screen goes next: the guide on a first run, the main screen after a
 * countdown on later runs, and a forced update dialog when the backend reports a newer version.
 * Each test starts the local backend and a fresh app process, builds the activity, then polls for
 * the next started activity. The release answer is set through Routes to cover an answer with no
 * version, a numeric version comparison and a server error.
 */
package com.bs.flt.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.AppDriver;
import com.bs.flt.R;
import com.bs.flt.payment.AppUtils;
import com.bs.flt.payment.CacheManager;
import com.bs.flt.service.UpdateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.Routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S1: the splash screen. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WelcomeActivity welcome;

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
     * Polls for up to ms for the splash to start an activity, then takes it off the queue so a
     * later call waits for the next one; returns null if nothing started in time.
     */
    private Intent next(long ms) {
        AppDriver.until(() -> shadowOf(welcome).peekNextStartedActivity() != null, ms);
        return shadowOf(welcome).getNextStartedActivity();
    }

    @Test
    public void firstRunShowsTheFetchedStartImageThenOpensTheGuide() {
        welcome = Robolectric.setupActivity(WelcomeActivity.class);
        assertEquals(GuideActivity.class.getName(), next(10000).getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        assertNotNull(((ImageView) welcome.findViewById(R.id.ad_img)).getDrawable());
        // The start image URL fetched on the first run is cached under WELCOME_IMG_PATH for the
        // next start.
        assertEquals("https://portal.transitcard.example/Open/img.png?c=1E88E5",
                CacheManager.get(app).getAsString("WELCOME_IMG_PATH"));
    }

    @Test
    public void laterStartOpensMainAfterTheCountdown() {
        // Clearing the first-user flag and marking the guide finished makes this a later run,
        // which skips the guide.
        AppUtils.updateFirstUserFlag(app, null);
        AppUtils.putBooleanPref(app, "SHARE_FINISH_GUIDE", true);
        welcome = Robolectric.setupActivity(WelcomeActivity.class);
        // Nothing may start in the first 2 seconds, because Main only opens once the countdown
        // ends.
        assertNull(next(2000));
        assertEquals(MainActivity.class.getName(), next(10000).getComponent().getClassName());
    }

    @Test
    public void newerVersionOnTheServerForcesTheUpdate() {
        // An installed version of 0.9 is below the server's, so the update dialog appears and
        // nothing starts for 6 seconds.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        welcome = Robolectric.setupActivity(WelcomeActivity.class);
        assertNull(next(6000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("版本升级", ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString());
        ((ViewGroup) dialog.findViewById(R.id.alert_buttons)).getChildAt(0).performClick();
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
        assertEquals("https://portal.transitcard.example/Open/icpay/buzz/appquery/download.do", update.getStringExtra("url"));
        assertNull(next(4000));
    }

    @Test
    public void versionsCompareByNumberAndAnAnswerWithoutOneOffersNoUpdate() {
        // An empty release answer has no appVer, so no update is offered and the first run goes on
        // to the guide.
        Routes.release(new JSONObject());
        welcome = Robolectric.setupActivity(WelcomeActivity.class);
        assertEquals(GuideActivity.class.getName(), next(10000).getComponent().getClassName());
        // Compared as text, 1.10 would sort below 1.9; compared by number, 10 > 9, so the update
        // dialog must show.
        Routes.release(new JSONObject().fluentPut("appVer", "1.10"));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
        welcome = Robolectric.setupActivity(WelcomeActivity.class);
        assertNull(next(6000));
        assertEquals("版本升级", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_title)).getText().toString());
    }

    @Test
    public void serverErrorOnTheVersionCheckStillOpensTheApp() {
        // Releasing null makes the version check fail, and the app must still continue to the
        // guide.
        Routes.release(null);
        welcome = Robolectric.setupActivity(WelcomeActivity.class);
        assertEquals(GuideActivity.class.getName(), next(10000).getComponent().getClassName());
    }
}

/*
 * Checks that TestActivity asks for the camera permission through AcpActivity, and once it is
 * granted launches the CEP app with a card ID and a parameter. If no CEP launcher activity is
 * registered, the entry activity stays open.
 */
package com.bs.flt.activity;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.mylhyl.acp.AcpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** X2: the test entry starts the CEP app once the camera may be used. */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the test entry and grants the camera it asks for. */
    private TestActivity granted() {
        TestActivity test = Robolectric.setupActivity(TestActivity.class);
        AcpActivity acp = Robolectric.buildActivity(AcpActivity.class, shadowOf(test).getNextStartedActivity()).setup().get();
        String[] asked = shadowOf(acp).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked);
        shadowOf(app).grantPermissions(asked);
        acp.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        return test;
    }

    @Test
    public void cameraGrantedStartsTheCepApp() throws Exception {
        ComponentName cep = new ComponentName("com.zjtech.cep", "com.zjtech.cep.ui.MainActivity");
        // Registers the CEP main activity with a launcher filter, so the app can resolve it as an
        // installed app.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cep);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cep, launcher);
        Intent started = shadowOf(granted()).getNextStartedActivity();
        assertEquals(cep, started.getComponent());
        // The launch carries the card ID and parameter 10 as extras.
        assertEquals("35060000010000", started.getStringExtra("cardID"));
        assertEquals(10, started.getIntExtra("parameter", 0));
    }

    @Test
    public void withoutTheCepAppTheEntryStaysOpen() {
        // With no CEP activity registered, the entry does not finish after the grant.
        assertFalse(granted().isFinishing());
    }
}

/*
 * Robolectric tests of the main shell activity: whether its tabs and pages stay in step, whether a
 * second back press exits the app, and which server error codes send the user to the login screen.
 * Every test first starts the local Backend, a fresh app process and a hosted BLE service, and
 * stops the Backend afterwards, so each test begins with no state left over from the one before.
 */
package com.bs.flt.activity;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.bs.flt.AppDriver;
import com.bs.flt.R;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.ErrorHandler;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** S3: the main shell. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        Backend.start();
        AppDriver.newProcess();
        AppDriver.hostBleService();
    }

    @After
    public void stop() {
        Backend.stop();
    }

    @Test
    public void tabsAndPagesFollowEachOther() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.main_tab);
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // On start the first tab is checked, to match the first of the pager's three pages.
        assertEquals(tabs.getChildAt(0).getId(), tabs.getCheckedRadioButtonId());
        // Each direction is checked on its own: a tab click moves the pager, and a pager move
        // checks the matching tab.
        tabs.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(tabs.getChildAt(1).getId(), tabs.getCheckedRadioButtonId());
    }

    @Test
    public void secondBackWithinTwoSecondsExits() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // The second press calls for a process exit. While this manager is installed, checkExit
        // turns that call into an exception carrying the exit status, so the test JVM keeps
        // running. The empty checkPermission lets every other check through, including the call
        // that installs the manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            main.onBackPressed();
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in finally so that exits and permission checks in later tests behave
            // normally again.
            System.setSecurityManager(null);
        }
        assertTrue(main.isFinishing());
    }

    @Test
    public void sessionErrorCodesOpenLogin() throws Exception {
        // a saved session the server no longer knows: auto-login answers LOGIN_001
        AppUtils.putStringPref(app, ApiConfig.USER_NO_KEY, "10001");
        AppUtils.putStringPref(app, ApiConfig.LOGIN_TOKEN_KEY, "stale");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Auto-login with the stale token runs asynchronously, so the test polls for up to 5000 ms
        // until some activity has been started.
        AppDriver.until(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The handler is a private static field, so it is read by reflection and field.get takes
        // null in place of an instance.
        Field field = HttpUtil.class.getDeclaredField("globalErrorHandler");
        field.setAccessible(true);
        ErrorHandler handler = (ErrorHandler) field.get(null);
        for (String code : new String[]{"B37008", "B37006", "B32018"}) {
            handler.onError(new HttpError(code, ""));
            // getNextStartedActivity removes the intent it returns. Each pass of the loop
            // therefore sees only the activity started by its own error code.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(code, LoginActivity.class.getName(), next.getComponent().getClassName());
        }
        // A code outside the three session codes starts no activity.
        handler.onError(new HttpError("1002", ""));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}

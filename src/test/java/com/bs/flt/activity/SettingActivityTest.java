/*
 * Tests the account screens reached from the My tab of MainActivity: user info, settings with
 * account binding and About, logout, and password change. start() signs in a backend user with
 * known password and name, saves the session, and waits until the My tab shows the name, so every
 * test begins logged in. open() clicks a view and builds the activity from the intent that click
 * started. stop() clears the WeChat account a test may have set, then tears down main and the
 * Backend.
 */
package com.bs.flt.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.AppDriver;
import com.bs.flt.R;
import com.bs.flt.base.view.ListTextView;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.AppUtils;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import backend.Backend;
import backend.Routes;

import static com.bs.flt.activity.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A6 change password, A7 log out, A8 user info, A9 settings: the account screens reached from the My tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private JSONObject user;

    @Before
    public void start() throws Exception {
        Backend.start();
        AppDriver.newProcess();
        AppDriver.hostBleService();
        // fluentPut changes the backend's user record, so the server answers with this password
        // and name.
        user = Routes.signedIn("13800000021").fluentPut("loginPwd", "abc123").fluentPut("userName", "bob");
        AppDriver.savedSession(user);
        main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        assertTrue(AppDriver.until(() -> ((TextView) main.findViewById(R.id.my_t_name)).length() > 0, 5000));
    }

    @After
    public void stop() {
        UMShareAPI.setAccount(SHARE_MEDIA.WEIXIN, null);
        controller.pause().stop().destroy();
        Backend.stop();
    }

    /** Clicks the view and opens the screen it started. */
    static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        // The intent is taken from the starting activity's shadow, so the click must start exactly
        // one screen.
        AppDriver.tap(from, id);
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    @Test
    public void userInfoShowsTheProfileAndCopiesTheInviteText() {
        UserInfoActivity info = open(main, R.id.my_rl_user, UserInfoActivity.class);
        ListTextView referrer = (ListTextView) info.findViewById(R.id.userinfo_referrer);
        // The referrer comes from a request, so the test waits for it before checking the other
        // fields.
        assertTrue(AppDriver.until(() -> referrer.getContent().length() > 0, 5000));
        assertEquals("bob", ((ListTextView) info.findViewById(R.id.userinfo_name)).getContent());
        assertEquals("13800000021", ((ListTextView) info.findViewById(R.id.userinfo_phone)).getContent());
        // The invite code shown is the user number converted by AppUtils.toHexId.
        assertEquals(AppUtils.toHexId(user.getString("userNo")), referrer.getContent());
        AppDriver.tap(info, R.id.userinfo_referrer);
        // Tapping the code copies the referre_copy text, filled with the download URL and the
        // code, and shows the copy toast.
        assertEquals(info.getString(R.string.referre_copy, ApiConfig.DOWNLOAD_URL, referrer.getContent()),
                ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals(info.getString(R.string.referre_copy_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsBindAndUnbindAnAccountAndOpenAbout() {
        SettingActivity setting = open(main, R.id.my_btn_setting, SettingActivity.class);
        ListView list = (ListView) setting.findViewById(R.id.setting_contact);
        // The contact list loads asynchronously, so the test waits for its 3 rows.
        assertTrue(AppDriver.until(() -> list.getAdapter().getCount() == 3, 5000));
        Map<String, String> account = new HashMap<>();
        account.put("openid", "wx-2");
        account.put("screen_name", "bobwx");
        // The WeChat account that UMShareAPI hands back when the app asks for authorisation, so
        // the bind can go through.
        UMShareAPI.setAccount(SHARE_MEDIA.WEIXIN, account);
        View weixin = list.getAdapter().getView(0, null, list);
        weixin.findViewById(R.id.contact_item_check).performClick();
        TextView info = (TextView) weixin.findViewById(R.id.contact_item_info);
        // getView is called again with the same row view as convertView, so that view is rebound
        // to the adapter's current state. The poll ends once the bound name appears.
        assertTrue(AppDriver.until(() -> list.getAdapter().getView(0, weixin, list) != null && info.length() > 0, 5000));
        assertEquals("(bobwx)", info.getText().toString());

        weixin.findViewById(R.id.contact_item_check).performClick();
        // Unbinding asks for confirmation. The info text empties, and the tip ends with the unbind
        // message.
        AppDriver.click("确定");
        assertTrue(AppDriver.until(() -> list.getAdapter().getView(0, weixin, list) != null && info.length() == 0, 5000));
        assertTrue(AppDriver.tip().endsWith("授权已解除！"));

        AboutActivity about = open(setting, R.id.setting_about, AboutActivity.class);
        // The About screen's version text ends with " V" and the app's version name.
        assertTrue(((TextView) about.findViewById(R.id.about_t_version)).getText().toString().endsWith(" V" + AppUtils.getVersionName(app)));
    }

    @Test
    public void logoutClearsTheSessionAndTheMyTab() {
        SettingActivity setting = open(main, R.id.my_btn_setting, SettingActivity.class);
        AppDriver.tap(setting, R.id.setting_logout);
        AppDriver.click("确定");
        assertTrue(AppDriver.until(setting::isFinishing, 5000));
        // Logout empties both saved preferences and the session user number, and the My tab goes
        // back to its login view.
        assertEquals("", AppUtils.getStringPref(app, ApiConfig.USER_NO_KEY));
        assertEquals("", AppUtils.getStringPref(app, ApiConfig.LOGIN_TOKEN_KEY));
        assertNull(ApiConfig.sessionUserNo);
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_ll_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.my_rl_user).getVisibility());
        // The backend's record of the user loses its token too.
        assertNull(user.get("token"));
    }

    @Test
    public void changeThePasswordThenLogInWithTheNewOne() {
        UpdatePwdActivity update = open(open(main, R.id.my_btn_setting, SettingActivity.class), R.id.setting_pwd, UpdatePwdActivity.class);
        type(update, R.id.update_pwd_old, "abc124");
        type(update, R.id.update_pwd_new, "xyz789");
        type(update, R.id.update_pwd_renew, "xyz789");
        AppDriver.tap(update, R.id.update_pwd_submit);
        // A wrong old password shows the server's code and message in the tip.
        assertTrue(AppDriver.until(() -> "[B31006]旧登录密码错误".equals(AppDriver.tip()), 5000));
        type(update, R.id.update_pwd_old, "abc123");
        AppDriver.tap(update, R.id.update_pwd_submit);
        // A successful change closes the screen, logs the user out, and starts LoginActivity.
        assertTrue(AppDriver.until(update::isFinishing, 5000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_ll_login).getVisibility());
        assertEquals("", AppUtils.getStringPref(app, ApiConfig.USER_NO_KEY));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(update).getNextStartedActivity()).setup().get();
        // The login screen loads a captcha first. The test waits for it and settles before logging
        // in with the new password.
        AppDriver.until(() -> Routes.lastCaptcha != null, 5000);
        AppDriver.settle(300);
        assertTrue(LoginActivityTest.logIn(login, "13800000021", "xyz789", null));
    }
}

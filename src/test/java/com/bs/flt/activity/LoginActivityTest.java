/*
 * Drives login, automatic login, third-party sign-in, registration and password reset against a
 * local backend, with a signed-in user whose record is given a password and a name for the checks.
 * Screens are built from the intents the visible screen started: loginScreen builds Main with no
 * session, which starts Login. forResult finds the next started-for-result intent of a given class
 * and builds that screen, keeping the intent in the started field so handBack can later deliver
 * the screen's result to its opener. logIn, smsCode and check read the captcha and SMS codes the
 * backend recorded in Routes, so forms are filled with what a user would see.
 */
package com.bs.flt.activity;

import android.app.Activity;
import android.app.Application;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.AppDriver;
import com.bs.flt.R;
import com.bs.flt.base.view.AlertView;
import com.bs.flt.base.view.InputView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import backend.Backend;
import backend.Routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A1 log in, A2 auto-login, A3 third-party login, A4 register, A5 forgotten password, and the forms' checks. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private JSONObject user;
    private ShadowActivity.IntentForResult started;

    @Before
    public void start() throws Exception {
        Backend.start();
        AppDriver.newProcess();
        AppDriver.hostBleService();
        user = Routes.signedIn("13800000011").fluentPut("loginPwd", "abc123").fluentPut("userName", "alice");
    }

    @After
    public void stop() {
        // Clearing both platforms' accounts keeps one test's stubbed sign-in from answering the
        // next.
        UMShareAPI.setAccount(SHARE_MEDIA.QQ, null);
        UMShareAPI.setAccount(SHARE_MEDIA.WEIXIN, null);
        // Every test must have set controller, through loginScreen or directly, or this teardown
        // fails with a null controller.
        controller.pause().stop().destroy();
        Backend.stop();
    }

    static void type(Activity screen, int id, String text) {
        ((InputView) screen.findViewById(id)).getInputEdit().setText(text);
    }

    /** Main started with no stored session: the home tab opens Login, which shows a captcha. */
    private LoginActivity loginScreen() {
        // Main is kept in a field so that stop can tear it down and tests can read its views after
        // login.
        main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // A recorded captcha shows the login screen has loaded; the 300 ms settle lets the screen
        // finish showing it.
        AppDriver.until(() -> Routes.lastCaptcha != null, 5000);
        AppDriver.settle(300);
        return login;
    }

    /** Fills the login form with the captcha shown and submits; true when Login closed, else after the new captcha came. */
    static boolean logIn(LoginActivity login, String phone, String password, String captcha) {
        // The captcha shown before submitting is remembered: a failed login fetches a new one, so
        // a change in Routes.lastCaptcha marks the answer.
        String shown = Routes.lastCaptcha;
        type(login, R.id.login_phone, phone);
        type(login, R.id.login_pwd, password);
        // A null captcha means typing the right one; passing any other text forces a captcha
        // error.
        type(login, R.id.login_code, captcha == null ? shown : captcha);
        AppDriver.tap(login, R.id.login_submit);
        AppDriver.until(() -> login.isFinishing() || !shown.equals(Routes.lastCaptcha), 5000);
        AppDriver.settle(300);
        // True only when Login closed, which happens on a successful login.
        return login.isFinishing();
    }

    /** Whether a screen of this type was started for a result (the started intents of all screens): then in started. */
    private boolean startedFor(Activity from, Class<?> type) {
        // Steps past intents for other screens, taking the next started-for-result intent each
        // time, and returns false only when none is left, with started null so the next poll looks
        // again.
        while (started == null || !started.intent.getComponent().getClassName().equals(type.getName()))
            if ((started = shadowOf(from).getNextStartedActivityForResult()) == null) return false;
        return true;
    }

    /** Opens the screen a click started for a result; handBack gives its result to the opener. */
    private <T extends Activity> T forResult(Activity from, Class<T> type) {
        // Reset so that an intent matched by an earlier call is not reused.
        started = null;
        assertTrue(AppDriver.until(() -> startedFor(from, type), 5000));
        // The screen is built from the started intent so it sees the extras its opener set.
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    private void handBack(Activity from, Activity screen) {
        // The result is read only after the screen is finishing, once its result code and intent
        // are set.
        assertTrue(AppDriver.until(screen::isFinishing, 5000));
        shadowOf(from).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Asks for the SMS code and types the one the phone received. */
    private static void smsCode(Activity screen, int button, String phone, int field) {
        // Removing the old code first means its reappearance proves this tap sent a new one.
        Routes.sms.remove(phone);
        AppDriver.tap(screen, button);
        AppDriver.until(() -> Routes.sms.containsKey(phone), 5000);
        AppDriver.settle(300);
        type(screen, field, Routes.sms.get(phone));
    }

    /** Types the values into the fields in order, presses the button and returns the tip it shows. */
    private static String check(Activity screen, int button, int[] fields, String... values) {
        // values may be shorter than fields: only the first values.length fields are typed and the
        // rest keep their text, so check(login, ..., "12800000011") changes only the phone.
        for (int i = 0; i < values.length; i++) type(screen, fields[i], values[i]);
        AppDriver.tap(screen, button);
        return AppDriver.tip();
    }

    @Test
    public void logInWithPhonePasswordAndCaptcha() {
        System.setProperty("http.proxyPort", "1"); // plain HTTP is closed: the password and the token go over HTTPS alone
        LoginActivity login = loginScreen();
        // A wrong captcha fails first, then the right captcha with a wrong password; each failure
        // brings a new captcha.
        assertFalse(logIn(login, "13800000011", "abc123", "x"));
        assertEquals("[B31001]图形校验码错误", AppDriver.tip());
        assertFalse(logIn(login, "13800000011", "abc124", null));
        assertEquals("[B31002]手机号或登录密码错误", AppDriver.tip());
        assertTrue(logIn(login, "13800000011", "abc123", null));
        // Success is checked in three places: the stored preferences, the name on Main's profile
        // view and the static session fields.
        assertEquals(user.getString("userNo"), AppUtils.getStringPref(app, ApiConfig.USER_NO_KEY));
        assertEquals(user.getString("loginToken"), AppUtils.getStringPref(app, ApiConfig.LOGIN_TOKEN_KEY));
        TextView name = (TextView) main.findViewById(R.id.my_t_name);
        assertTrue(AppDriver.until(() -> name.length() > 0, 5000));
        assertEquals("alice", name.getText().toString());
        // what the other screens send: the session token and the user no login set
        assertEquals(user.getString("token"), ApiConfig.sessionUserNo);
        assertEquals(user.getString("userNo"), ApiConfig.sessionOrgUserNo);
        assertEquals("13800000011", ApiConfig.sessionPhone);

        // A new Login screen fills the phone field with the last number used; after clearing it,
        // the more icon opens a popup of past numbers whose first row restores it.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        InputView phone = (InputView) next.findViewById(R.id.login_phone);
        assertEquals("13800000011", phone.getInputInfo());
        phone.getInputEdit().setText("");
        phone.getImgMore().performClick();
        ListView past = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_list);
        past.performItemClick(null, 0, 0);
        assertEquals("13800000011", phone.getInputInfo());
    }

    @Test
    public void nextStartLogsInByItself() {
        // savedSession stores the user as an earlier login would, so Main logs in without starting
        // Login and no screen is started.
        AppDriver.savedSession(user);
        main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        TextView name = (TextView) main.findViewById(R.id.my_t_name);
        assertTrue(AppDriver.until(() -> name.length() > 0, 5000));
        assertEquals(user.getString("token"), ApiConfig.sessionUserNo);
        assertEquals(user.getString("userNo"), ApiConfig.sessionOrgUserNo);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Signs in with the platform's account: an unbound one goes through BindAuthActivity (SMS check, then 确定). */
    private BindAuthActivity bindScreen(LoginActivity login, SHARE_MEDIA platform, String openId, String phone) {
        Map<String, String> account = new HashMap<>();
        account.put("openid", openId);
        account.put("screen_name", "nick");
        // The stubbed account answers the platform button with this openid instead of a real
        // sign-in.
        UMShareAPI.setAccount(platform, account);
        AppDriver.tap(login, platform == SHARE_MEDIA.QQ ? R.id.login_qq : R.id.login_wechat);
        // Reset so that startedFor only looks at intents started by this sign-in.
        started = null;
        AppDriver.until(() -> login.isFinishing() || startedFor(login, BindAuthActivity.class), 5000);
        // null tells the caller the openid was already bound, so Login closed and no bind screen
        // appeared.
        if (login.isFinishing()) return null;
        BindAuthActivity bind = Robolectric.buildActivity(BindAuthActivity.class, started.intent).setup().get();
        type(bind, R.id.bind_auth_phone, phone);
        smsCode(bind, R.id.bind_auth_get_code, phone, R.id.bind_auth_sms_code);
        AppDriver.tap(bind, R.id.bind_auth_next);
        // After next the screen shows an AlertView, and 确定 is clicked only once it is there.
        AppDriver.until(() -> ShadowDialog.getLatestDialog() instanceof AlertView, 5000);
        AppDriver.click("确定");
        return bind;
    }

    @Test
    public void thirdPartyLoginBindsAnAccountOrRegistersOne() {
        LoginActivity login = loginScreen();
        // The first platform with the existing user's phone binds to that user, so the session
        // token becomes that user's.
        handBack(login, bindScreen(login, SHARE_MEDIA.QQ, "qq-1", "13800000011"));
        assertTrue(AppDriver.until(login::isFinishing, 5000));
        assertEquals(user.getString("token"), ApiConfig.sessionUserNo);

        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A phone with no account leads on to the bind screen's registration fields: name,
        // password twice and the agreement, then submit.
        BindAuthActivity bind = bindScreen(second, SHARE_MEDIA.WEIXIN, "wx-1", "13900000012");
        type(bind, R.id.bind_auth_name, "carol");
        type(bind, R.id.bind_auth_pwd, "abc123");
        type(bind, R.id.bind_auth_repwd, "abc123");
        ((CheckBox) bind.findViewById(R.id.bind_auth_agree)).setChecked(true);
        AppDriver.tap(bind, R.id.bind_auth_submit);
        handBack(second, bind);
        assertTrue(AppDriver.until(second::isFinishing, 5000));
        String carol = ApiConfig.sessionOrgUserNo;
        // The new account's user number must differ from the existing user's.
        assertFalse(user.getString("userNo").equals(carol));

        // bound now: the next sign-in logs in at once
        assertNull(bindScreen(Robolectric.buildActivity(LoginActivity.class).setup().get(), SHARE_MEDIA.WEIXIN, "wx-1", null));
        assertEquals(carol, AppUtils.getStringPref(app, ApiConfig.USER_NO_KEY));
    }

    @Test
    public void registerWithTheSmsCode() throws Exception {
        LoginActivity login = loginScreen();
        AppDriver.tap(login, R.id.common_head_btn_right);
        // The header button starts registration for a result.
        RegActivity reg = forResult(login, RegActivity.class);
        type(reg, R.id.reg_phone, "13900000013");
        smsCode(reg, R.id.reg_get_code, "13900000013", R.id.reg_sms_code);
        type(reg, R.id.reg_name, "dave");
        type(reg, R.id.reg_pwd, "abc123");
        type(reg, R.id.reg_repwd, "abc123");
        AppDriver.tap(reg, R.id.reg_agreement);
        // The agreement link starts a screen with a url extra; the page at that url must hold the
        // agreement heading.
        assertTrue(AppDriver.loadPage(shadowOf(reg).getNextStartedActivity().getStringExtra("url")).contains("<h3>用户服务协议</h3><p>"));
        ((CheckBox) reg.findViewById(R.id.reg_ck_agree)).setChecked(true);
        AppDriver.tap(reg, R.id.reg_submit);
        handBack(login, reg);
        // Registration's result fills Login's phone field with the new number, and that account
        // can then log in.
        assertEquals("13900000013", ((InputView) login.findViewById(R.id.login_phone)).getInputInfo());
        assertTrue(logIn(login, "13900000013", "abc123", null));
    }

    @Test
    public void resetAForgottenPasswordBySms() {
        LoginActivity login = loginScreen();
        type(login, R.id.login_phone, "13800000011");
        AppDriver.tap(login, R.id.login_forget_pwd);
        ForgetPwdActivity forget = forResult(login, ForgetPwdActivity.class);
        // The phone typed on Login is passed on to the reset screen, which shows it.
        assertEquals("13800000011", ((InputView) forget.findViewById(R.id.forget_pwd_phone)).getInputInfo());
        smsCode(forget, R.id.forget_pwd_get_code, "13800000011", R.id.forget_pwd_sms_code);
        String code = Routes.sms.get("13800000011");
        int[] fields = {R.id.forget_pwd_sms_code, R.id.forget_pwd_pwd, R.id.forget_pwd_repwd};
        // Appending 0 makes the code wrong; the passwords typed here stay in place for the retry,
        // which types only the code.
        check(forget, R.id.forget_pwd_submit, fields, code + "0", "new456", "new456");
        assertTrue(AppDriver.until(() -> "[B31005]短信校验码错误".equals(AppDriver.tip()), 5000));
        check(forget, R.id.forget_pwd_submit, fields, code);
        // Login's phone is cleared before the result is handed back, so the number seen afterwards
        // must come from the reset screen's result.
        type(login, R.id.login_phone, "");
        handBack(login, forget);
        assertEquals("13800000011", ((InputView) login.findViewById(R.id.login_phone)).getInputInfo());
        assertTrue(logIn(login, "13800000011", "new456", null));
    }

    @Test
    public void formsCheckTheirFieldsBeforeSending() {
        LoginActivity login = loginScreen();
        int[] fields = {R.id.login_phone, R.id.login_pwd, R.id.login_code};
        // An empty number and an 11-digit number starting with 12 are refused with the same
        // message.
        assertEquals("请输入11位手机号", check(login, R.id.login_submit, fields, "", "", ""));
        assertEquals("请输入11位手机号", check(login, R.id.login_submit, fields, "12800000011"));
        assertEquals("请输入登录密码", check(login, R.id.login_submit, fields, "13800000011"));
        assertEquals("请输入图形校验码", check(login, R.id.login_submit, fields, "13800000011", "abc123"));

        AppDriver.tap(login, R.id.common_head_btn_right);
        RegActivity reg = forResult(login, RegActivity.class);
        fields = new int[]{R.id.reg_phone, R.id.reg_sms_code, R.id.reg_name, R.id.reg_pwd, R.id.reg_repwd};
        // Ten digits fail the phone check on the code button.
        assertEquals("请输入11位手机号", check(reg, R.id.reg_get_code, fields, "1390000001"));
        assertEquals("请输入短信校验码", check(reg, R.id.reg_submit, fields, "13900000014"));
        // Each later line adds one more valid value, so the message names the next failing rule:
        // nickname, password length, letters and digits, confirmation, agreement.
        assertEquals("昵称请以字母开头，支持1-20字节，支持字母、数字、下划线", check(reg, R.id.reg_submit, fields, "13900000014", "123456", "9eve"));
        assertEquals("登录密码长度6到20位", check(reg, R.id.reg_submit, fields, "13900000014", "123456", "eve", "ab1"));
        assertEquals("登录密码太简单，必须包含字母和数字", check(reg, R.id.reg_submit, fields, "13900000014", "123456", "eve", "abcdefg"));
        assertEquals("登录密码与确认密码不一致", check(reg, R.id.reg_submit, fields, "13900000014", "123456", "eve", "abc123", "abc124"));
        assertEquals("请阅读并同意用户协议", check(reg, R.id.reg_submit, fields, "13900000014", "123456", "eve", "abc123", "abc123"));

        UpdatePwdActivity update = Robolectric.buildActivity(UpdatePwdActivity.class).setup().get();
        // An empty fields array types nothing, so the first check on the untouched form fires.
        assertEquals("旧登录密码不为空！", check(update, R.id.update_pwd_submit, new int[0]));
    }
}

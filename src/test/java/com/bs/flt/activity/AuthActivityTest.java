/*
 * Drives the real-name authentication screen against a local backend. Each test signs a user in,
 * copies that user's number, token and phone into the static session fields of ApiConfig, then
 * opens the screen. open waits for the info text and the four-entry city spinner, so every later
 * step sees a loaded screen. type fills InputView fields, photo answers the camera, gallery and
 * cropper intents, and submit clicks the header button and returns the tip. One test follows a
 * single application through submission, rejection, resubmission and approval, reopening the
 * screen after each review; the other walks the form checks in the order the screen applies them.
 */
package com.bs.flt.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.AppDriver;
import com.bs.flt.R;
import com.bs.flt.base.view.InputView;
import com.bs.flt.payment.ApiConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import backend.Backend;
import backend.Routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A10: real-name authentication. */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String userNo;

    @Before
    public void start() throws Exception {
        Backend.start();
        AppDriver.newProcess();
        // the installed APK is signed: the app's 3DES key comes from its certificate
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("30820122300d06092a864886f70d0101")};
        // signedIn returns the user record; its userNo and its token go into two different session
        // fields, sessionOrgUserNo and sessionUserNo.
        JSONObject user = Routes.signedIn("13800000006");
        userNo = user.getString("userNo");
        ApiConfig.sessionOrgUserNo = userNo;
        ApiConfig.sessionUserNo = user.getString("token");
        ApiConfig.sessionPhone = "13800000006";
    }

    @After
    public void stop() {
        // The session fields are static, so without clearing them here they would carry over into
        // the next test.
        ApiConfig.sessionOrgUserNo = ApiConfig.sessionUserNo = ApiConfig.sessionPhone = null;
        Backend.stop();
    }

    /**
     * Returns only once the info text is non-empty and the city spinner holds four entries, which
     * marks the screen's data as arrived; after 5000 ms the assert fails the test.
     */
    private static AuthActivity open() {
        AuthActivity auth = Robolectric.setupActivity(AuthActivity.class);
        assertTrue(AppDriver.until(() -> text(auth, R.id.auth_t_info).length() > 0
                && ((Spinner) auth.findViewById(R.id.sp_city)).getCount() == 4, 5000));
        return auth;
    }

    /**
     * An InputView wraps an edit field, so its text comes from getInputEdit; any other id must be
     * a TextView or the cast fails.
     */
    private static String text(AuthActivity auth, int id) {
        View view = auth.findViewById(id);
        return (view instanceof InputView ? ((InputView) view).getInputEdit() : (TextView) view).getText().toString();
    }

    private static void type(AuthActivity auth, int id, String text) {
        ((InputView) auth.findViewById(id)).getInputEdit().setText(text);
    }

    /**
     * Waits a fixed 1500 ms for the request to answer, then returns whatever tip AppDriver reports
     * at that moment.
     */
    private static String submit(AuthActivity auth) {
        auth.findViewById(R.id.common_head_btn_right).performClick();
        AppDriver.settle(1500);
        return AppDriver.tip();
    }

    /** Takes or picks the photo of that button and waits for its upload. */
    private static void photo(AuthActivity auth, int button, int image, String source) throws Exception {
        auth.findViewById(button).performClick();
        // source is the text of the chooser option, so it decides between camera and gallery.
        AppDriver.click(source);
        // the camera or the gallery, then the cropper: each writes a picture where it was told to, or answers one
        File picked = new File(auth.getCacheDir(), "picked.jpg");
        // Only the three-byte start of a JPEG is written; the test needs a file that exists so it
        // can be copied and pointed at.
        Files.write(picked.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});
        // Answering one intent can start the next (the cropper after the camera or gallery), so
        // the loop drains started intents until none is left.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(auth).getNextStartedActivityForResult()) != null; ) {
            // When the intent names an output Uri the picture is copied there; either way the
            // result carries the file's Uri as its data.
            Uri out = next.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (out != null) try (OutputStream to = auth.getContentResolver().openOutputStream(out)) {
                Files.copy(picked.toPath(), to);
            }
            shadowOf(auth).receiveResult(next.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        }
        // The image view's tag is set once the upload is done, so a non-null tag within 3000 ms
        // shows it succeeded.
        assertTrue(AppDriver.until(() -> auth.findViewById(image).getTag() != null, 3000));
    }

    @Test
    public void applicationIsSubmittedAndItsStatusFollowsTheReview() throws Exception {
        AuthActivity auth = open();
        assertEquals("请认真填写有效实名材料，加快审核流程！", text(auth, R.id.auth_t_info));
        ((Spinner) auth.findViewById(R.id.sp_city)).setSelection(3);
        // Selecting index 3 must pop a toast with that city's review time; the 200 ms settle lets
        // the selection listener run first.
        AppDriver.settle(200);
        assertEquals("南平地区实名审核约需3个工作日", ShadowToast.getTextOfLatestToast());
        type(auth, R.id.auth_id, "35070219900101123X");
        type(auth, R.id.auth_name, "张小明");
        photo(auth, R.id.auth_btn_front, R.id.auth_img_front, "拍照");
        photo(auth, R.id.auth_btn_back, R.id.auth_img_back, "从相册中选择");
        photo(auth, R.id.auth_btn_holder, R.id.auth_img_holder, "从相册中选择");
        assertEquals("实名资料已提交，待审核中，请稍后...", submit(auth));
        assertEquals(View.GONE, auth.findViewById(R.id.auth_btn_front).getVisibility());

        // A fresh screen must restore the pending state from the server: the info text, the chosen
        // city and the same back-photo tag.
        AuthActivity pending = open();
        assertEquals("实名资料已提交，待审核中，请稍后...", text(pending, R.id.auth_t_info));
        assertEquals("南平", ((Spinner) pending.findViewById(R.id.sp_city)).getSelectedItem());
        assertEquals(auth.findViewById(R.id.auth_img_back).getTag(), pending.findViewById(R.id.auth_img_back).getTag());
        // After a rejection the number and name fields come back empty, but the photos stay: the
        // resubmission below types only those two fields and still succeeds.
        Routes.review(userNo, false);
        AuthActivity rejected = open();
        assertEquals("实名资料审核失败，请完善后重新提交审核！", text(rejected, R.id.auth_t_info));
        assertEquals("", text(rejected, R.id.auth_id) + text(rejected, R.id.auth_name));
        type(rejected, R.id.auth_id, "35070219900101123X");
        type(rejected, R.id.auth_name, "张晓明");
        assertEquals("实名资料已提交，待审核中，请稍后...", submit(rejected));
        Routes.review(userNo, true);
        AuthActivity approved = open();
        assertEquals("实名审核已完成！", text(approved, R.id.auth_t_info));
        // Once approved, the number keeps only its first four and last four characters, the name
        // loses its first character, and the field is disabled.
        assertEquals("3507****123X *晓明", text(approved, R.id.auth_id) + " " + text(approved, R.id.auth_name));
        assertFalse(((InputView) approved.findViewById(R.id.auth_id)).getInputEdit().isEnabled());
    }

    @Test
    public void checksShowTheirMessages() {
        AuthActivity auth = open();
        // Each submit stops at the first failing check, so filling one field at a time walks them
        // in order: city, 18-character number, name, then the front photo, whose message carries a
        // bracketed code.
        assertEquals("请选择地市！", submit(auth));
        ((Spinner) auth.findViewById(R.id.sp_city)).setSelection(1);
        // Sixteen characters, two short of the eighteen the check requires.
        type(auth, R.id.auth_id, "3507021990010112");
        assertEquals("请输入18位身份证号！", submit(auth));
        type(auth, R.id.auth_id, "35070219900101123X");
        assertEquals("请输入身份证姓名！", submit(auth));
        type(auth, R.id.auth_name, "张小明");
        assertEquals("[B31004]请上传身份证正面照片", submit(auth));
    }
}

/*
 * Checks the feedback screen with a signed-in user: its web view loads the feedback page, the
 * header button offers the hotline and dials it after confirmation, and the page's file input
 * opens a chooser whose cancelled pick reaches the page as a null result.
 */
package com.bs.flt.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.bs.flt.AppDriver;
import com.bs.flt.R;
import com.bs.flt.payment.ApiConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.Routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P5: feedback. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    @Before
    public void start() throws Exception {
        Backend.start();
        AppDriver.newProcess();
        ApiConfig.sessionUserNo = Routes.signedIn("13800000004").getString("token");
    }

    @After
    public void stop() {
        // The session field is static, so it is cleared before the next test.
        ApiConfig.sessionUserNo = null;
        Backend.stop();
    }

    @Test
    public void theUsersPageTheHotlineAndAPhotoForThePage() throws Exception {
        FeedbackActivity feedback = Robolectric.setupActivity(FeedbackActivity.class);
        WebView view = (WebView) feedback.findViewById(R.id.feedback_wb);
        ShadowWebView web = shadowOf(view);
        assertEquals(ApiConfig.FEEDBACK_LIST_URL, web.getLastLoadedUrl());
        // The page must contain a file input, since that is what drives the chooser part below.
        assertTrue(AppDriver.loadPage(ApiConfig.FEEDBACK_LIST_URL).contains("<input type='file' name='image'"));

        feedback.findViewById(R.id.common_head_btn_right).performClick();
        assertEquals("你是否拨打电话[12345]?", AppDriver.alert());
        AppDriver.click("确定");
        Intent dial = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:12345", dial.getAction() + " " + dial.getData());

        List<Uri[]> chosen = new ArrayList<>();
        // The chrome client is called directly, as the page would on its file input; chosen
        // collects every value passed to the callback.
        web.getWebChromeClient().onShowFileChooser(view, chosen::add, null);
        AppDriver.click("从相册中选择");
        ShadowActivity.IntentForResult pick = shadowOf(feedback).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A cancel must still answer the callback exactly once, with null, or the WebView keeps
        // the chooser pending.
        shadowOf(feedback).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, chosen.size());
        assertNull(chosen.get(0));
    }
}

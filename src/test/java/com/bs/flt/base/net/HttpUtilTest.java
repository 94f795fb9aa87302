/*
 * Checks how HttpUtil delivers a backend response. A request ends in the callback's onSuccess or
 * onFailure, business errors also reach the global error handler, and the loading-dialog and
 * LoadView variants show the outcome on screen. The callback parks its result in data or error,
 * and await polls until either is set. Each test nulls the field it used before the next request,
 * so the wait can't pass on a stale value.
 */
package com.bs.flt.base.net;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.base.R;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.error.ReturnJson;
import com.bs.flt.base.view.LoadView;
import com.bs.flt.base.view.LoadingDialog;
import com.bs.flt.payment.ApiConfig;

import com.bs.flt.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    private final List<HttpError> global = new ArrayList<>();
    private JSONObject data;
    private HttpError error;
    private final ResponseCallback callback = new ResponseCallback() {
        @Override
        public void onSuccess(JSONObject result) {
            data = result;
        }

        @Override
        public void onFailure(HttpError e) {
            error = e;
        }
    };

    @Before
    public void setUp() throws Exception {
        Backend.start();
        AppDriver.newProcess();
        // global::add collects every error passed to the global handler, so tests can check which
        // failures reach it.
        HttpUtil.setGlobalErrorHandler(global::add);
    }

    @After
    public void tearDown() {
        // The handler is static on HttpUtil, so it is reset to stop this list from filling up in
        // later tests.
        HttpUtil.setGlobalErrorHandler(null);
        Backend.stop();
    }

    private void await() {
        // The result of until is ignored; if neither field is set within 20000 ms, the next
        // assertion fails on the null field.
        AppDriver.until(() -> data != null || error != null, 20000);
    }

    private static final Map<String, String> VERSION = Collections.singletonMap("appType", "1");
    /**
     * A userNo with the token "stale", which the backend rejects with LOGIN_001 below.
     */
    private static final Map<String, String> STALE_SESSION = new HashMap<>();
    static {
        STALE_SESSION.put("userNo", "u1");
        STALE_SESSION.put("loginToken", "stale");
    }

    @Test
    public void envelopesReachTheCallbackAndTheGlobalHandler() throws Exception {
        HttpUtil.post(ApiConfig.APP_VERSION_URL, VERSION, callback);
        await();
        // appVer is read straight off what onSuccess received, and a success never reaches the
        // global handler.
        assertEquals("1.0", data.getString("appVer"));
        assertTrue(global.isEmpty());
        data = null;
        HttpUtil.post(ApiConfig.AUTO_LOGIN_URL, STALE_SESSION, callback);
        await();
        assertEquals("LOGIN_001", error.getCode());
        // The same HttpError instance goes to the callback and, once, to the global handler.
        assertEquals(Collections.singletonList(error), global);
        error = null;
        HttpUtil.post(ApiConfig.SPRING_PAGE_URL, VERSION, callback); // a page, not JSON
        await();
        // A body that isn't JSON becomes an error with code ReturnJson.FAIL.
        assertEquals(ReturnJson.FAIL, error.getCode());
    }

    @Test
    public void loadingDialogShowsWhileWaitingThenTheErrorOrGoes() throws Exception {
        LoadingDialog dialog = new LoadingDialog(Robolectric.buildActivity(Activity.class).setup().get());
        HttpUtil.postWithLoading(ApiConfig.AUTO_LOGIN_URL, STALE_SESSION, dialog, callback);
        // postWithLoading shows the dialog before any answer arrives.
        assertTrue(dialog.isShowing());
        await();
        // On failure the dialog stays up and becomes a message of the code in brackets followed by
        // the error message, with the spinner gone.
        assertTrue(dialog.isShowing());
        assertEquals("[LOGIN_001]" + error.getMessage(), ((TextView) dialog.findViewById(R.id.loading_msg)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.loading_progress).getVisibility());
        error = null;
        HttpUtil.postWithLoading(ApiConfig.APP_VERSION_URL, VERSION, dialog, callback);
        await();
        // On success the same dialog is dismissed.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loadViewHidesOnSuccessAndOffersRetryOnNetError() throws Exception {
        LoadView view = new LoadView(Robolectric.buildActivity(Activity.class).setup().get());
        HttpUtil.getWithLoadView(ApiConfig.APP_VERSION_URL, view, callback);
        // The loading state is visible right after the call.
        assertEquals(View.VISIBLE, view.findViewById(R.id.common_reload_load).getVisibility());
        await();
        // On success the whole reload layout is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.common_reload_ll).getVisibility());
        data = null;
        HttpUtil.getWithLoadView("http://unreachable.example/", view, callback);
        await();
        assertEquals(HttpUtil.NET_ERROR_CODE, error.getCode());
        // A connection failure gives NET_ERROR_CODE to the callback only; unlike LOGIN_001, the
        // global handler never sees it.
        assertTrue(global.isEmpty());
        assertEquals(View.VISIBLE, view.findViewById(R.id.common_reload_fail).getVisibility());
        // The fail view shows the error's toString, so the retry screen carries the same text as
        // the error object.
        assertEquals(error.toString(), ((TextView) view.findViewById(R.id.common_reload_msg)).getText().toString());
    }
}

/*
 * Drives the web page screen end to end under Robolectric. It opens the screen with a title and
 * URL extra and walks its back, forward and refresh buttons over a two-entry history. It then
 * makes the page fail, recovers it through the error view's reload button, shares twice and
 * closes. The share result depends on the WeChat account set through UMShareAPI, which the
 * after-hook clears.
 */
package com.bs.flt.activity;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.bs.flt.R;
import com.bs.flt.AppDriver;
import com.bs.flt.payment.ApiConfig;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** H5: the web page screen. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * Runs after each test so the WeChat account set for the successful share does not reach other
     * tests; while it is null, a share ends in the cancelled toast.
     */
    @After
    public void noAccount() {
        UMShareAPI.setAccount(SHARE_MEDIA.WEIXIN, null);
    }

    @Test
    public void backForwardRefreshShareAndClose() throws Exception {
        // The two URLs differ only in news_id, so back and forward can be told apart by the
        // original URL.
        String url = ApiConfig.NEW_PAGE_URL + "?news_id=2", link = ApiConfig.NEW_PAGE_URL + "?news_id=3";
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("title", "地铁二号线开通").putExtra("url", url)).setup().get();
        WebView page = (WebView) web.findViewById(R.id.web_wb);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // the host's part: the page loaded, then a link on it was followed
        shadowOf(page).pushEntryToHistory(url);
        page.loadUrl(link);
        shadowOf(page).pushEntryToHistory(link);
        AppDriver.tap(web, R.id.web_btn_back);
        assertEquals(url, page.getOriginalUrl());
        AppDriver.tap(web, R.id.web_btn_forward);
        assertEquals(link, page.getOriginalUrl());
        AppDriver.tap(web, R.id.web_btn_refresh);
        // Refresh must reload the current entry rather than load a URL again, so the shadow counts
        // exactly one reload.
        assertEquals(1, shadowOf(page).getReloadInvocations());
        // the link fails to load; the page's reload button loads it again, and the error gives way to the page
        View error = (View) page.findViewById(R.id.progress_webview_reload).getParent();
        // Error code -2 with the link as the failing URL must make the error view visible; that
        // view is the parent of the reload button.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", link);
        assertEquals(View.VISIBLE, error.getVisibility());
        page.findViewById(R.id.progress_webview_reload).performClick();
        // The error's reload button counts as a second reload, so it goes through the WebView's
        // reload rather than loading the link anew.
        assertEquals(2, shadowOf(page).getReloadInvocations());
        shadowOf(page).getWebViewClient().onPageStarted(page, link, null); // the host's part: the reload starts
        assertEquals(View.GONE, error.getVisibility());
        AppDriver.tap(web, R.id.common_head_btn_right);
        AppDriver.settle(100);
        // With no account the share is cancelled; the expected toast text starts with a space, and
        // the assertion needs it exactly.
        assertEquals(" 分享取消了", ShadowToast.getTextOfLatestToast());
        UMShareAPI.setAccount(SHARE_MEDIA.WEIXIN, Collections.singletonMap("uid", "wx1"));
        AppDriver.tap(web, R.id.common_head_btn_right);
        AppDriver.settle(100);
        assertEquals(" 分享成功啦", ShadowToast.getTextOfLatestToast());
        AppDriver.tap(web, R.id.web_btn_close);
        assertTrue(web.isFinishing());
    }
}

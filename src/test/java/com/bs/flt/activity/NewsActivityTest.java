/*
 * Covers the five-item news preview on the home screen and the paged NewsActivity list: paging
 * through the footer, pull-to-refresh, a failed load while offline, and opening an article in
 * WebActivity. The second test starts from a cached area code that has no news and expects the
 * empty state.
 */
package com.bs.flt.activity;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.AppDriver;
import com.bs.flt.R;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.CacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import backend.Backend;
import backend.Routes;

import static com.bs.flt.fragment.MainFragmentTest.locate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** H4: the home news preview and the paged news list, each item opening its page. */
@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so stop() can tear down the MainActivity built in the first test. It is still null
     * after the second test.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        Backend.start();
        AppDriver.newProcess();
        AppDriver.hostBleService();
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        Backend.stop();
    }

    private static int rows(ListView list) {
        // The list is wrapped in a HeaderViewListAdapter because of its footer, so only the inner
        // adapter's count gives the number of news rows.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private static void pull(ListView list) {
        // Down at y 0, then moved and lifted at y 600: a downward drag that starts the list's
        // refresh.
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 600, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 600, 0));
    }

    /** A finger down and up on the row shown at that child index. */
    public static void tap(ListView list, int child) {
        // One pixel below the row's top edge, so the touch falls inside that row.
        float y = list.getChildAt(child).getTop() + 1;
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
    }

    /** The article's address. */
    private static String assertOpens(Intent web, String title, String id) {
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(title, web.getStringExtra("title"));
        assertEquals(ApiConfig.NEW_PAGE_URL + "?news_id=" + id, web.getStringExtra("url"));
        return web.getStringExtra("url");
    }

    @Test
    public void previewAndListPageRefreshAndOpenTheArticle() throws Exception {
        JSONObject user = Routes.signedIn("13800000004");
        AppDriver.savedSession(user);
        MainActivity main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        ListView preview = (ListView) main.findViewById(R.id.main_news_listview);
        // The preview loads only once the city is located, which is why the test waits for its 5
        // rows after this call.
        locate(main, "福州市");
        assertTrue(AppDriver.until(() -> preview.getCount() == 5, 5000));
        preview.performItemClick(preview.getChildAt(0), 0, 0);
        // The preview shows the title shortened with "..." and opens news id 1.
        assertOpens(shadowOf(main).getNextStartedActivity(), "公交线路调整公告：多...", "1");
        main.findViewById(R.id.main_news).performClick();
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = (ListView) news.findViewById(R.id.news_listview);
        assertTrue(AppDriver.until(() -> rows(list) == 5, 5000));
        // The last position is the footer, whose view is the "查看更多" text.
        TextView more = (TextView) list.getAdapter().getView(list.getCount() - 1, null, list);
        assertEquals("查看更多", more.getText().toString());
        // Going offline returns the proxy port. Setting https.proxyPort back to it restores the
        // connection.
        String port = AppDriver.offline();
        more.performClick(); // fails offline: the next tap asks for the same page
        AppDriver.settle(1000);
        System.setProperty("https.proxyPort", port);
        more.performClick();
        // The second page adds 2 rows, 5 to 7. The footer then goes blank, and a further tap loads
        // nothing more.
        assertTrue(AppDriver.until(() -> rows(list) == 7, 5000));
        assertEquals("", more.getText().toString());
        more.performClick();
        AppDriver.settle(1000);
        assertEquals(7, rows(list));
        AppDriver.offline();
        pull(list);
        // A tap on a row while the refresh is still pending must not open an article; the next
        // started activity checked is the one from position 2.
        tap(list, 3); // a row tapped while the refresh is pending
        AppDriver.settle(1000);
        System.setProperty("https.proxyPort", port);
        pull(list);
        // A successful refresh reloads only the first page, 5 rows, and the footer text comes
        // back.
        assertTrue(AppDriver.until(() -> rows(list) == 5 && more.getText().length() > 0, 5000));
        list.performItemClick(null, 2, 2);
        String article = assertOpens(shadowOf(news).getNextStartedActivity(), "地铁二号线开通", "2");
        // Loads the article's URL through AppDriver and checks that the page body holds the
        // article's heading and text.
        assertTrue(AppDriver.loadPage(article).contains("<h3>地铁二号线开通</h3><p>全线设站二十二座</p>"));
    }

    @Test
    public void anAreaWithNoNewsShowsTheEmptyState() {
        // The activity reads the area from this cache key. This code has no news, so the list
        // stays empty and the no-data view shows, not the failure view.
        CacheManager.get(app).put("AREA", "01343930");
        NewsActivity news = Robolectric.setupActivity(NewsActivity.class);
        assertTrue(AppDriver.until(() -> news.findViewById(R.id.common_reload_nodata).isShown(), 5000));
        assertEquals(0, rows((ListView) news.findViewById(R.id.news_listview)));
        assertFalse(news.findViewById(R.id.common_reload_fail).isShown());
    }
}

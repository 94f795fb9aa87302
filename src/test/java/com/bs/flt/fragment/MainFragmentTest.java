/*
 * Runs MainActivity against a local Backend with a saved signed-in session and checks the home
 * tab: the city and weather header, the area code cached under AREA, the ad banner that turns by
 * itself, and the apps grid. locate simulates location by reaching the home tab's private AMap
 * listener through reflection and handing it a fix. City picks are replayed through
 * SelectCityActivity's result, or by calling onActivityResult directly. Results arrive
 * asynchronously, so checks poll with AppDriver.until, and settle lets timed work such as banner
 * turns run.
 */
package com.bs.flt.fragment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.bs.flt.AppDriver;
import com.bs.flt.R;
import com.bs.flt.activity.AppsActivity;
import com.bs.flt.activity.MainActivity;
import com.bs.flt.activity.SelectCityActivity;
import com.bs.flt.activity.open.PayActivity;
import com.bs.flt.bill.AppInfo;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.BankData;
import com.bs.flt.payment.CacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import backend.Backend;
import backend.Routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** H1 city and weather, H2 ad banner, H3 the home apps grid. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        Backend.start();
        AppDriver.newProcess();
        AppDriver.hostBleService();
        JSONObject user = Routes.signedIn("13800000002");
        // The session is saved before MainActivity is built, so the activity starts signed in.
        AppDriver.savedSession(user);
        main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    @After
    public void stop() {
        // The activity goes through pause, stop and destroy before the Backend it talks to stops.
        controller.pause().stop().destroy();
        Backend.stop();
    }

    /** The home tab as the pager holds it. */
    public static MainFragment home(MainActivity main) {
        // Searches the fragments held by the support fragment manager for the MainFragment, and
        // fails the test if none is there.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MainFragment) return (MainFragment) f;
        throw new AssertionError("no home tab");
    }

    /** The host's part: AMap hands a fix for this city to the listener the home tab registered. */
    public static void locate(MainActivity main, String city) throws Exception {
        // The listener is a private field of MainFragment, so it is read by reflection and called
        // directly with a fix whose only set detail is the city.
        Field field = MainFragment.class.getDeclaredField("locationListener");
        field.setAccessible(true);
        AMapLocation fix = new AMapLocation("lbs");
        fix.setCity(city);
        ((AMapLocationListener) field.get(home(main))).onLocationChanged(fix);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean shows(String city, String weather) {
        // Both texts must match at the same moment, the header city with its leading space.
        return text(R.id.common_head_btn_left).equals(" " + city) && text(R.id.weather_t_type).equals(weather);
    }

    @Test
    public void locationAndPickedCitySetCityAreaAndWeather() throws Exception {
        // Before any fix arrives, the header shows 福州 and its weather, loaded from the Backend.
        assertTrue(AppDriver.until(() -> shows("福州", "多云 | 3级"), 5000));
        locate(main, "厦门市");
        // The fix's "厦门市" is shown as 厦门, with the 市 suffix dropped, and the weather switches to
        // that city's.
        assertTrue(AppDriver.until(() -> shows("厦门", "小雨 | 4级"), 5000));
        assertEquals("20 / 27°", text(R.id.weather_t_wendu));
        // The AREA cache takes the code of the located city.
        assertEquals("01343930", CacheManager.get(app).getAsString("AREA"));
        main.findViewById(R.id.common_head_btn_left).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        SelectCityActivity cities = Robolectric.buildActivity(SelectCityActivity.class, pick).setup().get();
        ListView list = (ListView) cities.findViewById(R.id.select_city_list);
        // Row 8 of the city list is 福州, and its name comes back in the "city" extra of the result
        // intent.
        list.performItemClick(list.getChildAt(8), 8, 8);
        assertEquals("福州", shadowOf(cities).getResultIntent().getStringExtra("city"));
        // The result is delivered to MainActivity as Android would deliver it, and city, weather
        // and AREA switch back to 福州's.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
        assertTrue(AppDriver.until(() -> shows("福州", "多云 | 3级"), 5000));
        assertEquals("01283910", CacheManager.get(app).getAsString("AREA"));
    }

    @Test
    public void areaCodeFollowsTheCityNameAndAnUnknownCityKeepsTheLastOne() {
        MainFragment home = home(main);
        for (Map.Entry<String, String> city : BankData.CITY_NAMES.entrySet()) {
            // Every CITY_NAMES value with 市 appended must cache its own key as AREA, so the suffix
            // is stripped before the lookup.
            home.onActivityResult(20, Activity.RESULT_OK, new Intent().putExtra("city", city.getValue() + "市"));
            assertEquals(city.getValue(), city.getKey(), CacheManager.get(app).getAsString("AREA"));
        }
        String last = CacheManager.get(app).getAsString("AREA");
        // A city outside CITY_NAMES changes nothing: AREA keeps the last mapped code.
        home.onActivityResult(20, Activity.RESULT_OK, new Intent().putExtra("city", "北京"));
        assertEquals(last, CacheManager.get(app).getAsString("AREA"));
    }

    @Test
    public void bannerShowsTheAdsTurnsAndATapOpensTheAdPage() throws Exception {
        // The banner's ViewPager is the first child of main_ad.
        ViewPager pager = (ViewPager) ((ViewGroup) main.findViewById(R.id.main_ad)).getChildAt(0);
        assertTrue(AppDriver.until(() -> pager.getAdapter().getCount() == 3, 5000));
        // Five seconds of timed work turns the banner once, to item 1; the second five seconds
        // below turns it to item 2.
        AppDriver.settle(5000);
        assertEquals(1, pager.getCurrentItem());
        ((View) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).performClick();
        // The click on the current page view opens PayActivity with the ad's URL in its "URL"
        // extra.
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(ApiConfig.SPRING_PAGE_URL, page.getStringExtra("URL"));
        // The page at that URL is fetched from the Backend to confirm it is the ad page.
        assertTrue(AppDriver.loadPage(page.getStringExtra("URL")).contains("<h3>乘车优惠</h3>"));
        AppDriver.settle(5000);
        assertEquals(2, pager.getCurrentItem());
    }

    private void tap(GridView grid, int position) {
        // The position is passed as both the position and the id of the clicked item.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    @Test
    public void gridShowsMyAppsAndTheAllTileWithItsBadgeAndOpensThem() throws Exception {
        GridView grid = (GridView) main.findViewById(R.id.main_app);
        // Waits until the adapter holds four apps and all four tiles are laid out as children,
        // because the tiles are read by child index below.
        assertTrue(AppDriver.until(() -> grid.getCount() == 4 && grid.getChildCount() == 4, 5000));
        assertEquals("违章查询", ((TextView) grid.getChildAt(2).findViewById(R.id.main_app_item_text)).getText());
        // Tile 3 is the all-apps tile, and its badge is visible before the first visit.
        View badge = grid.getChildAt(3).findViewById(R.id.main_app_item_tag);
        assertEquals(View.VISIBLE, badge.getVisibility());
        tap(grid, 3);
        assertEquals(AppsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        AppDriver.settle(200);
        // After AppsActivity opens and a short settle, the badge becomes INVISIBLE and keeps its
        // space.
        assertEquals(View.INVISIBLE, badge.getVisibility());
        tap(grid, 0);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), page.getComponent().getClassName());
        // The first app opens PayActivity on a THIRD_AUTH_URL address, and the fetched page is
        // that app's own.
        assertTrue(page.getStringExtra("URL"), page.getStringExtra("URL").startsWith(ApiConfig.THIRD_AUTH_URL));
        assertTrue(AppDriver.loadPage(page.getStringExtra("URL")).contains("<h3>福建掌上客运</h3>"));
        tap(grid, 1);
        // Without an icon, the hotline tile falls back to the under-construction toast, with its
        // name in brackets.
        assertEquals("[公交查询]业务建设中...", ShadowToast.getTextOfLatestToast());
        // the app-name -> icon table is hidden (blank keys): the hotline tile is given its icon here
        ((AppInfo) grid.getAdapter().getItem(1)).setIcon(R.drawable.icon_app_phone);
        tap(grid, 1);
        // Once the tile carries icon_app_phone, the same tap opens the dialler instead.
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());
    }
}

/*
 * Tests the all-apps screen reached from the home grid. Each test starts from a fresh process
 * state, with a signed-in user saved before MainActivity is built. It waits for the four home
 * cells, taps the fourth, and builds AppsActivity from the intent that tap started. It then waits
 * for three of my apps and two groups. The tests drive edit mode through the header button, taps
 * in the group grids, taps on my apps and a drag, and read results back as space-joined names.
 */
package com.bs.flt.activity;

import android.app.Application;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.AppDriver;
import com.bs.flt.R;
import com.bs.flt.activity.open.PayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.Routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** H3: all apps by group and editing my apps. */
@RunWith(RobolectricTestRunner.class)
public class AppsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned when a test builds a second MainActivity, so stop always destroys the one
     * currently open.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private AppsActivity apps;
    private RecyclerView mine;
    private ListView groups;

    @Before
    public void start() throws Exception {
        Backend.start();
        AppDriver.newProcess();
        AppDriver.hostBleService();
        JSONObject user = Routes.signedIn("13800000003");
        // Saved before MainActivity is built, so it starts signed in.
        AppDriver.savedSession(user);
        main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        GridView grid = (GridView) main.findViewById(R.id.main_app);
        assertTrue(AppDriver.until(() -> grid.getChildCount() == 4, 5000));
        // The fourth cell, shown as 全部 in the names checked below, opens AppsActivity.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        // Robolectric only records the started intent, so the screen is built from it here.
        apps = Robolectric.buildActivity(AppsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        mine = (RecyclerView) apps.findViewById(R.id.apps_my);
        groups = (ListView) apps.findViewById(R.id.apps_list);
        // The wait ends once both my apps and the groups have been laid out.
        assertTrue(AppDriver.until(() -> mine.getChildCount() == 3 && groups.getChildCount() == 2, 5000));
    }

    @After
    public void stop() {
        // Runs the lifecycle in Android's order, and destroys the main screen before the back end
        // stops.
        controller.pause().stop().destroy();
        Backend.stop();
    }

    private static String names(RecyclerView view) {
        StringBuilder s = new StringBuilder();
        // Walks the adapter, so every item must have a bound view holder; an item outside the
        // layout would give null. Each name ends with a space, so the expected strings end with
        // one too.
        for (int i = 0; i < view.getAdapter().getItemCount(); i++)
            s.append(((TextView) view.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.apps_item_text)).getText()).append(' ');
        return s.toString();
    }

    private static String names(MainActivity main) {
        GridView grid = (GridView) main.findViewById(R.id.main_app);
        StringBuilder s = new StringBuilder();
        // Counts the laid-out grid children, not the adapter items.
        for (int i = 0; i < grid.getChildCount(); i++)
            s.append(((TextView) grid.getChildAt(i).findViewById(R.id.main_app_item_text)).getText()).append(' ');
        return s.toString();
    }

    /** A long press on my app at cell from, moved right to cell to, then released. */
    private void drag(int from, int to) {
        long t = SystemClock.uptimeMillis();
        // Treats a row as four cells of equal width. x is the centre of cell from in the first
        // row, and y is the middle of that row.
        float w = mine.getWidth() / 4f, x = (from + .5f) * w, y = mine.getChildAt(0).getHeight() / 2f;
        mine.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding still for one second lets the long press fire before any move.
        AppDriver.settle(1000);
        for (int i = 1; i <= 10; i++) {
            // Ten equal moves end 0.3 cell past the target's centre: with cells 100 px wide,
            // drag(0, 2) starts at x=50 and ends at 280, inside cell 2.
            mine.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + (to - from + .3f) * w * i / 10, y, 0));
            AppDriver.settle(100);
        }
        // The release carries the starting x; only the moves before it carry the drag.
        mine.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.settle(1000);
    }

    private void tapGroupApp(int group, int position) {
        GridView grid = (GridView) groups.getChildAt(group).findViewById(R.id.apps_item_grid);
        // position is passed as both the position and the id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        AppDriver.settle(200);
    }

    private void tapMine(int position) {
        mine.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppDriver.settle(200);
    }

    private void tapEdit(String title) {
        Button edit = (Button) apps.findViewById(R.id.common_head_btn_right);
        // The label shows the mode: 编辑 before editing and 完成 during it. A wrong mode fails here,
        // before the click.
        assertEquals(title, edit.getText().toString());
        edit.performClick();
        AppDriver.settle(200);
    }

    @Test
    public void editAddsRemovesAndReordersAndTheNextStartShowsTheSavedOrder() {
        assertEquals("生活", ((TextView) groups.getChildAt(1).findViewById(R.id.apps_item_title)).getText().toString());
        // Outside edit mode a group app opens its own screen; here the first app of the first
        // group opens PayActivity.
        tapGroupApp(0, 0);
        assertEquals(PayActivity.class.getName(), shadowOf(apps).getNextStartedActivity().getComponent().getClassName());
        tapEdit("编辑");
        // In edit mode, tapping a group app adds it to my apps instead.
        tapGroupApp(1, 0);
        drag(0, 2);
        assertEquals("公交查询 违章查询 福建掌上客运 汽车维修 ", names(mine));
        // In edit mode, tapping one of my apps removes it.
        tapMine(0);
        assertEquals("违章查询 福建掌上客运 汽车维修 ", names(mine));
        tapEdit("完成");
        // Finishing the edit pushes the new order to the home grid, which ends with the 全部 cell.
        assertTrue(AppDriver.until(() -> names(main).equals("违章查询 福建掌上客运 汽车维修 全部 "), 5000));
        assertEquals("编辑", ((Button) apps.findViewById(R.id.common_head_btn_right)).getText().toString());
        controller.pause().stop().destroy();
        // A fresh MainActivity shows the same order, so the order outlasts the screens that made
        // it.
        MainActivity next = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        assertTrue(AppDriver.until(() -> names(next).equals("违章查询 福建掌上客运 汽车维修 全部 "), 5000));
    }

    @Test
    public void editModeKeepsAtLeastOneAppAndAddsAnAppOnce() {
        tapEdit("编辑");
        // The test expects that tapping an app already among mine adds nothing, so two removals
        // from three leave one.
        tapGroupApp(0, 0);
        tapMine(0);
        tapMine(0);
        assertEquals("违章查询 ", names(mine));
        tapMine(0);
        // The last app cannot be removed: a toast says so and the list stays the same.
        assertEquals("请至少保留一款应用！", ShadowToast.getTextOfLatestToast());
        assertEquals("违章查询 ", names(mine));
    }
}

/*
 * Drives MainActivity's messages tab under Robolectric against the in-process Backend, for a user
 * whose session is saved before the activity starts. Each test seeds orders or pushes through
 * Routes and the broadcast helpers. It then calls open, which builds the activity, switches tabs
 * and polls the list adapter until the expected count appears. stop pauses the controller that
 * open sets, so every test must call open. Connectivity is cut with AppDriver.offline and restored
 * by writing the port it returned back into the https.proxyPort property, and logout is a NavEvent
 * posted on the default EventBus.
 */
package com.bs.flt.fragment;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.AppDriver;
import com.bs.flt.R;
import com.bs.flt.activity.BillInfoActivity;
import com.bs.flt.activity.MainActivity;
import com.bs.flt.activity.NewsActivityTest;
import com.bs.flt.base.view.ListTextView;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.payment.ApiConfig;
import com.igexin.sdk.PushManager;

import org.greenrobot.eventbus.EventBus;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** M1 the messages tab and M2 push, for a user the start logs in again (auto-login). */
@RunWith(RobolectricTestRunner.class)
public class MsgFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ListView list;
    /**
     * The signed-in user's number from Routes.signedIn; orders created for it are the ones the
     * list and the push test expect to see.
     */
    private String userNo;

    /**
     * Backend.start resets Routes and sets ApiConfig's keys and the proxy properties, so it runs
     * before Routes.signedIn records the user; savedSession then stores that user for the app to
     * pick up when the activity starts.
     */
    @Before
    public void start() throws Exception {
        Backend.start();
        AppDriver.newProcess();
        AppDriver.hostBleService();
        JSONObject user = Routes.signedIn("13800000001");
        userNo = user.getString("userNo");
        AppDriver.savedSession(user);
    }

    @After
    public void stop() {
        // Pause, stop and destroy run in lifecycle order, so the activity is torn down while the
        // backend is still up, and the backend goes last.
        controller.pause().stop().destroy();
        Backend.stop();
    }

    /** Starts the app's main screen, opens the messages tab and waits for its rows (+ the list's header and footer). */
    private void open(int rows) {
        // setup drives create, start, resume and visible; the second child of the main_tab radio
        // group is the messages tab.
        main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        ((RadioGroup) main.findViewById(R.id.main_tab)).getChildAt(1).performClick();
        list = (ListView) main.findViewById(R.id.msg_listview);
        // The wait allows 8 seconds; e.g. open(5) returns once the adapter holds 7 items and fails
        // the test otherwise.
        assertTrue(AppDriver.until(() -> list.getAdapter().getCount() == rows + 2, 8000));
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void messagesPageOnAndOpenTheirBill() throws Exception {
        // Six orders with types cycling 1,2,3,4,1,2 and amounts from 10.50 up to 15.50; only the
        // last one (type 2, 15.50) has no pay channel. With six orders, open(5) expects a first
        // page of five, newest first. Position 1 is that 15.50 type-2 order, shown as a refund
        // notice, and position 2 is the 14.50 type-1 order, shown as a payment notice.
        for (int i = 0; i < 6; i++) Routes.order(userNo, String.valueOf(i % 4 + 1), "公交集团", "1" + i + ".50", i < 5 ? "微信支付" : null);
        open(5);
        View newest = list.getAdapter().getView(1, null, list);
        assertEquals("退款成功通知:您已收到一笔来自公交集团的【15.50】元的退款订单", text(newest, R.id.msg_list_item_content));
        View paid = list.getAdapter().getView(2, null, list);
        assertEquals("消费通知提醒:您已成功支付【14.50】元的消费订单", text(paid, R.id.msg_list_item_content));
        // After the header and five rows, position 6 is the footer, which asks for the next page
        // when clicked.
        TextView more = (TextView) list.getAdapter().getView(6, null, list);
        // offline returns the port that the later setProperty writes back to reconnect.
        String port = AppDriver.offline();
        more.performClick(); // fails offline: the next tap asks for the same page
        // Lets the failed request end before connectivity returns, so the second tap makes a fresh
        // request.
        AppDriver.settle(1000);
        System.setProperty("https.proxyPort", port);
        more.performClick();
        // Eight items are all six orders plus the two extra items; once the last page is in, the
        // footer's text is emptied.
        assertTrue(AppDriver.until(() -> list.getAdapter().getCount() == 8, 5000));
        assertEquals("", more.getText().toString());
        // Clicking the 14.50 payment row starts BillInfoActivity; building it from that same
        // intent hands the bill page whatever the click put in it.
        list.performItemClick(paid, 2, 2);
        BillInfoActivity bill = Robolectric.buildActivity(BillInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The fee is filled in from the backend, so non-empty fee text marks the load as done
        // before the fields are compared with the WeChat-paid 14.50 type-1 order.
        assertTrue(AppDriver.until(() -> text(bill.getWindow().getDecorView(), R.id.bill_info_orderfee).length() > 0, 5000));
        assertEquals("消费订单", text(bill.getWindow().getDecorView(), R.id.bill_info_ordername));
        assertEquals("14.50元", text(bill.getWindow().getDecorView(), R.id.bill_info_orderfee));
        assertEquals("交易成功", text(bill.getWindow().getDecorView(), R.id.bill_info_orderstatus));
        assertEquals("微信支付", ((ListTextView) bill.findViewById(R.id.bill_info_channel)).getContent());
        // With the connection cut again, a drag from y 0 to 600 pulls the list down to refresh. No
        // assertion follows: the test passes as long as the tap during the pending refresh and the
        // following second throw nothing.
        AppDriver.offline();
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 600, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 600, 0));
        NewsActivityTest.tap(list, 3); // a row tapped while the refresh is pending
        AppDriver.settle(1000);
    }

    @Test
    public void retryAfterAnErrorReloadsAndLogoutResets() throws Exception {
        // One type-3 order of 50, paid by WeChat, gives a single row.
        Routes.order(userNo, "3", "公交集团", "50", "微信支付");
        open(1);
        String port = AppDriver.offline();
        // offline, the user pulls the list down
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 600, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 600, 0));
        // msg_loadview is the fragment's load-state view; the wait below expects its
        // common_reload_fail retry control to appear once the offline refresh fails.
        View load = main.findViewById(R.id.msg_loadview), retry = load.findViewById(R.id.common_reload_fail);
        assertTrue(AppDriver.until(retry::isShown, 8000));
        System.setProperty("https.proxyPort", port);
        retry.performClick();
        // Success means one row plus two extra items, with the reload layout hidden again.
        assertTrue(AppDriver.until(() -> list.getAdapter().getCount() == 3 && !load.findViewById(R.id.common_reload_ll).isShown(), 5000));
        // The assertion comes right after the post with no wait, so the fragment must already show
        // its no-data view when post returns.
        EventBus.getDefault().post(new NavEvent(NavEvent.NavAction.LOGOUT));
        assertTrue(load.findViewById(R.id.common_reload_nodata).isShown());
    }

    /**
     * Setting the package limits delivery to this app; the short settle gives the receiver time to
     * act.
     */
    private void push(Intent push) {
        app.sendBroadcast(push.setAction(PushManager.ACTION_PUSH).setPackage(app.getPackageName()));
        AppDriver.settle(300);
    }

    /**
     * Builds the 10001 form of the push, which carries the payload as bytes plus task and message
     * ids; the test below builds the client-id form, 10002.
     */
    private void push(String payload) {
        push(new Intent().putExtra("action", 10001).putExtra("payload", payload.getBytes())
                .putExtra("taskid", "t1").putExtra("messageid", "m1"));
    }

    @Test
    public void pushKeepsTheClientIdAndOpensThePushedBillOnlyWhileLoggedIn() {
        // The client id arrives before open, so it is already stored when the auto-login runs.
        push(new Intent().putExtra("action", 10002).putExtra("clientid", "cid-1"));
        open(0);
        // A non-null ApiConfig.sessionUserNo marks the auto-login as finished.
        assertTrue(AppDriver.until(() -> ApiConfig.sessionUserNo != null, 5000));
        // A type-1 order of 2 with no pay channel; Routes.order returns its number, which the
        // opened bill must carry.
        String no = Routes.order(userNo, "1", "公交集团", "2", null);
        // the client id went to the server at login: the server's push for the new order is addressed to it
        assertEquals("cid-1", Routes.pushes.get(0)[0]);
        // Delivers the server's payload as a push broadcast; each Routes.pushes entry holds the
        // client id first, then the payload.
        push(Routes.pushes.get(0)[1]);
        Intent bill = shadowOf(main).getNextStartedActivity();
        assertEquals(BillInfoActivity.class.getName(), bill.getComponent().getClassName());
        assertEquals(no, bill.getStringExtra("platformNo"));
        assertEquals("1", bill.getStringExtra("ordType"));
        // The push also reloads the list, which now has one row plus the two extra items.
        assertTrue(AppDriver.until(() -> list.getAdapter().getCount() == 3, 5000));
        // After logout, the same payload is delivered again and must start no activity.
        EventBus.getDefault().post(new NavEvent(NavEvent.NavAction.LOGOUT));
        push(Routes.pushes.get(0)[1]);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}

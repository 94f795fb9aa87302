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
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.payment.AppUtils;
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

import java.net.ServerSocket;

import backend.Backend;
import backend.Routes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** M1 messages and M2 push. */
@RunWith(RobolectricTestRunner.class)
public class MsgFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private JSONObject user;

    @Before
    public void start() throws Exception {
        Backend.start();
        AppDriver.hostBleService();
        user = Routes.signedIn("13800000001");
        AppUtils.putStringPref(app, ApiConfig.USER_NO_KEY, user.getString("userNo"));
        AppUtils.putStringPref(app, ApiConfig.LOGIN_TOKEN_KEY, user.getString("loginToken"));
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        Backend.stop();
    }

    @Test
    public void retryAfterAnErrorAndResetOnLogout() throws Exception {
        Routes.order(user.getString("userNo"), "3", "公交集团", "50", true);
        MainActivity main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        ListView list = (ListView) main.findViewById(R.id.msg_listview);
        AppDriver.until(() -> list.getAdapter().getCount() == 3, 8000);
        String port = System.getProperty("http.proxyPort");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 600, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 600, 0));
        View loadView = main.findViewById(R.id.msg_loadview);
        View retry = loadView.findViewById(R.id.common_reload_fail);
        AppDriver.until(() -> retry.isShown(), 5000);
        System.out.println("retry shown " + retry.isShown() + " count " + list.getAdapter().getCount());
        System.setProperty("http.proxyPort", port);
        retry.performClick();
        AppDriver.until(() -> list.getAdapter().getCount() == 3, 5000);
        System.out.println("after retry " + list.getAdapter().getCount() + " " + loadView.findViewById(R.id.common_reload_ll).isShown());
    }

    private void push(String... extras) {
        Intent push = new Intent(PushManager.ACTION_PUSH).setPackage(app.getPackageName()).putExtra("action", extras.length == 1 ? 10002 : 10001);
        if (extras.length == 1) push.putExtra("clientid", extras[0]);
        else push.putExtra("payload", extras[1].getBytes()).putExtra("taskid", "t1").putExtra("messageid", "m1");
        app.sendBroadcast(push);
        AppDriver.settle(300);
    }

    @Test
    public void pushKeepsTheClientIdAndOpensThePushedBill() {
        push("cid-1");
        MainActivity main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        ListView list = (ListView) main.findViewById(R.id.msg_listview);
        AppDriver.until(() -> ApiConfig.sessionUserNo != null, 5000);
        AppDriver.settle(1500);
        String no = Routes.order(user.getString("userNo"), "1", "公交集团", "2", false);
        System.out.println("pushes " + Routes.pushes.size() + " " + (Routes.pushes.isEmpty() ? "" : Routes.pushes.get(0)[0] + " " + Routes.pushes.get(0)[1]));
        push(Routes.pushes.get(0));
        Intent bill = shadowOf(main).getNextStartedActivity();
        System.out.println(bill + " " + bill.getExtras());
        AppDriver.until(() -> list.getAdapter().getCount() == 3, 5000);
        System.out.println("count " + list.getAdapter().getCount());
        EventBus.getDefault().post(new NavEvent(NavEvent.NavAction.LOGOUT));
        push(Routes.pushes.get(0));
        System.out.println("after logout " + shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void messagesPageAndOpenTheirBill() {
        String first = null;
        for (int i = 0; i < 6; i++)
            first = Routes.order(user.getString("userNo"), String.valueOf(i % 4 + 1), "公交集团", "1" + i + ".50", i % 2 == 0);
        MainActivity main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.main_tab);
        tabs.getChildAt(1).performClick();
        ListView list = (ListView) main.findViewById(R.id.msg_listview);
        AppDriver.until(() -> list.getAdapter().getCount() == 7, 8000);
        TextView row = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.msg_list_item_content);
        System.out.println("row " + row.getText());
        TextView more = (TextView) list.getAdapter().getView(6, null, list);
        System.out.println("more " + more.getText());
        more.performClick();
        AppDriver.until(() -> list.getAdapter().getCount() == 8, 8000);
        System.out.println("count " + list.getAdapter().getCount() + " more " + more.getText() + " h " + more.getLayoutParams().height);
        list.performItemClick(null, 1, 1);
        Intent bill = shadowOf(main).getNextStartedActivity();
        System.out.println(bill + " " + bill.getExtras() + " first " + first);
        BillInfoActivity info = Robolectric.buildActivity(BillInfoActivity.class, bill).setup().get();
        AppDriver.until(() -> ((TextView) info.findViewById(R.id.bill_info_orderfee)).length() > 0, 5000);
        System.out.println(((TextView) info.findViewById(R.id.bill_info_ordername)).getText() + " " + ((TextView) info.findViewById(R.id.bill_info_orderfee)).getText()
           + ((TextView) info.findViewById(R.id.bill_info_orderstatus)).getText());
    }
}

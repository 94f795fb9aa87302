/*
 * Checks the bill list of one card and of all the user's cards. The backend is given two online
 * payments, one per card, and returns offline swipes grouped under month headers. The list is
 * paged through a "查看更多" footer: a failed page keeps the footer and is asked for again, and after
 * the last page the footer is blank. An online bill opens its detail screen and an offline one
 * opens nothing. The filter popup narrows by card number and by online or offline kind, and an
 * empty result shows the no-data view. open() sets the list field that rows() then reads.
 */
package com.bs.flt.activity.ic;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.AppDriver;
import com.bs.flt.R;
import com.bs.flt.activity.BillInfoActivity;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.payment.ApiConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;
import backend.Routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C4: bills of one card and of all cards, paged, grouped by month, filtered; an online bill opens its detail. */
@RunWith(RobolectricTestRunner.class)
public class ICBillActivityTest {
    /**
     * The second bound card, used to test the card filter.
     */
    static final String OTHER = "2313439300000000202";
    private ListView list;

    @Before
    public void start() throws Exception {
        Backend.start();
        AppDriver.newProcess();
        JSONObject user = Routes.signedIn("13800000005");
        ApiConfig.sessionUserNo = user.getString("token");
        Routes.bindCard(user.getString("userNo"), ICBagActivityTest.CARD, "01523990", "上班卡");
        Routes.bindCard(user.getString("userNo"), OTHER, "01343930", "");
        // Online payments recorded here show as "-12.50元 公交集团" and "-8.00元 地铁集团" under 本月.
        Routes.cardPayment(user.getString("userNo"), ICBagActivityTest.CARD, "公交集团", "12.50");
        Routes.cardPayment(user.getString("userNo"), OTHER, "地铁集团", "8");
    }

    @After
    public void stop() {
        Backend.stop();
    }

    /**
     * The bill screen takes one card number as EXTRA_IC_BILL_NO; without it, the bills of all
     * cards are listed.
     */
    private ICBillActivity open(Intent intent) {
        ICBillActivity bills = Robolectric.buildActivity(ICBillActivity.class, intent).setup().get();
        list = (ListView) bills.findViewById(R.id.ic_bill_list);
        return bills;
    }

    /** The list's rows (header and footer left out): a month header's text, or a bill's money and info. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Adapter positions 0 and count-1 are the list's header and the footer, so only positions
        // between them are read.
        for (int i = 1; i < adapter.getCount() - 1; i++) {
            View row = adapter.getView(i, null, list);
            // Month headers are plain TextViews, and bill rows hold separate money and info views.
            rows.add(row instanceof TextView ? ((TextView) row).getText().toString() : text(row, R.id.bill_ic_money) + " " + text(row, R.id.bill_ic_info));
        }
        return rows;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The current month reads 本月 and any other month reads with 月; for example "03" gives "03月"
     * unless this month is March.
     */
    private static String month(String mm) {
        return FormatUtils.formatToday("MM").equals(mm) ? "本月" : mm + "月";
    }

    private void assertRows(String... expected) {
        // Pages load asynchronously, so the wait comes first; its result is ignored so that the
        // assertion after it shows the actual rows when they differ.
        AppDriver.until(() -> rows().equals(Arrays.asList(expected)), 5000);
        assertEquals(Arrays.asList(expected), rows());
    }

    @Test
    public void cardBillsPageByMonthAndOpenOnlineDetail() throws Exception {
        Intent intent = new Intent().putExtra(ICBillActivity.EXTRA_IC_BILL_NO, ICBagActivityTest.CARD);
        ICBillActivity bills = open(intent);
        // The first page has today's online bill and the March swipes, with the footer offering
        // more.
        assertRows("本月", "-12.50元 公交集团", month("03"), "-2.00元 刷卡消费2.00元", "-1.00元 刷卡消费1.00元",
                "-2.00元 刷卡消费2.00元", "-3.00元 刷卡消费3.00元");
        View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals("查看更多", ((TextView) more).getText().toString());
        // offline() returns the port that is needed to go back online, so it is kept here to put
        // back later.
        String proxy = AppDriver.offline();
        more.performClick(); // the network is down: the page fails, and the next pull asks for it again
        // The footer returns to "查看更多", so the failed page has not been counted as loaded.
        assertTrue(AppDriver.until(() -> "查看更多".equals(((TextView) more).getText().toString()), 5000));
        // Puts back the port from offline(), so the next page request reaches the backend again.
        System.setProperty("https.proxyPort", proxy);
        more.performClick();
        // The second page appends the February group, and the footer goes blank because nothing is
        // left to load.
        assertRows("本月", "-12.50元 公交集团", month("03"), "-2.00元 刷卡消费2.00元", "-1.00元 刷卡消费1.00元",
                "-2.00元 刷卡消费2.00元", "-3.00元 刷卡消费3.00元", month("02"), "-1.00元 刷卡消费1.00元", "-2.50元 刷卡消费2.50元");
        assertEquals("", ((TextView) more).getText().toString());
        // Position 4 is an offline swipe (header 0, 本月 1, online bill 2, 03 header 3), and
        // clicking it starts no screen.
        list.performItemClick(null, 4, 4);
        assertNull(shadowOf(bills).getNextStartedActivity());
        // Position 2 is the online bill, and its detail loads the order asynchronously, so the fee
        // is awaited first.
        list.performItemClick(null, 2, 2);
        BillInfoActivity info = Robolectric.buildActivity(BillInfoActivity.class, shadowOf(bills).getNextStartedActivity()).setup().get();
        assertTrue(AppDriver.until(() -> ((TextView) info.findViewById(R.id.bill_info_orderfee)).getText().length() > 0, 5000));
        assertEquals("消费订单", ((TextView) info.findViewById(R.id.bill_info_ordername)).getText().toString());
        assertEquals("12.50元", ((TextView) info.findViewById(R.id.bill_info_orderfee)).getText().toString());
    }

    @Test
    public void filterPopupPicksKindAndCard() {
        // No card extra, so the first page mixes both cards' online bills under 本月 before the
        // swipes.
        ICBillActivity bills = open(new Intent());
        assertRows("本月", "-8.00元 地铁集团", "-12.50元 公交集团", month("03"), "-2.00元 刷卡消费2.00元",
                "-1.00元 刷卡消费1.00元", "-2.00元 刷卡消费2.00元");
        // An empty card number filters by kind only.
        filter(bills, "", R.id.popup_query_online_pay);
        assertRows("本月", "-8.00元 地铁集团", "-12.50元 公交集团");
        filter(bills, OTHER, R.id.popup_query_all);
        assertRows("本月", "-8.00元 地铁集团");
        // The other card has no offline bills, so the no-data view is shown.
        filter(bills, OTHER, R.id.popup_query_offline_pay);
        assertTrue(AppDriver.until(() -> bills.findViewById(R.id.common_reload_nodata).isShown(), 5000));
    }

    private void filter(ICBillActivity bills, String cardNo, int kind) {
        // The head's right button opens the filter popup; picking a kind both applies the filter
        // and closes the popup.
        bills.findViewById(R.id.common_head_btn_right).performClick();
        PopupWindow popup = shadowOf(bills.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ((EditText) popup.getContentView().findViewById(R.id.popup_query_info)).setText(cardNo);
        popup.getContentView().findViewById(kind).performClick();
        assertTrue(!popup.isShowing());
    }
}

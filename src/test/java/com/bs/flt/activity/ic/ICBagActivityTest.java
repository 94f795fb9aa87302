/*
 * Checks the card bag of a signed-in user who has two bound cards, one with a nickname and one
 * without. The first test reads each row, opens its panel and follows its recharge, balance and
 * record buttons to the screens they start, then uses edit mode to unbind a card after a
 * confirmation. The second test reuses one row view for a different card, as a scrolling list
 * does, and checks that the open panel and edit mode follow the card and the screen, not the view.
 */
package com.bs.flt.activity.ic;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.AppDriver;
import com.bs.flt.R;
import com.bs.flt.bill.CardItem;
import com.bs.flt.payment.ApiConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import backend.Routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C1: the card bag of a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class ICBagActivityTest {
    /**
     * The card number shared by the other card tests in this package; it is shown grouped in fours
     * as "2315 2399 0000 0000 101".
     */
    static final String CARD = "2315239900000000101";

    @Before
    public void start() throws Exception {
        Backend.start();
        AppDriver.newProcess();
        JSONObject user = Routes.signedIn("13800000002");
        ApiConfig.sessionUserNo = user.getString("token");
        Routes.bindCard(user.getString("userNo"), CARD, "01523990", "上班卡");
        // No nickname is given, so the bag shows this card as 匿名客户.
        Routes.bindCard(user.getString("userNo"), "2313439300000000202", "01343930", null);
    }

    @After
    public void stop() {
        Backend.stop();
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void cardsOpenTheirScreensAndUnbindAfterConfirming() {
        ICBagActivity bag = Robolectric.setupActivity(ICBagActivity.class);
        ListView list = (ListView) bag.findViewById(R.id.icbag_listview);
        // Three children: the two cards and the row that adds a card.
        assertTrue(AppDriver.until(() -> list.getChildCount() == 3, 5000));
        View row = list.getChildAt(0);
        assertEquals("福路通·九龙卡", text(row, R.id.cardbag_item_name));
        assertEquals("昵称：上班卡", text(row, R.id.cardbag_item_holder));
        assertEquals("卡号：2315 2399 0000 0000 101", text(row, R.id.cardbag_item_cardno));
        assertEquals("昵称：匿名客户", text(list.getChildAt(1), R.id.cardbag_item_holder));

        // Tapping the info part opens the panel that holds the recharge, balance and record
        // buttons.
        row.findViewById(R.id.cardbag_item_info).performClick();
        assertTrue(row.findViewById(R.id.cardbag_item_extend).isShown());
        row.findViewById(R.id.cardbag_item_recharge).performClick();
        Intent recharge = shadowOf(bag).getNextStartedActivity();
        assertEquals(ICRechargeActivity.class.getName(), recharge.getComponent().getClassName());
        // The recharge screen gets the whole card as a serializable "CARDITEM" extra, whereas the
        // bills screen gets only its number.
        assertEquals(CARD, ((CardItem) recharge.getSerializableExtra("CARDITEM")).getCardNo());
        row.findViewById(R.id.cardbag_item_balance).performClick();
        assertEquals(ICNFCActivity.class.getName(), shadowOf(bag).getNextStartedActivity().getComponent().getClassName());
        row.findViewById(R.id.cardbag_item_record).performClick();
        Intent bills = shadowOf(bag).getNextStartedActivity();
        assertEquals(ICBillActivity.class.getName(), bills.getComponent().getClassName());
        assertEquals(CARD, bills.getStringExtra(ICBillActivity.EXTRA_IC_BILL_NO));

        // The head's right button turns edit mode on and reads 完成 while it lasts; in edit mode the
        // panel hides and the manage button shows.
        bag.findViewById(R.id.common_head_btn_right).performClick();
        assertEquals("完成", ((TextView) bag.findViewById(R.id.common_head_btn_right)).getText().toString());
        assertTrue(!row.findViewById(R.id.cardbag_item_extend).isShown() && row.findViewById(R.id.cardbag_item_manage).isShown());
        row.findViewById(R.id.cardbag_item_manage).performClick();
        // Manage slides the info part left, leaving the delete button exposed.
        assertTrue(row.findViewById(R.id.cardbag_item_info).getTranslationX() < 0);
        row.findViewById(R.id.cardbag_item_del).performClick();
        // The confirmation names the card, and unbinding starts only after 确定; then the list drops
        // to two children and the unnamed card moves up to the first row.
        assertEquals("你确认解绑该卡！\n 2315239900000000101", AppDriver.alert());
        AppDriver.click("确定");
        assertTrue(AppDriver.until(() -> list.getChildCount() == 2, 5000));
        assertEquals("昵称：匿名客户", text(list.getChildAt(0), R.id.cardbag_item_holder));
    }

    @Test
    public void aRecycledRowOpensWhereTappedAndFollowsEditMode() {
        ICBagActivity bag = Robolectric.setupActivity(ICBagActivity.class);
        ListView list = (ListView) bag.findViewById(R.id.icbag_listview);
        assertTrue(AppDriver.until(() -> list.getChildCount() == 3, 5000));
        ListAdapter cards = list.getAdapter();
        // Row 1 gets a fresh view and its panel is opened.
        View view = cards.getView(1, null, list);
        view.findViewById(R.id.cardbag_item_info).performClick();
        view = cards.getView(0, view, list); // a scroll hands the open row's view to another card
        // Handed to row 0, the same view comes back closed, because that card was never opened.
        assertEquals(View.GONE, view.findViewById(R.id.cardbag_item_extend).getVisibility());
        view.findViewById(R.id.cardbag_item_info).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.cardbag_item_extend).getVisibility());
        bag.findViewById(R.id.common_head_btn_right).performClick();
        // Edit mode applies to views built after it was switched on, not only to those already on
        // screen.
        assertEquals(View.VISIBLE, cards.getView(1, null, list).findViewById(R.id.cardbag_item_manage).getVisibility());
    }
}

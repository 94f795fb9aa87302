/*
 * Drives the card-binding screen under Robolectric against a local backend, with the NFC card
 * shadow feeding replies to a tapped card. One test opens the screen from the card bag, reads a
 * tapped card into the form and binds it, then sees it at the top of the bag. The other types the
 * form in and walks each check in turn, ending with a card the server already holds for another
 * user. Every test starts the backend, then resets the app process, then signs a user in, so the
 * session token exists before any screen opens.
 */
package com.bs.flt.activity.ic;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.AppDriver;
import com.bs.flt.R;
import com.bs.flt.payment.ApiConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.Routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C2: bind a card, read from a tapped card or typed in, with the screen's checks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.Card.class)
public class ICAddActivityTest {
    @Before
    public void start() throws Exception {
        // The backend must be up before the sign-in call below, which asks it for the token.
        Backend.start();
        AppDriver.newProcess();
        AppDriver.nfc(true);
        // The screens read this static token for their requests, so it is set before any activity
        // is built.
        ApiConfig.sessionUserNo = Routes.signedIn("13800000003").getString("token");
    }

    @After
    public void stop() {
        Backend.stop();
    }

    /**
     * Picks the spinner entry equal to issuer; if none is equal, the selection stays as before, so
     * the "请选择发卡方" entry can be chosen by name.
     */
    private void fill(ICAddActivity add, String cardNo, String issuer, String remark) {
        ((EditText) add.findViewById(R.id.icadd_no)).setText(cardNo);
        Spinner issuers = (Spinner) add.findViewById(R.id.icadd_issuerID);
        for (int i = 0; i < issuers.getCount(); i++) if (issuers.getItemAtPosition(i).equals(issuer)) issuers.setSelection(i);
        ((EditText) add.findViewById(R.id.icadd_remark)).setText(remark);
    }

    private String bind(ICAddActivity add) {
        // The check messages come back as a tip right after the tap; server replies may arrive
        // later and need AppDriver.until.
        AppDriver.tap(add, R.id.icadd_btn_add);
        return AppDriver.tip();
    }

    @Test
    public void tappedCardIsBoundAndShownInTheBag() throws Exception {
        ICBagActivity bag = Robolectric.setupActivity(ICBagActivity.class);
        ListView list = (ListView) bag.findViewById(R.id.icbag_listview);
        // With no card bound, the bag holds only the row that opens the add screen, so its last
        // child is that row; after binding, the count 2 is the new card plus that row.
        AppDriver.settle(1500);
        list.getChildAt(list.getChildCount() - 1).performClick();
        ActivityController<ICAddActivity> add = Robolectric.buildActivity(ICAddActivity.class,
                shadowOf(bag).getNextStartedActivity()).setup();
        // The replies are a success status for the select and then the public info file, which
        // yields the 19-digit number and the issuer shown as 漳州.
        AppDriver.tapCard(add, "9000", ICNFCActivityTest.INFO + "9000");
        assertEquals(ICBagActivityTest.CARD, ((EditText) add.get().findViewById(R.id.icadd_no)).getText().toString());
        assertEquals("漳州", ((Spinner) add.get().findViewById(R.id.icadd_issuerID)).getSelectedItem());
        ((EditText) add.get().findViewById(R.id.icadd_remark)).setText("公交卡");
        add.get().findViewById(R.id.icadd_btn_add).performClick();
        // Binding finishes the screen and refreshes the bag, so both are awaited together for up
        // to 5000 ms.
        assertTrue(AppDriver.until(() -> add.get().isFinishing() && list.getChildCount() == 2, 5000));
        assertEquals("[2315239900000000101]卡绑定成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("昵称：公交卡", ((TextView) list.getChildAt(0).findViewById(R.id.cardbag_item_holder)).getText().toString());
    }

    @Test
    public void typedCardIsCheckedBeforeBinding() throws Exception {
        ICAddActivity add = Robolectric.setupActivity(ICAddActivity.class);
        AppDriver.settle(500);
        String card = ICBagActivityTest.CARD;
        fill(add, "231523990000", "漳州", "卡");
        // A 12-digit number fails the length check before the issuer is looked at.
        assertEquals("请输入19位卡号！", bind(add));
        fill(add, card, "请选择发卡方", "卡");
        assertEquals("请选择发卡方！", bind(add));
        fill(add, card, "平潭", "卡");
        // 平潭 can be picked but is refused as not yet connected.
        assertEquals("该地区通卡公司尚未接入！", bind(add));
        fill(add, card, "漳州", "");
        assertEquals("请输入卡昵称！", bind(add));
        fill(add, card, "漳州", "上班下班常用的公交卡");
        // A 10-character nickname is over the 8-character limit.
        assertEquals("卡昵称最长为8个字符！", bind(add));
        // Another user binds the same card first, so the server refuses this binding with its own
        // code.
        JSONObject other = Routes.signedIn("13800000004");
        Routes.bindCard(other.getString("userNo"), card, "01523990", "他的卡");
        fill(add, card, "漳州", "我的卡");
        bind(add);
        assertTrue(AppDriver.until(() -> AppDriver.tip().equals("[B32003]该卡已被绑定"), 5000));
        // A server refusal leaves the screen open for another try.
        assertTrue(!add.isFinishing());
    }
}

/*
 * Checks the recharge screen from card selection to the pay page. A card comes from the bound-card
 * popup, from typing checked against the chosen issuer, or from an NFC tap. The holder then loads,
 * along with the amounts that card may take. Submitting after the notice starts PayActivity for a
 * result, and its URL page shows the chosen amount. open() waits for the screen's first load and
 * stores the activity in the recharge field that the other helpers use.
 */
package com.bs.flt.activity.ic;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.AppDriver;
import com.bs.flt.R;
import com.bs.flt.activity.open.PayActivity;
import com.bs.flt.base.view.ListTextView;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.payment.ApiConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import backend.Backend;
import backend.Routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P1: recharge, from the card to the pay page with the order. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.Card.class)
public class ICRechargeActivityTest {
    /**
     * FULL_CARD is offered only 50 and 100, whereas CARD gets four amounts.
     */
    private static final String CARD = "3104128391000000016", FULL_CARD = "3104128391000000024";
    private JSONObject user;
    private ICRechargeActivity recharge;

    @Before
    public void start() throws Exception {
        Backend.start();
        AppDriver.newProcess();
        user = Routes.signedIn("13800000005");
        ApiConfig.sessionUserNo = user.getString("token");
        ApiConfig.sessionOrgUserNo = user.getString("userNo");
    }

    @After
    public void stop() {
        // These static session fields would otherwise carry over into later tests.
        ApiConfig.sessionUserNo = ApiConfig.sessionOrgUserNo = null;
        Backend.stop();
    }

    /** Picks the row showing that text in the popup list in front. */
    private static void pick(String text) {
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.popup_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((String) list.getAdapter().getItem(i)).contains(text)) list.performItemClick(null, i, i);
    }

    private ActivityController<ICRechargeActivity> open() {
        ActivityController<ICRechargeActivity> screen = Robolectric.buildActivity(ICRechargeActivity.class).setup();
        recharge = screen.get();
        // The reload layout hides once the first load is done, and the helpers expect that state.
        assertTrue(AppDriver.until(() -> !recharge.findViewById(R.id.common_reload_ll).isShown(), 5000));
        return screen;
    }

    /**
     * Choosing an issuer also triggers the check of a typed card number.
     */
    private void issuer(String city) {
        recharge.findViewById(R.id.recharge_btn_issuer).performClick();
        pick(city);
    }

    /** The amounts offered, once the card's holder is shown. */
    private String amounts(String holder) {
        assertTrue(AppDriver.until(() -> holder.equals(((ListTextView) recharge.findViewById(R.id.ic_recharge_holder)).getContent()), 5000));
        GridView grid = (GridView) recharge.findViewById(R.id.ic_recharge_money);
        StringBuilder fees = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) fees.append(grid.getAdapter().getItem(i)).append(' ');
        return fees.toString().trim();
    }

    private String issuerShown() {
        return ((TextView) recharge.findViewById(R.id.recharge_t_issuer)).getText().toString();
    }

    @Test
    public void boundCardAndAnAmountMakeTheOrderThePayPageShows() throws Exception {
        Routes.bindCard(user.getString("userNo"), CARD, "01283910", "上班卡");
        open();
        recharge.findViewById(R.id.recharge_btn_cardno).performClick();
        // Bound cards are listed as "[nickname] number", and picking one also sets its issuer.
        pick("[上班卡] " + CARD);
        assertEquals("福州", issuerShown());
        assertEquals("50 100 200 500", amounts("张三"));
        ((GridView) recharge.findViewById(R.id.ic_recharge_money)).performItemClick(null, 1, 1);
        recharge.findViewById(R.id.ic_recharge_submit).performClick();
        AppDriver.click("我已了解");
        assertTrue(AppDriver.until(() -> shadowOf(recharge).peekNextStartedActivityForResult() != null, 5000));
        ShadowActivity.IntentForResult pay = shadowOf(recharge).getNextStartedActivityForResult();
        // The pay page is started with the RECHARGE ordinal as its request code.
        assertEquals(PayActivity.class.getName() + " " + NavEvent.NavAction.RECHARGE.ordinal(),
                pay.intent.getComponent().getClassName() + " " + pay.requestCode);
        assertTrue(AppDriver.loadPage(pay.intent.getStringExtra("URL")).contains("充值 100 元"));
    }

    @Test
    public void typedCardChecksAndTheAmountsItsLimitAllows() {
        open();
        EditText cardNo = (EditText) recharge.findViewById(R.id.recharge_et_cardno);
        cardNo.setText("310412839100");
        issuer("福州");
        // A 12-digit number fails at once, before any server call.
        assertEquals("请输入19位卡号！", AppDriver.tip());
        cardNo.setText(FULL_CARD);
        issuer("平潭");
        assertEquals("该地区通卡公司尚未接入！", AppDriver.tip());
        issuer("厦门");
        // The server rejects the number for 厦门, and the issuer text is cleared.
        assertTrue(AppDriver.until(() -> "[2001]该地市不存在此卡号，请重新输入！".equals(AppDriver.tip()), 5000));
        assertEquals("", issuerShown());
        issuer("福州");
        // Under 福州 the number checks out, and its amounts stop at 100.
        assertEquals("50 100", amounts("李四"));
        recharge.findViewById(R.id.common_head_btn_right).performClick();
        // The menu's 网点查询 opens the web page at SHARE_URL, titled 营业网点.
        AppDriver.click("网点查询");
        Intent outlets = shadowOf(recharge).getNextStartedActivity();
        assertEquals("营业网点 " + ApiConfig.SHARE_URL, outlets.getStringExtra("TITLE") + " " + outlets.getStringExtra("URL"));
    }

    @Test
    public void tappedCardIsReadForItsHolderAndAmounts() throws Exception {
        AppDriver.nfc(true);
        ActivityController<ICRechargeActivity> screen = open();
        // The info file carries issuer 01283910 and CARD, so the number field and the 福州 issuer
        // are filled from the tap.
        AppDriver.tapCard(screen, "9000", "01283910" + "0000000000000" + CARD + "00000000000000000000" + "9000");
        assertEquals(CARD, ((EditText) recharge.findViewById(R.id.recharge_et_cardno)).getText().toString());
        assertEquals("福州", issuerShown());
        assertEquals("50 100 200 500", amounts("张三"));
    }
}

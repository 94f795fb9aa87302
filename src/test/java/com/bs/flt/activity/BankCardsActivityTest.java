/*
 * Exercises the bank-card list and the add-card flow against a local backend, with the signed-in
 * user's token in the static session field and a fixed screen size. cards waits until the list
 * holds the expected cards plus one extra last row, which opens the add screen. pick plays the
 * bank-list screen that the add screen starts for a result: it filters the list, taps a row and
 * hands the result back. One test binds five cards and unbinds one, one adds a card at a chosen
 * deposit bank after the SMS code, and the last walks the add screen's checks with a bank that
 * needs no deposit bank.
 */
package com.bs.flt.activity;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.AppDriver;
import com.bs.flt.R;
import com.bs.flt.base.view.InputView;
import com.bs.flt.payment.ApiConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import backend.Backend;
import backend.Routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B1, B2: a logged-in user's bank cards, unbound and added. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class BankCardsActivityTest {
    private static final String PHONE = "13800000009";
    private String userNo;

    @Before
    public void start() throws Exception {
        Backend.start();
        AppDriver.newProcess();
        JSONObject user = Routes.signedIn(PHONE);
        userNo = user.getString("userNo");
        ApiConfig.sessionUserNo = user.getString("token");
    }

    @After
    public void stop() {
        // Cleared because the field is static and would otherwise carry over into the next test.
        ApiConfig.sessionUserNo = null;
        Backend.stop();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * count + 1 because the list always ends with the add row; with five cards that row is child
     * 5.
     */
    private static ListView cards(BankCardsActivity screen, int count) {
        ListView list = (ListView) screen.findViewById(R.id.bankcards_listview);
        assertTrue(AppDriver.until(() -> list.getChildCount() == count + 1, 5000));
        return list;
    }

    /** The bank list the add screen opened: filtered by the typed text, the row of that name tapped, its result handed back. */
    private static void pick(Activity add, String filter, int rows, String name) {
        // The add screen must already have started the bank list for a result; its intent builds
        // the list screen so the extras match, and a null here fails the test.
        ShadowActivity.IntentForResult next = shadowOf(add).getNextStartedActivityForResult();
        BankListActivity banks = Robolectric.buildActivity(BankListActivity.class, next.intent).setup().get();
        ListView list = (ListView) banks.findViewById(R.id.banklist_list);
        assertTrue(AppDriver.until(() -> list.getCount() > 0, 5000));
        ((InputView) banks.findViewById(R.id.banklist_name)).getInputEdit().setText(filter);
        // Waiting for exactly rows children proves the filter has narrowed the list before any row
        // is tapped.
        assertTrue(AppDriver.until(() -> list.getChildCount() == rows, 1000));
        for (int i = 0; i < rows; i++)
            if (text(list.getChildAt(i), android.R.id.text1).equals(name)) list.performItemClick(list.getChildAt(i), i, i);
        // The list screen's result code and intent go to the add screen as if the list had
        // finished on its own.
        shadowOf(add).receiveResult(next.intent, shadowOf(banks).getResultCode(), shadowOf(banks).getResultIntent());
    }

    @Test
    public void cardsUnbindAfterConfirmingUpToTheLimit() throws Exception {
        // Five cards reach the limit; the last digit 1 to 5 keeps the numbers distinct, and the
        // first row shows the card ending in 1.
        for (int i = 1; i <= 5; i++) Routes.bindBankCard(userNo, "622202000000000000" + i, "张三", "102391050011");
        BankCardsActivity screen = Robolectric.setupActivity(BankCardsActivity.class);
        ListView list = cards(screen, 5);
        // info is the sliding part of the first row; its translationX tells whether the row's
        // actions are revealed.
        View row = list.getChildAt(0), info = row.findViewById(R.id.cardbag_item_info);
        assertEquals("中国工商银行福州鼓楼支行", text(row, R.id.cardbag_item_name));
        assertEquals("卡号：6222 0200 0000 0000 001", text(row, R.id.cardbag_item_cardno));
        // Child 5 is the add row; with five cards bound it only shows the limit tip and starts
        // nothing.
        list.getChildAt(5).performClick();
        assertEquals("最多允许绑定【5】张银行卡!", AppDriver.tip());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // A tap on info slides it left; the header button then switches to edit mode, labelled 完成,
        // which slides it back and shows the manage button.
        info.performClick();
        assertTrue(info.getTranslationX() < 0);
        AppDriver.tap(screen, R.id.common_head_btn_right);
        assertEquals("完成", text(screen.getWindow().getDecorView(), R.id.common_head_btn_right));
        assertTrue(info.getTranslationX() == 0 && row.findViewById(R.id.cardbag_item_manage).isShown());
        // In edit mode a tap on info no longer slides it; only the manage button does.
        info.performClick();
        assertTrue(info.getTranslationX() == 0);
        row.findViewById(R.id.cardbag_item_manage).performClick();
        assertTrue(info.getTranslationX() < 0);
        row.findViewById(R.id.cardbag_item_del).performClick();
        // The confirmation shows the card number without the spacing the row uses.
        assertEquals("你确认解绑该卡！\n 6222020000000000001", AppDriver.alert());
        AppDriver.click("取消");
        AppDriver.settle(500);
        // Cancelling keeps six children: five cards plus the add row.
        assertEquals(6, list.getChildCount());
        row.findViewById(R.id.cardbag_item_del).performClick();
        AppDriver.click("确定");
        // Confirming removes the first card, so the card ending in 2 moves to the top.
        assertTrue(AppDriver.until(() -> list.getChildCount() == 5 && "解绑成功！".equals(AppDriver.tip()), 5000));
        assertEquals("卡号：6222 0200 0000 0000 002", text(list.getChildAt(0), R.id.cardbag_item_cardno));
        // With four cards the add row is child 4, and below the limit it opens the add screen.
        list.getChildAt(4).performClick();
        assertEquals(BCAddActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cardIsAddedAtItsDepositBankAfterTheSmsCode() throws Exception {
        BankCardsActivity screen = Robolectric.setupActivity(BankCardsActivity.class);
        // With no cards only the add row is present, at child 0.
        ListView list = cards(screen, 0);
        list.getChildAt(0).performClick();
        BCAddActivity add = Robolectric.buildActivity(BCAddActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.bcadd_name)).setText("李四");
        ((EditText) add.findViewById(R.id.bcadd_no)).setText("6222020000000000099");
        AppDriver.tap(add, R.id.bcadd_ll_bank);
        pick(add, "工商", 1, "中国工商银行");
        AppDriver.tap(add, R.id.bcadd_btn_getcode);
        // The code request is refused until a deposit bank is chosen, since this bank needs one.
        assertEquals("请选择开户行", AppDriver.tip());
        AppDriver.tap(add, R.id.bcadd_ll_deposit);
        pick(add, "厦门", 1, "中国工商银行厦门分行");
        assertEquals("中国工商银行厦门分行", text(add.getWindow().getDecorView(), R.id.bcadd_t_deposit));
        AppDriver.tap(add, R.id.bcadd_btn_getcode);
        // The code button turns into a countdown once the request succeeds, so waiting for that
        // label confirms the code was sent.
        assertTrue(AppDriver.until(() -> text(add.getWindow().getDecorView(), R.id.bcadd_btn_getcode).equals("59秒后重试"), 5000));
        ((EditText) add.findViewById(R.id.bcadd_sms_code)).setText(Routes.sms.get(PHONE));
        AppDriver.tap(add, R.id.bcadd_btn_add);
        // Binding finishes the add screen; the list then holds the new card plus the add row.
        assertTrue(AppDriver.until(() -> add.isFinishing() && list.getChildCount() == 2, 5000));
        assertEquals("绑定成功！", AppDriver.tip());
        assertEquals("中国工商银行厦门分行", text(list.getChildAt(0), R.id.cardbag_item_name));
        assertEquals("李四", text(list.getChildAt(0), R.id.cardbag_item_holder));
    }

    @Test
    public void bankOfChinaSkipsTheDepositBankAndEachStepIsChecked() throws Exception {
        BCAddActivity add = Robolectric.setupActivity(BCAddActivity.class);
        // Checks run in order: name, then card number, before a code is requested; the add button
        // checks the bank before the SMS code.
        AppDriver.tap(add, R.id.bcadd_btn_getcode);
        assertEquals("请输入持卡人姓名", AppDriver.tip());
        ((EditText) add.findViewById(R.id.bcadd_name)).setText("王五");
        AppDriver.tap(add, R.id.bcadd_btn_getcode);
        assertEquals("请输入银行卡卡号", AppDriver.tip());
        ((EditText) add.findViewById(R.id.bcadd_no)).setText("6216600000000000001");
        AppDriver.tap(add, R.id.bcadd_btn_add);
        assertEquals("请选择银行", AppDriver.tip());
        AppDriver.tap(add, R.id.bcadd_ll_bank);
        // An empty filter leaves five banks; picking this one hides the deposit-bank row, so none
        // is needed.
        pick(add, "", 5, "中国银行");
        assertFalse(add.findViewById(R.id.bcadd_ll_deposit).isShown());
        AppDriver.tap(add, R.id.bcadd_btn_add);
        assertEquals("请输入短信校验码", AppDriver.tip());
        AppDriver.tap(add, R.id.bcadd_btn_getcode);
        // A fixed pause gives the code request time to reach the backend, since no countdown is
        // awaited here.
        AppDriver.settle(1000);
        ((EditText) add.findViewById(R.id.bcadd_sms_code)).setText("x" + Routes.sms.get(PHONE));
        AppDriver.tap(add, R.id.bcadd_btn_add);
        assertTrue(AppDriver.until(() -> "[B35001]短信校验码错误".equals(AppDriver.tip()), 5000));
        ((EditText) add.findViewById(R.id.bcadd_sms_code)).setText(Routes.sms.get(PHONE));
        AppDriver.tap(add, R.id.bcadd_btn_add);
        assertTrue(AppDriver.until(add::isFinishing, 5000));
        // A fresh list screen reads the cards from the backend, so the new card must have been
        // stored there.
        BankCardsActivity screen = Robolectric.setupActivity(BankCardsActivity.class);
        assertEquals("中国银行", text(cards(screen, 1).getChildAt(0), R.id.cardbag_item_name));
    }
}

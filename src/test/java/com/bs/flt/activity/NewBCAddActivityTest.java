/*
 * Drives the field checks of NewBCAddActivity one by one: each missing or invalid field stops a
 * button click with its own toast, in a fixed order. It also checks that the card-type spinner
 * shows or hides the validity-date and CVN rows.
 */
package com.bs.flt.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.bs.flt.AppDriver;
import com.bs.flt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** B3: the other add-card screen, started by its intent; its card-type names and codes are hidden (blank). */
@RunWith(RobolectricTestRunner.class)
public class NewBCAddActivityTest {
    private NewBCAddActivity add;

    @Before
    public void start() throws Exception {
        Backend.start();
        AppDriver.newProcess();
        add = Robolectric.setupActivity(NewBCAddActivity.class);
    }

    @After
    public void stop() {
        Backend.stop();
    }

    private String tap(int button) {
        // Reset first, so the text returned comes only from this click. The 300 ms settle lets
        // work posted by the click run.
        ShadowToast.reset();
        add.findViewById(button).performClick();
        AppDriver.settle(300);
        return ShadowToast.getTextOfLatestToast();
    }

    private void type(int field, String text) {
        ((EditText) add.findViewById(field)).setText(text);
    }

    @Test
    public void formIsCheckedUpToTheHiddenCardType() {
        // The name is checked first, before any other field.
        assertEquals("请输入持卡人姓名", tap(R.id.bcadd_btn_getcode));
        type(R.id.bcadd_name, " 张 三 ");
        // 17 characters are rejected as an ID number. The 18-character form ending in X is then
        // accepted, so the check moves on to the bank-card number.
        type(R.id.bcadd_idcard, "35070219900101123");
        assertEquals("请输入有效的身份证号码", tap(R.id.bcadd_btn_getcode));
        type(R.id.bcadd_idcard, "35070219900101123X");
        assertEquals("请输入银行卡卡号", tap(R.id.bcadd_btn_add));

        Spinner types = (Spinner) add.findViewById(R.id.bcadd_card_type_sp);
        // Position 2 shows both the validity-date row and the CVN row.
        types.setSelection(2);
        AppDriver.settle(100);
        assertTrue(add.findViewById(R.id.valid_data_ly).isShown() && add.findViewById(R.id.cvn_ly).isShown());
        type(R.id.bcadd_valid_data, "1228");
        // Going back to position 1 hides the validity row and clears the date already typed into
        // it.
        types.setSelection(1);
        AppDriver.settle(100);
        assertEquals(View.GONE, add.findViewById(R.id.valid_data_ly).getVisibility());
        assertEquals("", ((EditText) add.findViewById(R.id.bcadd_valid_data)).getText().toString());

        type(R.id.bcadd_bank_no, "6222020000000000099");
        type(R.id.bcadd_phone, "13800000010");
        // With every field filled, both buttons stop at the card-type check. Its message is blank,
        // and the screen stays open.
        assertEquals("", tap(R.id.bcadd_btn_getcode));
        assertEquals("", tap(R.id.bcadd_btn_add));
        assertTrue(!add.isFinishing());
    }
}

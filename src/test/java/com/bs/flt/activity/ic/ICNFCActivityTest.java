/*
 * Checks reading a tapped card over NFC with the card shadow, and the parsing of card replies on
 * their own. A tapped card gives the screen its number, issuer and balance; with NFC switched off,
 * the screen shows a hint instead. NfcResponse splits a reply into its data and a two-byte status
 * word, and IsoDepCommands parses the info file and amounts, throwing on input that is too short.
 */
package com.bs.flt.activity.ic;

import android.widget.TextView;

import com.bs.flt.AppDriver;
import com.bs.flt.R;
import com.bs.flt.activity.b.FltCard;
import com.bs.flt.activity.b.IsoDepCommands;
import com.bs.flt.activity.b.NfcResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

/** C3: a tapped card read over NFC; the card's replies parsed as IsoDepCommands reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.Card.class)
public class ICNFCActivityTest {
    /** Public info file: issuer 01523990 (漳州) at 0, the 19-digit number at 21. */
    static final String INFO = "01523990" + "0000000000000" + "2315239900000000101" + "00000000000000000000";

    private String text(ICNFCActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedCardShowsNumberIssuerAndBalance() throws Exception {
        AppDriver.nfc(true);
        ActivityController<ICNFCActivity> screen = Robolectric.buildActivity(ICNFCActivity.class).setup();
        // Replies in order: select, info file, balance. 0x00000FA0 is 4000 cents, shown as 40.00.
        AppDriver.tapCard(screen, "9000", INFO + "9000", "00000FA0" + "9000");
        assertEquals("卡        号：2315239900000000101", text(screen.get(), R.id.icnfc_t_cardno));
        assertEquals("发  卡  方：漳州", text(screen.get(), R.id.icnfc_t_issuerID));
        assertEquals("当前余额：40.00", text(screen.get(), R.id.icnfc_t_balance));
    }

    @Test
    public void nfcSwitchedOffSaysSo() {
        // With NFC disabled, the screen shows the settings hint instead of reading.
        AppDriver.nfc(false);
        ICNFCActivity screen = Robolectric.setupActivity(ICNFCActivity.class);
        assertEquals("请在系统设置中先启用NFC功能！", text(screen, R.id.icnfc_t_hint));
    }

    @Test
    public void repliesSplitIntoDataAndStatusWord() throws Exception {
        NfcResponse info = new NfcResponse(INFO + "9000");
        assertTrue(info.isSuccess());
        // A 6110 status also counts as success, and 6A82 does not.
        assertTrue(new NfcResponse("6110").isSuccess());
        assertFalse(new NfcResponse("6A82").isSuccess());
        FltCard card = IsoDepCommands.parseCardInfo(info.getData());
        assertEquals("01523990", card.getIssuerId());
        assertEquals("2315239900000000101", card.getCardNo());
        // Amounts are 8 hex digits in cents: 0x4D2 is 1234, shown as 12.34.
        assertEquals("12.34", IsoDepCommands.parseAmount("000004D2").toString());
        // Info two characters short of its length, and an amount of fewer than 8 digits, both
        // throw.
        assertThrows(Exception.class, () -> IsoDepCommands.parseCardInfo(INFO + "00"));
        assertThrows(Exception.class, () -> IsoDepCommands.parseAmount("4D2"));
    }
}

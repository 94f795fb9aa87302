/*
 * Pins FormatUtils' validation and formatting rules with plain JUnit, no Android runtime.
 */
package com.bs.flt.base.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FormatUtilsTest {
    @Test
    public void validatesInput() {
        assertTrue(FormatUtils.isValidPassword("abc123"));
        // Five characters fall short even with a digit, and a letters-only string is refused, so a
        // valid password needs a digit and a length that "abc123" reaches.
        assertFalse(FormatUtils.isValidPassword("abc12"));
        assertFalse(FormatUtils.isValidPassword("abcdefg"));
        assertFalse(FormatUtils.isValidPassword(null));
        assertTrue(FormatUtils.isPhoneNumber("13912345678"));
        // An 86 prefix is accepted in front of the 11 digits, while a number starting with 12 is
        // rejected.
        assertTrue(FormatUtils.isPhoneNumber("8615912345678"));
        assertFalse(FormatUtils.isPhoneNumber("12912345678"));
        // The literal text "null" counts as empty, but a single space does not.
        assertTrue(FormatUtils.isEmptyOrNull("null"));
        assertFalse(FormatUtils.isEmptyOrNull(" "));
    }

    @Test
    public void formatsAmountsMasksAndDates() {
        assertEquals("0.50", FormatUtils.formatDecimalString("0.5"));
        // Amounts come out with exactly two decimals, padding "0.5" and shortening "3.14159".
        assertEquals("3.14", FormatUtils.formatDecimalString("3.14159"));
        assertEquals("6222****7890", FormatUtils.maskMiddle("6222021234567890"));
        // A two-character string keeps only its last character, while longer strings keep their
        // last two.
        assertEquals("*三", FormatUtils.maskAllButLastTwo("张三"));
        assertEquals("***de", FormatUtils.maskAllButLastTwo("abcde"));
        assertEquals("今天14:30", FormatUtils.formatRelativeDate(FormatUtils.formatToday("yyyyMMdd") + "143000"));
        assertEquals("昨天08:05", FormatUtils.formatRelativeDate(FormatUtils.formatYesterday("yyyyMMdd") + "080500"));
        // Anything older than yesterday loses the time and shows only the date.
        assertEquals("2015-01-02", FormatUtils.formatRelativeDate("20150102030405"));
        // getWeekdayName takes a yyyyMMdd string and gives the short Chinese weekday.
        assertEquals("周一", FormatUtils.getWeekdayName("20240101"));
    }
}

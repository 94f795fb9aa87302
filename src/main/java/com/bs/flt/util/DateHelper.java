/*
 * Checks cardholder input: strips whitespace from a name and tests an ID number against a pattern
 * of 15 or 18 characters.
 */
package com.bs.flt.util;

import com.bs.flt.base.util.FormatUtils;

/**
 * 持卡人信息校验
 */
public class DateHelper {
    /**
     * 去掉姓名中的空白
     */
    public static String formatName(String name) {
        // replaceAll takes a regex, so every whitespace character anywhere in the name is removed,
        // not just those at the ends. A null name throws.
        return name.replaceAll("\\s", "");
    }

    /**
     * 15位或18位（末位可为X）身份证号
     */
    public static boolean isIdCard(String idCard) {
        // Accepts 15 digits, or 17 digits followed by a digit, X or x; no checksum is computed.
        return FormatUtils.matchesRegex(idCard, "\\d{15}|\\d{17}[\\dXx]");
    }
}

/*
 * Static helpers for checking user input and formatting text: regex checks for passwords,
 * identifiers and phone numbers, date conversion between SimpleDateFormat patterns, two-decimal
 * number strings, and masking of all but a few characters. The date helpers build on one another:
 * formatRelativeDate compares against formatToday and formatYesterday, then hands off to
 * convertDateFormat.
 */
package com.bs.flt.base.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class FormatUtils {

    /**
     * An optional prefix from the listed set, then a three-digit group starting 13, 14, 15, 17 or
     * 18, then eight more digits.
     */
    private static final String PHONE_REGEX = "^(0|86|17951)?(13[0-9]|15[0-9]|17[0-9]|18[0-9]|14[0-9])[0-9]{8}$";
    private static DecimalFormat decimalFormat = new DecimalFormat("0.00");

    /**
     * matchesRegex returns false on null, so the short-circuit keeps length() from running on
     * null; "a1b2c3" passes, "abcdef" fails for lack of a digit.
     */
    public static boolean isValidPassword(String password) {
        return FormatUtils.matchesRegex(password, ".*[0-9].*") && FormatUtils.matchesRegex(password, ".*[a-zA-Z].*")
                && password.length() > 5;
    }

    public static boolean isValidIdentifier(String str) {
        // The byte count uses the platform default charset and caps input at 20 bytes, tighter
        // than the pattern's 21-character limit.
        if (str == null || str.length() == 0 || str.getBytes().length > 20) {
            return false;
        }
        // The first character must be a letter or underscore: "_abc1" passes, "1abc" fails.
        return matchesRegex(str, "^[a-zA-Z_][a-zA-Z0-9_]{0,20}$");

    }

    public static boolean matchesRegex(String string, String regex) {
        Pattern pattern;
        pattern = Pattern.compile(regex);
        // Compiles the pattern on each call; matches() needs the whole string to fit, and null
        // yields false.
        return string != null && pattern.matcher(string).matches();
    }

    public static boolean isEmptyOrNull(String str) {
        // The literal text "null" also counts as empty.
        return "".equals(str) || "null".equals(str) || null == str;
    }

    /**
     * 获取星期
     */
    public static String getWeekdayName(String date) {
        String[] weekdayName = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String week;
        try {
            Date parsedDate = sdf.parse(date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(parsedDate);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so Monday (2) gives index 1,
            // "周一".
            int index = cal.get(Calendar.DAY_OF_WEEK) - 1;
            if (index < 0) {
                index = 0;
            }
            week = weekdayName[index];
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparsable date falls back to the first name, Sunday.
            week = weekdayName[0];
        }
        return week;
    }

    /**
     * 昨天日期
     */
    public static String formatYesterday(String format) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return new SimpleDateFormat(format).format(cal.getTime());
    }

    /**
     * 今天
     */
    public static String formatToday(String format) {
        SimpleDateFormat simpleDateFormat;
        Calendar cal = Calendar.getInstance();
        simpleDateFormat = new SimpleDateFormat(format);
        simpleDateFormat.setLenient(false);
        return simpleDateFormat.format(cal.getTime());
    }

    /**
     * 格式化返回日期格式
     */
    public static String formatRelativeDate(String date) {
        //今日
        String today = formatToday("yyyyMMdd");
        //昨日
        String yesterday = formatYesterday("yyyyMMdd");
        String msg;
        // date must be in yyyyMMddHHmmss form with at least eight characters, or substring throws;
        // a time part of 0930 today gives "今天09:30", an earlier day this year "MM-dd", and any
        // other year "yyyy-MM-dd".
        if (today.equals(date.substring(0, 8))) {
            msg = FormatUtils.convertDateFormat(date, "yyyyMMddHHmmss", "今天HH:mm");
        } else if (yesterday.equals(date.substring(0, 8))) {
            msg = FormatUtils.convertDateFormat(date, "yyyyMMddHHmmss", "昨天HH:mm");
        } else if (today.substring(0, 4).equals(date.substring(0, 4))) {
            msg = FormatUtils.convertDateFormat(date, "yyyyMMddHHmmss", "MM-dd");
        } else {
            msg = FormatUtils.convertDateFormat(date, "yyyyMMddHHmmss", "yyyy-MM-dd");
        }
        return msg;
    }

    /**
     * 转换日期格式
     */
    public static String convertDateFormat(String begin, String oldFormat, String newFormat) {
        String newDate = begin;
        // Null, empty, "null" and any parse or format failure return the input unchanged.
        if (!isEmptyOrNull(begin)) {
            try {
                newDate = new SimpleDateFormat(newFormat).format(new SimpleDateFormat(oldFormat).parse(begin));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return newDate;
    }

    public static String formatDecimalString(String dec) {
        // A non-numeric string makes the BigDecimal constructor throw NumberFormatException;
        // otherwise the "0.00" pattern gives two decimals, so "12" becomes "12.00".
        return formatDecimal(new BigDecimal(dec));
    }

    /**
     * 保留两位小数
     */
    public static String formatDecimal(BigDecimal decimal) {
        return decimalFormat.format(decimal);
    }

    public static boolean isPhoneNumber(String mobiles) {

        // Pattern.matches throws on null input rather than returning false.
        return Pattern.matches(PHONE_REGEX, mobiles);
    }

    /**
     * 保留前四位和后四位，中间用****替代
     */
    public static String maskMiddle(String str) {
        String masked = str;
        // Longer than four characters: first four, "****", last four, so "ABCDEFGHIJ" becomes
        // "ABCD****GHIJ"; four or fewer get stars on both sides, so "abc" becomes "****abc****".
        if (str.length() > 4) {
            String head = str.substring(0, 4);
            String tail = str.substring(str.length() - 4, str.length());
            masked = head + "****" + tail;
        } else {
            masked = "****" + str + "****";
        }
        return masked;
    }

    /**
     * 显示用户名（只显示最后两位明文）
     */
    public static String maskAllButLastTwo(String str) {
        String masked = str;
        // Length 2 hides the first character ("ab" to "*b"); length 3 or more stars all but the
        // last two ("alice" to "***ce"); shorter strings come back unchanged.
        if (str.length() == 2) {
            masked = "*" + str.substring(1, str.length());
        } else if (str.length() >= 3) {
            String stars = "";
            for (int i = 0; i < (str.length() - 2); i++) {
                stars += "*";
            }
            masked =stars+str.substring(str.length() - 2, str.length());
        }
        return masked;
    }


}

/*
 * Holds fixed lookup tables keyed by code strings: a list of bank display names, code-to-city
 * names, and code-to-IssuerInfo entries. It answers lookups in both directions, using fixed
 * fallbacks instead of null for the reverse city lookup and the card lookup. CITY_NAMES and
 * CARD_CONFIGS hold the same ten codes, so a code returned by getCityCode always has its own card
 * entry.
 */
package com.bs.flt.payment;

import com.bs.flt.bill.IssuerInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BankData {

    /**
     * Double-brace initialisation builds an anonymous ArrayList subclass filled in insertion
     * order. The field is public and not final, so callers can reorder, add to or replace the
     * list.
     */
    public static ArrayList<String> BANK_NAMES = new ArrayList<String>() {{
        add("中国工商银行");
        add("中国建设银行");
        add("中国银行");
        add("中国农业银行");
        add("交通银行");
        add("招商银行");
        add("中信银行");
        add("中国民生银行");
        add("兴业银行");
        add("上海浦东发展银行");
        add("中国邮政储蓄银行");
        add("中国光大银行");
        add("平安银行");
        add("华夏银行");
        add("北京银行");
        add("广发银行");
        add("上海银行");
        add("江苏银行");
        add("福建海峡银行");
        add("浙商银行");
    }};

    /**
     * A HashMap, so iteration order is unspecified; getCityCode depends on city names being
     * unique, otherwise the code returned for a repeated name would depend on that order.
     */
    public static Map<String, String> CITY_NAMES = new HashMap<String, String>() {{
        put("01513950", "三明");
        put("01523990", "漳州");
        put("01533940", "莆田");
        put("01544010", "南平");
        put("01554050", "龙岩");
        put("01564030", "宁德");
        put("01333970", "泉州");
        put("01343930", "厦门");
        put("01283910", "福州");
        put("01573918", "平潭");
    }};

    /**
     * Private and reachable only through getCardConfig, which supplies the fallback entry.
     */
    private static Map<String, IssuerInfo> CARD_CONFIGS  = new HashMap<String, IssuerInfo>() {{
        put("01523990", new IssuerInfo("01523990", "九龙卡", "JIU LONG KA"));
        put("01533940", new IssuerInfo("01533940", "莆田城市一卡通", "PUTIAN CHENGSHI YIKATONG"));
        put("01544010", new IssuerInfo("01544010", "武夷通", "WUYITONG"));
        put("01554050", new IssuerInfo("01554050", "龙行卡", "LOGN XING KA"));
        put("01564030", new IssuerInfo("01564030", "福宁卡", "FU NING KA"));
        put("01333970", new IssuerInfo("01333970", "泉通卡", "QUANTONGKA"));
        put("01343930", new IssuerInfo("01343930", "e通卡", ""));
        put("01283910", new IssuerInfo("01283910", "", ""));
        put("01573918", new IssuerInfo("01573918", "海峡通", "HAIXIA TONG"));
        put("01513950", new IssuerInfo("01513950", "明通卡", "MINGTONG KA"));
    }};

    /**
     * Returns null for a code not in the table, including a null code.
     */
    public static String getCityName(String cityCode) {
        return CITY_NAMES.get(cityCode);
    }

    /**
     * Reverse lookup by linear scan of the entries, e.g. 厦门 returns 01343930. A name that matches
     * nothing, including null or the empty string, returns the default 01523990.
     */
    public static String getCityCode(String cityName){
        String cityCode = "01523990";
        Iterator<String> iterator = CITY_NAMES.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Calls equals on the stored value, so putting a null name into CITY_NAMES would make
            // this line throw.
            if (CITY_NAMES.get(key).equals(cityName)) {
                cityCode = key;
                break;
            }
        }
        return cityCode;
    }

    public static IssuerInfo getCardConfig(String cardCode) {
        IssuerInfo issuerInfo = CARD_CONFIGS.get(cardCode);
        // Unknown or null codes fall back to the 01573918 entry, so the result is non-null as long
        // as that entry stays in the map.
        return issuerInfo == null ? CARD_CONFIGS.get("01573918") : issuerInfo;
    }
}

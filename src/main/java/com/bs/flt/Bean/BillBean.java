/*
 * Holds one card bill record as read-only string fields (transaction date, fee, type and memo)
 * that are exposed only through getters.
 */
package com.bs.flt.Bean;

/**
 * 卡片账单记录
 */
public class BillBean {

    private String tranDate;
    private String fee;
    private String type;
    private String memo;

    public String getTranDate() {
        return tranDate;
    }

    public String getFee() {
        return fee;
    }

    public String getType() {
        return type;
    }

    public String getMemo() {
        return memo;
    }
}

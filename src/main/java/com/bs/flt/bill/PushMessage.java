/*
 * Mutable bean for a push message that holds its plNo and ordType values as strings.
 */
package com.bs.flt.bill;

/**
 * 推送消息
 */
public class PushMessage {
    private String plNo;
    private String ordType;

    public String getPlNo() {
        return plNo;
    }

    public void setPlNo(String plNo) {
        this.plNo = plNo;
    }

    public String getOrdType() {
        return ordType;
    }

    public void setOrdType(String ordType) {
        this.ordType = ordType;
    }
}

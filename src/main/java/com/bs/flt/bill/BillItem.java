/*
 * One row of the bill list as a mutable bean; viewType decides which fields apply, so a month
 * header uses only tranTime and the bill fields stay unset.
 */
package com.bs.flt.bill;

/**
 * Row of the IC bill list (getBill.json's data[]): viewType 0 is a month header holding its month
 * in tranTime, viewType 1 a bill.
 */
public class BillItem {
    private int viewType;
    private String memo;
    /**
     * An int here, unlike the string type in BillBean.
     */
    private int type;
    private String tranDate;
    private String tranTime;
    private String id;
    /**
     * Fee is kept as text, so any formatting or arithmetic is up to the caller.
     */
    private String fee;

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTranDate() {
        return tranDate;
    }

    public void setTranDate(String tranDate) {
        this.tranDate = tranDate;
    }

    public String getTranTime() {
        return tranTime;
    }

    public void setTranTime(String tranTime) {
        this.tranTime = tranTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }
}

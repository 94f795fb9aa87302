/*
 * Holds one message-detail record as plain upper-case fields with matching accessors and no logic.
 */
package com.bs.flt.Bean;

public class MessageDetailBean {

    private String PLNO;
    private String ORDNAME;
    /**
     * A double, so an absent payment reads as 0.0 and amounts carry binary floating-point
     * rounding; for example, 0.1 + 0.2 is not exactly 0.3.
     */
    private double PAYMENT;
    private String ORDTYPE;
    /**
     * Kept as a raw string; no parsing or format check happens here.
     */
    private String DTIME;
    private String TYPE;
    private String ACCNAME;

    public String getPLNO() {
        return PLNO;
    }

    public void setPLNO(String PLNO) {
        this.PLNO = PLNO;
    }

    public String getORDNAME() {
        return ORDNAME;
    }

    public void setORDNAME(String ORDNAME) {
        this.ORDNAME = ORDNAME;
    }

    public double getPAYMENT() {
        return PAYMENT;
    }

    public void setPAYMENT(double PAYMENT) {
        this.PAYMENT = PAYMENT;
    }

    public String getORDTYPE() {
        return ORDTYPE;
    }

    public void setORDTYPE(String ORDTYPE) {
        this.ORDTYPE = ORDTYPE;
    }

    public String getDTIME() {
        return DTIME;
    }

    public void setDTIME(String DTIME) {
        this.DTIME = DTIME;
    }

    public String getTYPE() {
        return TYPE;
    }

    public void setTYPE(String TYPE) {
        this.TYPE = TYPE;
    }

    public String getACCNAME() {
        return ACCNAME;
    }

    public void setACCNAME(String ACCNAME) {
        this.ACCNAME = ACCNAME;
    }
}

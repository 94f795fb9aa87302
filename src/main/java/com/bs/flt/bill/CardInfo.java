/*
 * Mutable bean that links a paid order's number, date and amount to the card number and issuer it
 * is to be written to.
 */
package com.bs.flt.bill;

import java.math.BigDecimal;

/**
 * Paid recharge order waiting to be written to its card (waitWrite.json's data).
 */
public class CardInfo {
    private String orderNo;
    private String cardNo;
    private String issuerID;
    private String orderDate;
    /**
     * BigDecimal keeps the amount exact; compare amounts with compareTo, because equals also
     * compares scale (1.0 is not equal to 1.00).
     */
    private BigDecimal orderFee;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getIssuerID() {
        return issuerID;
    }

    public void setIssuerID(String issuerID) {
        this.issuerID = issuerID;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public BigDecimal getOrderFee() {
        return orderFee;
    }

    public void setOrderFee(BigDecimal orderFee) {
        this.orderFee = orderFee;
    }
}

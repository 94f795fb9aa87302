/*
 * Serializable bean for a bound card holding its number, issuer id and remark text; because it is
 * Serializable it can be passed in an Intent or Bundle.
 */
package com.bs.flt.bill;

import java.io.Serializable;

/**
 * IC card bound to the account (getCardList.json's cardList).
 */
public class CardItem implements Serializable {
    private String cardNo;
    private String issuerID;
    private String remark;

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

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}

/*
 * Holds the state of one load exchange: parseLoadInit fills preBalance, serialNum, rnd and mac1
 * from the card's initialisation reply, while cardNo, issuerId, count, amount and mac2 are set by
 * callers through the setters. Apart from accessors and toString it has no logic, so nothing
 * checks that the fields belong to the same card.
 */
package com.bs.flt.activity.b;

public class LoadInit {
    private String cardNo;
    private String issuerId;
    private int count;
    private int amount;
    /**
     * Raw integer from the card reply, not scaled to currency units.
     */
    private int preBalance;
    private int serialNum;
    /**
     * Kept as hex text exactly as sliced from the reply, eight characters each when set by
     * parseLoadInit.
     */
    private String rnd;
    private String mac1, mac2;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getIssuerId() {
        return issuerId;
    }

    public void setIssuerId(String issuerId) {
        this.issuerId = issuerId;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getCount() {
        return count;
    }

    public void setRnd(String rnd) {
        this.rnd = rnd;
    }

    public void setPreBalance(int preBalance) {
        this.preBalance = preBalance;
    }

    public int getAmount() {
        return amount;
    }

    public void setMac1(String mac1) {
        this.mac1 = mac1;
    }

    public void setSerialNum(int serialNum) {
        this.serialNum = serialNum;
    }

    public int getPreBalance() {
        return preBalance;
    }

    public void setMac2(String mac2) {
        this.mac2 = mac2;
    }

    public int getSerialNum() {
        return serialNum;
    }

    public String getRnd() {
        return rnd;
    }

    public String getMac1() {
        return mac1;
    }

    public String getMac2() {
        return mac2;
    }

    @Override
    public String toString() {
        // mac1 and mac2 are printed joined under the single mac1 label; an unset mac2 appears as
        // the text "null" after mac1.
        return "LoadInit{" +
                "cardNo='" + cardNo + '\'' +
                ", issuerID='" + issuerId + '\'' +
                ", count=" + count +
                ", amount=" + amount +
                ", preBlance=" + preBalance +
                ", serialNum=" + serialNum +
                ", rnd='" + rnd + '\'' +
                ", mac1='" + mac1 + mac2 + '\'' +
                '}';
    }
}

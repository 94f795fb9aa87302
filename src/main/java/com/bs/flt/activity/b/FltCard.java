/*
 * Plain holder for one card's data: parseCardInfo in IsoDepCommands fills only cardNo and issuerId
 * from fixed offsets of the card reply, so balance, count and amount stay 0 until a caller sets
 * them.
 */
package com.bs.flt.activity.b;

public class FltCard {
    private String cardNo;
    private String issuerId;
    /**
     * Plain ints with no scaling here; parseAmount returns the card amount as a BigDecimal divided
     * by 100, so a caller storing one must choose the unit.
     */
    private int balance;
    private int count;
    private int amount;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getIssuerId() {
        return issuerId;
    }

    public void setIssuerId(String issuerId) {
        this.issuerId = issuerId;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    @Override
    public String toString() {
        // Meant for logging; the issuer field is printed under the label issuerID.
        return "FltCard{" +
                "cardNo='" + cardNo + '\'' +
                ", issuerID='" + issuerId + '\'' +
                ", balance=" + balance +
                ", count=" + count +
                ", amount=" + amount +
                '}';
    }
}

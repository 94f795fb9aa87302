/*
 * Serializable data holder for a bank card: record id, account number, display name, card number,
 * a flag stored as an int, the deposit bank name and an fribkn value. It only has getters and
 * setters, with no checks, so any value, including null, is stored as given.
 */
package com.bs.flt.bill;

import java.io.Serializable;

public class BankCard implements Serializable {
    private String id;
    /**
     * 账号
     */
    private String accNum;
    /**
     * 显示名称
     */
    private String cardName;
    /**
     * 卡号
     */
    private String bankCard;
    /**
     * 是否是中行卡
     */
    private int isBocCard;
    /**
     * 开户行名称
     */
    private String depositBank;
    /**
     * Kept as the string it is set to; BankCardBrief also has a field of this name.
     */
    private String fribkn;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccNum() {
        return accNum;
    }

    public void setAccNum(String accNum) {
        this.accNum = accNum;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getBankCard() {
        return bankCard;
    }

    public void setBankCard(String bankCard) {
        this.bankCard = bankCard;
    }

    public int getIsBocCard() {
        return isBocCard;
    }

    /**
     * Stored as an int here, while BankCardBrief keeps a flag of the same name as a boolean, so
     * copying between the two needs an explicit mapping.
     */
    public void setIsBocCard(int isBocCard) {
        this.isBocCard = isBocCard;
    }

    public String getDepositBank() {
        return depositBank;
    }

    public void setDepositBank(String depositBank) {
        this.depositBank = depositBank;
    }

    public String getFribkn() {
        return fribkn;
    }

    public void setFribkn(String fribkn) {
        this.fribkn = fribkn;
    }
}

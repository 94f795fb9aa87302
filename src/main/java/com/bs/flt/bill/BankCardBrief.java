/*
 * Serializable short form of a card with three values: deposit bank, fribkn and a boolean flag.
 * Every field starts null or false until it is set.
 */
package com.bs.flt.bill;

import java.io.Serializable;

public class BankCardBrief implements Serializable {
    private String depositBank;
    private String fribkn;
    private boolean isBocCard;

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

    public boolean isBocCard() {
        return isBocCard;
    }

    /**
     * The setter is setBocCard, without the "Is" used by BankCard.
     */
    public void setBocCard(boolean isBocCard) {
        this.isBocCard = isBocCard;
    }
}

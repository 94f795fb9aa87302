/*
 * Plain holder for a card's id, type, issuer, default flag and in-transit flag. Unlike the bank
 * card classes it does not implement Serializable, so it cannot be put into a bundle or intent as
 * a Serializable.
 */
package com.bs.flt.bill;

public class HceCard {
    /**
     * 卡ID
     */
    private String id;
    /**
     * 卡类型
     */
    private String type;
    /**
     * 发卡行
     */
    private String issuerId;
    /**
     * 是否默认卡
     */
    private boolean isDefault;
    /**
     * 是否正在流转中
     */
    private boolean isTran;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIssuerId() {
        return issuerId;
    }

    public void setIssuerId(String issuerId) {
        this.issuerId = issuerId;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Setters follow the boolean property style: setDefault and setTran for isDefault and isTran.
     */
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isTran() {
        return isTran;
    }

    public void setTran(boolean isTran) {
        this.isTran = isTran;
    }

    @Override
    public String toString() {
        // The printed labels are HCECard and issuerID, which differ in case from the class and
        // field names.
        return "HCECard{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", issuerID='" + issuerId + '\'' +
                ", isDefault=" + isDefault +
                ", isTran=" + isTran +
                '}';
    }
}

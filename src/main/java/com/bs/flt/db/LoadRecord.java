/*
 * Records one load transaction as a row of the xUtils "load" table, keyed by msgId. It holds the
 * card number, issuer, transaction date and time as strings, the MAC2 and TAC values, the fee and
 * serial number as ints, and an isFinish flag. The full constructor always starts a record as not
 * finished; setIsFinish changes it later.
 */
package com.bs.flt.db;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "load")
public class LoadRecord implements Serializable {
    /**
     * 消息ID
     */
    @Column(name = "msgId", isId = true)
    private String msgId;
    /**
     * 卡号
     */
    @Column(name = "cardNo")
    private String cardNo;
    /**
     * 发卡行
     */
    @Column(name = "issuerID")
    private String issuerID;
    /**
     * 交易日期
     */
    @Column(name = "tranDate")
    private String tranDate;
    /**
     * 交易时间
     */
    @Column(name = "tranTime")
    private String tranTime;
    /**
     * MAC2
     */
    @Column(name = "mac2")
    private String mac2;
    /**
     * 金额
     */
    @Column(name = "fee")
    private int fee;
    /**
     * 流水号
     */
    @Column(name = "serialNum")
    private int serialNum;
    /**
     * TAC
     */
    @Column(name = "tac")
    private String tac;
    /**
     * 是否结束
     */
    @Column(name = "isFinish")
    private boolean isFinish;

    /**
     * xUtils builds rows into objects through this no-argument constructor, so it must remain.
     */
    public LoadRecord() {
    }

    /**
     * The parameter order puts serialNum before fee, unlike the field order, and both are ints, so
     * swapped arguments would compile without error.
     */
    public LoadRecord(String msgId, String cardNo, String issuerID, String tranDate, String tranTime, String mac2, int serialNum, int fee, String tac) {
        this.msgId = msgId;
        this.cardNo = cardNo;
        this.issuerID = issuerID;
        this.tranDate = tranDate;
        this.tranTime = tranTime;
        this.mac2 = mac2;
        this.serialNum = serialNum;
        this.fee = fee;
        this.tac = tac;
        // New records start not finished; isFinish is only changed through setIsFinish.
        this.isFinish = false;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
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

    public String getMac2() {
        return mac2;
    }

    public void setMac2(String mac2) {
        this.mac2 = mac2;
    }

    public int getSerialNum() {
        return serialNum;
    }

    public void setSerialNum(int serialNum) {
        this.serialNum = serialNum;
    }

    public int getFee() {
        return fee;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public String getTac() {
        return tac;
    }

    public void setTac(String tac) {
        this.tac = tac;
    }

    public boolean isFinish() {
        return isFinish;
    }

    /**
     * Updates only the object; the stored row changes only when the record is saved again through
     * xUtils.
     */
    public void setIsFinish(boolean isFinish) {
        this.isFinish = isFinish;
    }

    @Override
    public String toString() {
        // Prints every column, including mac2 and tac, so anything that logs this output exposes
        // those values.
        return "Load{" +
                "msgId='" + msgId + '\'' +
                ", cardNo='" + cardNo + '\'' +
                ", issuerID='" + issuerID + '\'' +
                ", tranDate='" + tranDate + '\'' +
                ", tranTime='" + tranTime + '\'' +
                ", mac2='" + mac2 + '\'' +
                ", fee=" + fee +
                ", serialNum=" + serialNum +
                ", tac='" + tac + '\'' +
                ", isFinish=" + isFinish +
                '}';
    }

}

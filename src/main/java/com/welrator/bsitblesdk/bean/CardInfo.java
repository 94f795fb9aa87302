/*
 * Holds card data as plain values: issuer, city and industry codes, card number, dates, balances,
 * transaction counter, MAC-related values, terminal id and message time. Each field is a String
 * except one boolean flag. Each has a getter and a setter that store and return the value
 * unchanged, with no parsing, validation or defaults beyond Java's own. An instance is only a
 * carrier: whatever fills it decides the formats, and this class adds only a readable toString.
 */
package com.welrator.bsitblesdk.bean;

import java.io.Serializable;

/**
 * Implements Serializable; its fields are Strings and one boolean, which Java serialization
 * handles without extra code.
 */
public class CardInfo implements Serializable {
    /**
     * Codes, amounts and dates all stay as text in whatever format the filling code supplies, and
     * nothing here checks their length or content.
     */
    private String issuerCode;//发卡机构

    private String cityCode;//城市码

    private String industryCode;//行业码

    private String deposit;//押金

    /**
     * Held as text even though its comment gives a width in bytes; the setter does not enforce
     * that width.
     */
    private String cardIdentifier;//卡识别码(2Byte)

    private String cardVersion;//卡版本号

    private String interconnectionIdentifier;//联程标识

    private String cardNo;//卡号

    private String startdate;//启用日期

    private String avoidDate;//避错日期

    private String mCardType;//主卡类型

    private String sCardType;//副卡类型

    /**
     * Balance, deposit and post-load balance are strings, so any arithmetic needs the caller to
     * parse them first.
     */
    private String cardBlance;//卡余额

    private String cardTranSeq;//卡应用交易序列号

    private String macVersion;//mac2计算算法版本序列号

    private String alglnd;//算法标识

    private String randomNum;//随机数

    private String mac1;//mac1加密码

    private String tac;

    private String cardAfterBalance;//圈存后余额

    private String posId;//pos机终端号

    private String messageDateTime;//报文日期时间

    /**
     * Defaults to false until setHousing is called; it is the only primitive field.
     */
    private boolean isHousing;//是否是住房卡

    public String getIssuerCode() {
        return issuerCode;
    }

    public void setIssuerCode(String issuerCode) {
        this.issuerCode = issuerCode;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getIndustryCode() {
        return industryCode;
    }

    public void setIndustryCode(String industryCode) {
        this.industryCode = industryCode;
    }

    public String getDeposit() {
        return deposit;
    }

    public void setDeposit(String deposit) {
        this.deposit = deposit;
    }

    public String getCardIdentifier() {
        return cardIdentifier;
    }

    public void setCardIdentifier(String cardIdentifier) {
        this.cardIdentifier = cardIdentifier;
    }

    public String getCardVersion() {
        return cardVersion;
    }

    public void setCardVersion(String cardVersion) {
        this.cardVersion = cardVersion;
    }

    public String getInterconnectionIdentifier() {
        return interconnectionIdentifier;
    }

    public void setInterconnectionIdentifier(String interconnectionIdentifier) {
        this.interconnectionIdentifier = interconnectionIdentifier;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getStartdate() {
        return startdate;
    }

    public void setStartdate(String startdate) {
        this.startdate = startdate;
    }

    public String getAvoidDate() {
        return avoidDate;
    }

    public void setAvoidDate(String avoidDate) {
        this.avoidDate = avoidDate;
    }

    /**
     * Accessor names follow the field names literally, which yields getmCardType here and
     * getsCardType below.
     */
    public String getmCardType() {
        return mCardType;
    }

    public void setmCardType(String mCardType) {
        this.mCardType = mCardType;
    }

    public String getsCardType() {
        return sCardType;
    }

    public void setsCardType(String sCardType) {
        this.sCardType = sCardType;
    }

    public String getCardTranSeq() {
        return cardTranSeq;
    }

    public void setCardTranSeq(String cardTranSeq) {
        this.cardTranSeq = cardTranSeq;
    }

    public String getCardBlance() {
        return cardBlance;
    }

    public void setCardBlance(String cardBlance) {
        this.cardBlance = cardBlance;
    }

    public String getRandomNum() {
        return randomNum;
    }

    public void setRandomNum(String randomNum) {
        this.randomNum = randomNum;
    }

    public String getMac1() {
        return mac1;
    }

    public void setMac1(String mac1) {
        this.mac1 = mac1;
    }

    public String getMacVersion() {
        return macVersion;
    }

    public void setMacVersion(String macVersion) {
        this.macVersion = macVersion;
    }

    public String getTac() {
        return tac;
    }

    public void setTac(String tac) {
        this.tac = tac;
    }

    public String getCardAfterBalance() {
        return cardAfterBalance;
    }

    public void setCardAfterBalance(String cardAfterBalance) {
        this.cardAfterBalance = cardAfterBalance;
    }

    public String getPosId() {
        return posId;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public String getMessageDateTime() {
        return messageDateTime;
    }

    public void setMessageDateTime(String messageDateTime) {
        this.messageDateTime = messageDateTime;
    }

    public String getAlglnd() {
        return alglnd;
    }

    public void setAlglnd(String alglnd) {
        this.alglnd = alglnd;
    }

    /**
     * The boolean uses the isX/setX bean form, so the getter shares the field's name.
     */
    public boolean isHousing() {
        return isHousing;
    }

    public void setHousing(boolean housing) {
        isHousing = housing;
    }

    @Override
    public String toString() {
        // Unset fields print as 'null' through string concatenation, so a fresh instance shows
        // issuerCode='null'; isHousing is not part of the output.
        return "CardInfo{" +
                "issuerCode='" + issuerCode + '\'' +
                ", cityCode='" + cityCode + '\'' +
                ", industryCode='" + industryCode + '\'' +
                ", deposit='" + deposit + '\'' +
                ", cardIdentifier='" + cardIdentifier + '\'' +
                ", cardVersion='" + cardVersion + '\'' +
                ", interconnectionIdentifier='" + interconnectionIdentifier + '\'' +
                ", cardNo='" + cardNo + '\'' +
                ", startdate='" + startdate + '\'' +
                ", avoidDate='" + avoidDate + '\'' +
                ", mCardType='" + mCardType + '\'' +
                ", sCardType='" + sCardType + '\'' +
                ", cardBlance='" + cardBlance + '\'' +
                ", cardTranSeq='" + cardTranSeq + '\'' +
                ", macVersion='" + macVersion + '\'' +
                ", alglnd='" + alglnd + '\'' +
                ", randomNum='" + randomNum + '\'' +
                ", mac1='" + mac1 + '\'' +
                ", tac='" + tac + '\'' +
                ", cardAfterBalance='" + cardAfterBalance + '\'' +
                ", posId='" + posId + '\'' +
                ", messageDateTime='" + messageDateTime + '\'' +
                '}';
    }
}

/*
 * Serializable link between a user number, a platform and a third-party openID, with a free-text
 * info value. Both constructors store the values as given, without checks.
 */
package com.bs.flt.bill;

import java.io.Serializable;

public class OpenAccount implements Serializable {
    /**
     * 用户编号
     */
    private String userNo;
    /**
     * 平台编号
     */
    private String platform;
    /**
     * 第三方账号
     */
    private String openID;
    /**
     * 信息
     */
    private String info;

    public OpenAccount() {
    }

    /**
     * Arguments are stored in the order userNo, platform, openID, info, the same order toString
     * prints them.
     */
    public OpenAccount(String userNo, String platform, String openID, String info) {
        this.userNo = userNo;
        this.platform = platform;
        this.openID = openID;
        this.info = info;
    }

    public String getUserNo() {
        return userNo;
    }

    public void setUserNo(String userNo) {
        this.userNo = userNo;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getOpenID() {
        return openID;
    }

    public void setOpenID(String openID) {
        this.openID = openID;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    @Override
    public String toString() {
        // The printed label is Contact, not the class name.
        return "Contact{" +
                "userNo='" + userNo + '\'' +
                ", platform='" + platform + '\'' +
                ", openID='" + openID + '\'' +
                ", info='" + info + '\'' +
                '}';
    }
}

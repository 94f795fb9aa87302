/*
 * Holds one page of message records: the page number, a page total, a next-page flag and the
 * records themselves as nested DataBean objects. Nothing checks that page stays within pageSum or
 * that the list size fits a page; every value is taken as set.
 */
package com.bs.flt.Bean;

import java.util.List;

public class MessageResultBean {

    /**
     * Primitives default to 0 when unset, so a missing page number reads as page 0.
     */
    private int page;
    private int pageSum;
    /**
     * An int rather than a boolean; this class does not interpret its values.
     */
    private int nextStatus;
    /**
     * Stays null until setData is called, so an unset list is null rather than empty and callers
     * should test for null before iterating.
     */
    private List<DataBean> data;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSum() {
        return pageSum;
    }

    public void setPageSum(int pageSum) {
        this.pageSum = pageSum;
    }

    public int getNextStatus() {
        return nextStatus;
    }

    public void setNextStatus(int nextStatus) {
        this.nextStatus = nextStatus;
    }

    /**
     * Returns the stored list itself, so changes made through it also change this bean.
     */
    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * Static, so it can be created without an outer MessageResultBean instance; Gson can then
     * build each list element on its own.
     */
    public static class DataBean {

        private String platformNo;
        /**
         * pushStatus and deviceType are primitive ints, so absent values read as 0.
         */
        private int pushStatus;
        private String ordType;
        private String ordDate;
        private String notifyText;
        private String crtDateTime;
        private String accNum;
        /**
         * The accessors use CID while the field is cID; a field-based mapper such as Gson reads
         * the key cID.
         */
        private String cID;
        private int deviceType;
        private String notifyTitle;
        private String notifyType;
        private String pushDateTime;
        private String notifyContent;

        public String getPlatformNo() {
            return platformNo;
        }

        public void setPlatformNo(String platformNo) {
            this.platformNo = platformNo;
        }

        public int getPushStatus() {
            return pushStatus;
        }

        public void setPushStatus(int pushStatus) {
            this.pushStatus = pushStatus;
        }

        public String getOrdType() {
            return ordType;
        }

        public void setOrdType(String ordType) {
            this.ordType = ordType;
        }

        public String getNotifyText() {
            return notifyText;
        }

        public void setNotifyText(String notifyText) {
            this.notifyText = notifyText;
        }

        public String getCrtDateTime() {
            return crtDateTime;
        }

        public void setCrtDateTime(String crtDateTime) {
            this.crtDateTime = crtDateTime;
        }

        public String getAccNum() {
            return accNum;
        }

        public void setAccNum(String accNum) {
            this.accNum = accNum;
        }

        public int getDeviceType() {
            return deviceType;
        }

        public void setDeviceType(int deviceType) {
            this.deviceType = deviceType;
        }

        public String getNotifyTitle() {
            return notifyTitle;
        }

        public void setNotifyTitle(String notifyTitle) {
            this.notifyTitle = notifyTitle;
        }

        public String getNotifyType() {
            return notifyType;
        }

        public void setNotifyType(String notifyType) {
            this.notifyType = notifyType;
        }

        public String getPushDateTime() {
            return pushDateTime;
        }

        public void setPushDateTime(String pushDateTime) {
            this.pushDateTime = pushDateTime;
        }

        public String getCID() {
            return cID;
        }

        public void setCID(String cID) {
            this.cID = cID;
        }

        public String getNotifyContent() {
            return notifyContent;
        }

        public void setNotifyContent(String notifyContent) {
            this.notifyContent = notifyContent;
        }

        public String getOrdDate() {
            return ordDate;
        }

        public void setOrdDate(String ordDate) {
            this.ordDate = ordDate;
        }
    }
}

/*
 * Plain message holder with platform number, order type, title and content, all strings with
 * getters and setters and no validation. It is not Serializable, and toString prints it as
 * Msg{...} with all four fields.
 */
package com.bs.flt.bill;

/**
 * 消息实体2
 */
public class Message2 {

    /**
     * 平台号
     */
    private String platformNo;

    /**
     * 业务类型
     */
    private String orderType;


    /**
     * 标题
     */
    private String title;
    /**
     * Message body; it has no Javadoc, unlike the other fields.
     */
    private String content;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPlatformNo() {
        return platformNo;
    }

    public void setPlatformNo(String platformNo) {
        this.platformNo = platformNo;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }


    @Override
    public String toString() {
        return "Msg{" +
                "platformNo='" + platformNo + '\'' +
                ", orderType='" + orderType + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                '}';
    }
}

/*
 * Serializable news entry whose id, title, remark, image URL and launch time are all strings with
 * getters and setters.
 */
package com.bs.flt.bill;

import java.io.Serializable;

/**
 * 新闻(queryNewsByPage.json data[]); launchTime is yyyyMMddHHmmss.
 */
public class NewsItem implements Serializable {
    private String id;
    private String title;
    private String remark;
    private String imgUrl;
    /**
     * yyyyMMddHHmmss is fixed-width with the most significant part first, so comparing two values
     * as strings orders them by time.
     */
    private String launchTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getLaunchTime() {
        return launchTime;
    }

    public void setLaunchTime(String launchTime) {
        this.launchTime = launchTime;
    }
}

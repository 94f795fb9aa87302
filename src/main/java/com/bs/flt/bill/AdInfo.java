/*
 * Serializable ad entry that carries a title, an image URL and an open address, all with getters
 * and setters, plus the bundled drawable id res, which has a getter only.
 */
package com.bs.flt.bill;

import java.io.Serializable;

/**
 * 广告(queryAds.json data[]); res is a bundled drawable, 0 = none.
 */
public class AdInfo implements Serializable {
    private String title;
    private String imgUrl;
    private String openUrl;//URL编码的打开地址
    private int res;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getOpenUrl() {
        return openUrl;
    }

    public void setOpenUrl(String openUrl) {
        this.openUrl = openUrl;
    }

    public int getRes() {
        return res;
    }
}

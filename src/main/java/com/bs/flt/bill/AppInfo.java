/*
 * Serializable description of one app entry: its identifiers, URL, name key, local icon id, remote
 * icon URL, type, level and the new and added flags. Identity is by appName alone: equals and
 * hashCode both use only the name, so collections treat two entries with the same name as one even
 * when their ids differ.
 */
package com.bs.flt.bill;

import java.io.Serializable;

public class AppInfo implements Serializable {
    private String id;
    private String appId;//应用ID
    private String mbUrl;//URL地址
    private String appName;//应用名称KEY
    private int icon;//图标ID
    /**
     * Defaults to false; only setIsNew changes it.
     */
    private boolean isNew = false;// 是否是新应用
    private String appType;//应用所属类型
    private int appLevel;// 级别
    private String iconUrl;//图标地址
    /**
     * Starts false in both argument constructors and in the no-argument one.
     */
    private boolean hasAdd;//是否已添加

    public AppInfo() {
    }

    /**
     * Minimal entry for local display: only the name key and icon are set, the ids and URL stay
     * null.
     */
    public AppInfo(String appName, int icon) {
        this.appName = appName;
        this.icon = icon;
        this.hasAdd = false;
    }

    /**
     * Entry with id, URL, name and icon; type, level, icon URL and id stay unset.
     */
    public AppInfo(String appId, String mbUrl, String appName, int icon) {
        this.appId = appId;
        this.mbUrl = mbUrl;
        this.appName = appName;
        this.icon = icon;
        this.hasAdd = false;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMbUrl() {
        return mbUrl;
    }

    public void setMbUrl(String mbUrl) {
        this.mbUrl = mbUrl;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public boolean isHasAdd() {
        return hasAdd;
    }

    public void setHasAdd(boolean hasAdd) {
        this.hasAdd = hasAdd;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public int getAppLevel() {
        return appLevel;
    }

    public void setAppLevel(int appLevel) {
        this.appLevel = appLevel;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * The setter is named setIsNew while the getter is isNew.
     */
    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * Two instances are equal when they are the same class and have equal appName; id, appId, icon
     * and the other fields are ignored, so list lookups and removals match by name alone. One
     * without a name equals only itself.
     */
    @Override
    public boolean equals(Object object) {
        boolean isEquals;
        if (this == object) {
            isEquals = true;
        } else if (object == null || getClass() != object.getClass()) {
            isEquals = false;
        } else {
            AppInfo app = (AppInfo) object;
            if (app.getAppName() != null && app.getAppName().equals(appName)) {
                isEquals = true;
            } else {
                isEquals = false;
            }
        }
        return isEquals;

    }

    @Override
    public int hashCode() {
        // Matches equals: equal names give equal hashes. For example, two entries named the same
        // but with different appId land in the same bucket and a HashSet keeps only one. A null
        // name hashes to 0.
        return appName == null ? 0 : appName.hashCode();
    }

    @Override
    public String toString() {
        // The output omits iconUrl and isNew.
        return "App{" +
                "id='" + id + '\'' +
                ", appId='" + appId + '\'' +
                ", mbUrl='" + mbUrl + '\'' +
                ", appName='" + appName + '\'' +
                ", icon=" + icon +
                ", appType='" + appType + '\'' +
                ", appLevel=" + appLevel +
                ", hasAdd=" + hasAdd +
                '}';
    }

}

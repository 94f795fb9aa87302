/*
 * Holds a titled group of AppInfo entries. It stores the list reference it is given rather than a
 * copy, so later changes to that list show through getApps.
 */
package com.bs.flt.bill;

import java.util.List;

public class AppGroup {
    private String title;//组名
    private List<AppInfo> apps;//内含应用

    public AppGroup() {
    }

    public AppGroup(String title, List<AppInfo> apps) {
        this.title = title;
        this.apps = apps;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<AppInfo> getApps() {
        return apps;
    }

    public void setApps(List<AppInfo> apps) {
        this.apps = apps;
    }

    @Override
    public String toString() {
        // Nested apps print with their own toString, that is, one App{...} per entry.
        return "AppGroup{" +
                "title='" + title + '\'' +
                ", apps=" + apps +
                '}';
    }
}

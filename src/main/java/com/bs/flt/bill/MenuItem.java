/*
 * Immutable popup-menu row that pairs a title with a drawable resource id, both fixed at
 * construction.
 */
package com.bs.flt.bill;

/**
 * Row of a popup menu: title and icon drawable.
 */
public class MenuItem {
    private String title;
    private int iconRes;

    public MenuItem(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }
}

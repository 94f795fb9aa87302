/*
 * Event object that carries one NavAction, fixed at construction, with no setter to change it.
 */
package com.bs.flt.bill;

public class NavEvent {
    private NavAction type;

    public NavEvent(NavAction type) {
        this.type = type;
    }

    public NavAction getType() {
        return type;
    }

    public enum NavAction {
        LOGIN, REG, PAGEINFO, RECHARGE, RECORD, LOGOUT, BINDCARD, WXPAY_SUCCESS, WXPAY_FAIL, CARD_WRITE, AUTOLOGIN, MYAPP, BINDBANKCARD;
    }
}

/*
 * Carries the card_phone and trac_no pair from a JSON reply; the add-card screen parses its
 * code-request result into this bean and keeps only trac_no.
 */
package com.bs.flt.Bean;

public class TracNoBean {

    private String card_phone;
    private String trac_no;

    public String getCard_phone() {
        return card_phone;
    }

    public void setCard_phone(String card_phone) {
        this.card_phone = card_phone;
    }

    public String getTrac_no() {
        return trac_no;
    }

    public void setTrac_no(String trac_no) {
        this.trac_no = trac_no;
    }
}

/*
 * Immutable record whose fields are all set once by the constructor; the name and its pinyin are
 * readable through getters.
 */
package com.bs.flt.bill;

/**
 * Card issuer: code, brand name and its pinyin.
 */
public class IssuerInfo {
    private String issuerId;
    private String name;
    private String pinyin;

    public IssuerInfo(String issuerId, String name, String pinyin) {
        this.issuerId = issuerId;
        this.name = name;
        this.pinyin = pinyin;
    }

    public String getName() {
        return name;
    }

    public String getPinyin() {
        return pinyin;
    }
}

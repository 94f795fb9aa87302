/*
 * Maps one row of the xUtils "user" table. userNo is the primary key, so each user number occupies
 * at most one row, with its phone number and last login time alongside.
 */
package com.bs.flt.db;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A phone that has logged in on this device, one row per user number.
 */
@Table(name = "user")
public class UserEntity {
    /**
     * Primary key column; rows are found and replaced by this value, so it must be set before
     * saving.
     */
    @Column(name = "userNo", isId = true)
    private String userNo;
    @Column(name = "phoneNo")
    private String phoneNo;
    /**
     * yyyyMMddHHmmss
     */
    @Column(name = "lastLoginTime")
    private String lastLoginTime;

    public void setUserNo(String userNo) {
        this.userNo = userNo;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    /**
     * Kept as yyyyMMddHHmmss text, so stored values compare in time order as plain strings.
     */
    public void setLastLoginTime(String lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }
}

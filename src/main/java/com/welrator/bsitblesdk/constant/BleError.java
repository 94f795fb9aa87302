/*
 * Numbers the reader connection's states and its connection errors in one enum. getErrorCode
 * returns the number set on each constant, never its ordinal.
 */
package com.welrator.bsitblesdk.constant;

/**
 * 蓝牙连接状态与连接错误码（错误码 > 0，与 GATT 状态码一同上报）
 */
public enum BleError {
    STATE_DISCONNECT(0),
    STATE_CONNECTING(1),
    STATE_CONNECTED(2),
    STATE_SERVICE_DISCOVERY(3),
    STATE_CONNECTED_AND_READY(4),
    /**
     * Error codes start at 1001, so they never collide with the state numbers 0 to 4.
     */
    SERVICE_DISCOVERY_NOT_STARTED(1001),
    SERVICE_NOT_FOUND(1002),
    CHARACTERISTICS_NOT_FOUND(1003);

    /**
     * Fixed per constant, so reordering the constants leaves the codes unchanged.
     */
    private final int errorCode;

    BleError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

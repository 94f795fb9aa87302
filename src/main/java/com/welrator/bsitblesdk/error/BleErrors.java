/*
 * Maps Bluetooth state codes to message strings. Codes 101 to 103 have their own text; any other
 * code, such as 104, gets a generic message with the number appended.
 */
package com.welrator.bsitblesdk.error;

/**
 * 蓝牙状态码对应的提示（BleService.checkBluetoothState）
 */
public class BleErrors {

    public static String getErrorMsgByCode(int code) {
        switch (code) {
            case 101:
                return "设备不支持蓝牙";
            case 102:
                return "设备不支持低功耗蓝牙";
            case 103:
                return "蓝牙未开启";
            default:
                return "蓝牙状态异常：" + code;
        }
    }
}

/*
 * Holds shared constants: broadcast action names, plain key strings, and numeric status codes
 * whose values reuse the HTTP numbers 200, 503 and 404, plus 255 for an unknown device state.
 */
package com.welrator.bsitblesdk.constant;

/**
 * SDK 使用的相关常量
 */

public class BleConstants {


    /************************* SDK Action *********************************/

    /**
     * 设备连接通知消息
     */
    public static final String ACTION_CONNECT_CHANGE = "action.ble.connect.change";
    public static final String ACTION_SCAN_DEVICE = "action.ble.scan.device";

    public static final String ACTION_FIND_CARD = "action.ble.findcard";

    public static final String ACTION_SEND_APDU = "action.ble.sendapdu";

    public static final String SCAN_BLE_DEVICE = "scanBleDevice";

    /**
     * CODE_UNAVAILABLE below is the code BleClient passes to ErrorCallback.onError when a delayed
     * APDU packet fails to send.
     */
    public static final String CODE = "code";

    public static final String MSG = "msg";

    public static final String DATA = "data";


    /************************** SDK Status Code ***********************************/

    /**
     * 成功状态码
     */
    public static final int CODE_OK = 200;
    /**
     * 异常状态码
     */
    public static final int CODE_UNAVAILABLE = 503;

    /**
     * 未知的设备状态码
     */
    public static final int CODE_UNKNOWN = 255;

    public static final int CODE_NOT_FOUND = 404;

}

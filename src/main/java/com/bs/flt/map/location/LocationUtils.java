/*
 * Converts between the location SDK's point types and turns numeric location error codes into
 * user-facing messages. getErrorMessage is a plain lookup on the code, and toLatLngList builds on
 * toLatLng, so both conversions copy latitude and longitude the same way. No state is kept between
 * calls.
 */
package com.bs.flt.map.location;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * @description utils for location
 */

public class LocationUtils {
    /**
     * Codes 1 to 16 each map to a fixed Chinese message. Zero, negative or any other code falls to
     * the default unknown-error text, so the result is never null.
     */
    public static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case 1:
                return "请对定位传递的参数进行非空判断。";

            case 2:
                return "请重新尝试。";

            case 3:
                return "请对所连接网络进行全面检查，请求可能被篡改。";

            case 4:
                return "请检查设备网络是否通畅，检查通过接口设置的网络访问超时时间，建议采用默认的30秒。";

            case 5:
                return "您可以稍后再试，或检查网络链路是否存在异常。";

            case 6:
                return "定位服务返回定位失败。";

            case 7:
                return "KEY鉴权失败。";

            case 8:
                return "Android exception常规错误";

            case 9:
                return "定位初始化时出现异常。";

            case 10:
                return "定位客户端启动失败。";

            case 11:
                return "请检查是否安装SIM卡，设备很有可能连入了伪基站网络";

            case 12:
                return "请在设备的设置中开启app的定位权限。";

            case 13:
                return "定位失败，由于设备未开启WIFI模块或未插入SIM卡，且GPS当前不可用。";

            case 14:
                return "GPS 定位失败，由于设备当前 GPS 状态差。";

            case 15:
                return "定位结果被模拟导致定位失败。";

            case 16:
                return "当前POI检索条件、行政区划检索条件下，无可用地理围栏";

            default:
                return "定位未知错误";
        }
    }

    public static LatLng toLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

    /**
     * Returns a new list in the same order as points. An empty input gives an empty list.
     */
    public static ArrayList<LatLng> toLatLngList(List<LatLonPoint> points){
        ArrayList<LatLng> list = new ArrayList<>();
        for (LatLonPoint p : points){
            list.add(toLatLng(p));
        }
        return list;
    }
}

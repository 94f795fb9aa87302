/*
 * Shows a map with the device's location and plans a route from that location to the first result
 * of an address search in the current city. Location fixes arrive through the client started in
 * activate and set the start point; the asynchronous geocode search sent in onCreate sets the end
 * point and marks both points. The route buttons call planRoute with one of four modes, which
 * sends a bus, drive, walk or ride query, and the matching callback clears the map and draws the
 * first path found. The map view must receive each lifecycle call, and pausing stops and discards
 * the location client.
 */
package com.bs.flt.activity;

import android.os.Bundle;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.bs.flt.R;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.map.location.LocationUtils;
import com.bs.flt.map.overlay.BusRouteOverlay;
import com.bs.flt.map.overlay.DriveRouteOverlay;
import com.bs.flt.map.overlay.RideRouteOverlay;
import com.bs.flt.map.overlay.WalkRouteOverlay;
import com.bs.flt.payment.ApiConfig;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_map)
public class MapActivity extends BaseActivity implements AMapLocationListener, LocationSource,
        GeocodeSearch.OnGeocodeSearchListener, RouteSearch.OnRouteSearchListener {
    @ViewInject(R.id.map)
    private MapView mapView;

    /**
     * Null until onCreate fetches it from the map view; the geocode and route callbacks all draw
     * on it.
     */
    private AMap aMap;
    /**
     * Set by activate and cleared by deactivate; fixes reach the map's location dot only while it
     * is non-null.
     */
    private LocationSource.OnLocationChangedListener locationListener;
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;
    private GeocodeSearch geocodeSearch;
    /**
     * startPoint is replaced on every successful fix, while endPoint is set by the geocode result;
     * planRoute needs both.
     */
    private LatLonPoint startPoint;// 起点
    private LatLonPoint endPoint;// 终点
    private RouteSearch routeSearch;

    /**
     * Mode codes passed to planRoute; any other value sends no query.
     */
    private final int busMode = 1;
    private final int driveMode = 2;
    private final int walkMode = 3;
    private final int rideMode = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map view gets onCreate with the saved state before getMap is used below; the resume,
        // pause, save and destroy overrides forward the matching calls.
        mapView.onCreate(savedInstanceState);

        // Guards the one-time setup of the map, the geocode search and the route search.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.setLocationSource(this);// 设置定位监听
            aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
            aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
            aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

            geocodeSearch = new GeocodeSearch(this);
            geocodeSearch.setOnGeocodeSearchListener(this);

            // This searches for the keyword within the city in ApiConfig.currentCity; the first
            // match becomes the route's end point in onGeocodeSearched.
            GeocodeQuery query = new GeocodeQuery("银行", ApiConfig.currentCity);

            // 地理编码查询
            geocodeSearch.getFromLocationNameAsyn(query);

            routeSearch = new RouteSearch(this);
            routeSearch.setRouteSearchListener(this);
        }
    }

    /**
     * Registered by annotation for the back button and the four route buttons; the route buttons
     * differ only in the mode passed to planRoute.
     */
    @Event(value = {R.id.common_head_btn_left, R.id.map_route_bus, R.id.map_route_drive, R.id.map_route_walk,
            R.id.map_route_ride})
    private void handleEvent(View view) {
        // The keyboard is hidden before any of the buttons is handled.
        super.hideKeyboard(view);
        switch (view.getId()) {
            case R.id.common_head_btn_left://返回
                onBackPressed();
                break;
            case R.id.map_route_bus://公交路线
                planRoute(busMode);
                break;
            case R.id.map_route_drive://驾车路线
                planRoute(driveMode);
                break;
            case R.id.map_route_walk://步行路线
                planRoute(walkMode);
                break;
            case R.id.map_route_ride://骑行路线
                planRoute(rideMode);
                break;
        }
    }

    private void planRoute(int mode) {
        // A route needs both ends: the start waits for a successful location fix and the end for
        // the geocode result, so pressing a route button earlier only shows a toast.
        if (startPoint == null) {
            showToast("起点未设置");
        } else if (endPoint == null) {
            showToast("终点未设置");
        } else {
            RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(startPoint, endPoint);
            switch (mode) {
                case busMode:
                    // 第一个参数表示路径规划的起点和终点，第二个参数表示公交查询模式，第三个参数表示公交查询城市，第四个参数表示是否计算夜班车，0表示不计算
                    RouteSearch.BusRouteQuery busQuery = new RouteSearch.BusRouteQuery(fromAndTo, RouteSearch.BusDefault, ApiConfig.currentCity, 0);
                    routeSearch.calculateBusRouteAsyn(busQuery);// 异步路径规划公交模式查询
                    break;
                case driveMode:
                    RouteSearch.DriveRouteQuery driveQuery = new RouteSearch.DriveRouteQuery(fromAndTo, RouteSearch.DrivingDefault, null, null, "");
                    routeSearch.calculateDriveRouteAsyn(driveQuery);// 异步路径规划驾车模式查询
                    break;
                case walkMode:
                    RouteSearch.WalkRouteQuery walkQuery = new RouteSearch.WalkRouteQuery(fromAndTo, RouteSearch.WalkDefault);
                    routeSearch.calculateWalkRouteAsyn(walkQuery);// 异步路径规划步行模式查询
                    break;
                case rideMode:
                    RouteSearch.RideRouteQuery rideQuery = new RouteSearch.RideRouteQuery(fromAndTo, RouteSearch.RidingDefault);
                    routeSearch.calculateRideRouteAsyn(rideQuery);// 异步路径规划骑行模式查询
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // locationClient may already be null here, because onPause ran deactivate.
        super.onDestroy();
        mapView.onDestroy();
        if (locationClient != null) {
            locationClient.onDestroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Location stops on every pause and deactivate leaves locationClient null, so a later
        // activate builds and starts a new client.
        deactivate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 位置监听
     *
     * @param listener
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        // The listener is replaced on every call, but a client is built and started only when none
        // exists, so repeated calls do not start a second one.
        locationListener = listener;
        if (locationClient == null) {
            // 初始化location
            locationClient = new AMapLocationClient(this);
            locationOption = new AMapLocationClientOption();
            // 设置定位监听
            locationClient.setLocationListener(this);
            // 设置为高精度定位模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 设置定位参数
            locationClient.setLocationOption(locationOption);
            // 开始定位
            locationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {
        // With the listener cleared first, a fix that still arrives is ignored by
        // onLocationChanged.
        locationListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        // Null here makes the next activate build a fresh client instead of reusing the destroyed
        // one.
        locationClient = null;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Fixes are dropped while no listener is set, such as after onPause; a failed fix is
        // logged and reported with a readable message for its error code.
        if (locationListener != null && aMapLocation != null) {
            if (aMapLocation != null && aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                locationListener.onLocationChanged(aMapLocation);// 显示系统小蓝点
                // Each successful fix overwrites the start point, so planRoute uses the most
                // recent location.
                startPoint = new LatLonPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            } else {
                LogUtils.logDebug(
                        String.format("location Error, ErrCode:%d, errInfo:%s", aMapLocation.getErrorCode(), aMapLocation.getErrorInfo()));
                showToast(String.format("定位失败！%s", LocationUtils.getErrorMessage(aMapLocation.getErrorCode())));
            }
        }
    }

    /**
     * No reverse geocoding is requested in this class, so this callback has no work.
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {

    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
        // Three outcomes: a failed search shows the error code, a successful search with no
        // addresses shows a not-found toast, and otherwise the first address is used.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getGeocodeAddressList() != null
                    && result.getGeocodeAddressList().size() > 0) {
                GeocodeAddress address = result.getGeocodeAddressList().get(0);
                LatLonPoint point = address.getLatLonPoint();
                endPoint = address.getLatLonPoint();// 终点经纬度
                LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
                // Zoom level 15 centres the map closely on the found address.
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));// 设置当前地图显示为搜索位置
                // 添加marker
                aMap.addMarker(
                        new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.end)));
                // 添加marker（定位可能尚未返回）
                if (startPoint != null) {
                    aMap.addMarker(new MarkerOptions()
                            .position(new LatLng(startPoint.getLatitude(), startPoint.getLongitude()))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.start)));
                }

                showToast(String.format("经纬度值:%s,位置描述:%s", address.getLatLonPoint(), address.getFormatAddress()));
            } else {
                showToast("未找到地址");
            }
        } else {
            showToast("错误代码:" + rCode);
        }
    }

    /**
     * 公交路径规划
     */
    @Override
    public void onBusRouteSearched(BusRouteResult result, int errorCode) {
        // Clearing first removes the start and end markers and any earlier route, so only the new
        // route stays on the map; the drive, walk and ride callbacks do the same.
        aMap.clear();
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            // A null result, a null path list and an empty list all end in the same no-data toast.
            if (result != null && result.getPaths() != null) {
                if (result.getPaths().size() > 0) {
                    // Only the first path is drawn, even when the search returns several.
                    final BusPath busPath = result.getPaths().get(0);
                    BusRouteOverlay busOverlay = new BusRouteOverlay(this, aMap, busPath,
                            result.getStartPos(), result.getTargetPos());
                    busOverlay.removeFromMap();// 去掉公交模式图层
                    busOverlay.addToMap(); // 添加图层到地图上
                    busOverlay.zoomToSpan();// 显示地图上能够显示的线路范围
                } else {
                    showToast("对不起，没有搜索到相关数据！");
                }
            } else {
                showToast("对不起，没有搜索到相关数据！");
            }
        } else {
            showToast("错误:" + errorCode);
        }
    }

    /**
     * 驾驶路径规划
     */
    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
        aMap.clear();
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getPaths() != null) {
                if (result.getPaths().size() > 0) {
                    final DrivePath drivePath = result.getPaths().get(0);
                    DriveRouteOverlay drivingRouteOverlay = new DriveRouteOverlay(this, aMap,
                            drivePath, result.getStartPos(), result.getTargetPos(), null);
                    // Start and end markers are hidden and traffic colouring of the line is turned
                    // on only for driving; the other three overlays get no such settings.
                    drivingRouteOverlay.setMarkersVisible(false);// 不显示起点终点图层
                    drivingRouteOverlay.setTrafficLineEnabled(true);
                    drivingRouteOverlay.removeFromMap();// 去掉驾车模式图层
                    drivingRouteOverlay.addToMap();// 添加图层到地图上
                    drivingRouteOverlay.zoomToSpan();// 显示地图上能够显示的线路范围
                } else {
                    showToast("对不起，没有搜索到相关数据！");
                }
            } else {
                showToast("对不起，没有搜索到相关数据！");
            }
        } else {
            showToast("错误:" + errorCode);
        }
    }

    /**
     * 步行路径规划
     */
    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
        aMap.clear();
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getPaths() != null) {
                if (result.getPaths().size() > 0) {
                    // As for the bus route, only the first walking path is drawn and the camera is
                    // fitted to it.
                    final WalkPath walkPath = result.getPaths().get(0);
                    WalkRouteOverlay walkRouteOverlay = new WalkRouteOverlay(this, aMap, walkPath,
                            result.getStartPos(), result.getTargetPos());
                    walkRouteOverlay.removeFromMap();
                    walkRouteOverlay.addToMap();
                    walkRouteOverlay.zoomToSpan();
                } else {
                    showToast("对不起，没有搜索到相关数据！");
                }
            } else {
                showToast("对不起，没有搜索到相关数据！");
            }
        } else {
            showToast("错误:" + errorCode);
        }
    }

    /**
     * 骑行路径规划
     */
    @Override
    public void onRideRouteSearched(RideRouteResult result, int errorCode) {
        aMap.clear();
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getPaths() != null) {
                if (result.getPaths().size() > 0) {
                    // As for the other modes, only the first riding path is drawn.
                    final RidePath ridePath = result.getPaths().get(0);
                    RideRouteOverlay rideRouteOverlay = new RideRouteOverlay(this, aMap, ridePath,
                            result.getStartPos(), result.getTargetPos());
                    // All four callbacks use the same order: remove the overlay, add it, then fit
                    // the camera to the route.
                    rideRouteOverlay.removeFromMap();
                    rideRouteOverlay.addToMap();
                    rideRouteOverlay.zoomToSpan();
                } else {
                    showToast("对不起，没有搜索到相关数据！");
                }
            } else {
                showToast("对不起，没有搜索到相关数据！");
            }
        } else {
            showToast("错误:" + errorCode);
        }
    }
}

/*
 * Runs the map screen with AMap's map, route-search and geocoder classes instrumented and
 * shadowed, so that no request reaches a host. DrawnMap records each line and marker the app adds
 * as a short string and then lets AMap add it; AskedRoute and AskedPlace keep the query instead of
 * sending it. The test plays the host by building result objects and passing them to the
 * activity's listener callbacks, then checks the toasts and what was drawn. The static fields are
 * shared between shadows and test: a route tap must set AskedRoute.asked before ends() is called,
 * and drew() clears the drawn list after each check.
 */
package com.bs.flt.activity;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.BusStep;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RideStep;
import com.amap.api.services.route.RouteBusLineItem;
import com.amap.api.services.route.RouteBusWalkItem;
import com.amap.api.services.route.RouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.TMC;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.api.services.route.WalkStep;
import com.bs.flt.AppDriver;
import com.bs.flt.R;
import com.bs.flt.payment.ApiConfig;

import com.bs.flt.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.Backend;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.util.reflector.Reflector.reflector;

/** X1: the map. AMap's hosts answer nothing here: the test answers what the app asks, through its listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.amap.api.maps", "com.amap.api.services.route", "com.amap.api.services.geocoder"},
        shadows = {MapActivityTest.DrawnMap.class, MapActivityTest.AskedRoute.class, MapActivityTest.AskedPlace.class})
public class MapActivityTest {
    // FIX is the location the test reports for the device, and BANK is where the geocode answer
    // places the bank.
    private static final LatLonPoint FIX = new LatLonPoint(26.08, 119.30), BANK = new LatLonPoint(26.09, 119.31);

    /** Notes what the app draws on the map (AMap draws nothing without GL), then lets AMap draw it. */
    @Implements(AMap.class)
    public static class DrawnMap {
        /**
         * Static, so items from every map instance pile up here until drew() compares the list and
         * clears it.
         */
        static final List<String> drawn = new ArrayList<>();
        @RealObject
        AMap real;

        @Implementation
        protected Polyline addPolyline(PolylineOptions line) {
            List<LatLng> points = line.getPoints();
            drawn.add(String.format("line %.2f %x", points.get(points.size() - 1).latitude, line.getColor()));
            // The reflector's @Direct method calls AMap's own addPolyline instead of this shadow,
            // so the call does not loop back into the shadow.
            return reflector(Real.class, real).addPolyline(line);
        }

        @Implementation
        protected Marker addMarker(MarkerOptions marker) {
            drawn.add(String.format("marker %.2f", marker.getPosition().latitude));
            return reflector(Real.class, real).addMarker(marker);
        }

        @ForType(AMap.class)
        interface Real {
            @Direct
            Polyline addPolyline(PolylineOptions line);

            @Direct
            Marker addMarker(MarkerOptions marker);
        }
    }

    /** Keeps the route the app asks AMap's search host for; the test answers it. */
    @Implements(RouteSearch.class)
    public static class AskedRoute {
        /**
         * Holds the start and end of the last route asked for, whatever its kind. Nothing is sent
         * and no callback fires until the test calls one.
         */
        static RouteSearch.FromAndTo asked;

        @Implementation
        protected void calculateBusRouteAsyn(RouteSearch.BusRouteQuery query) {
            asked = query.getFromAndTo();
        }

        @Implementation
        protected void calculateDriveRouteAsyn(RouteSearch.DriveRouteQuery query) {
            asked = query.getFromAndTo();
        }

        @Implementation
        protected void calculateWalkRouteAsyn(RouteSearch.WalkRouteQuery query) {
            asked = query.getFromAndTo();
        }

        @Implementation
        protected void calculateRideRouteAsyn(RouteSearch.RideRouteQuery query) {
            asked = query.getFromAndTo();
        }
    }

    @Implements(GeocodeSearch.class)
    public static class AskedPlace {
        /**
         * The last geocode query the activity made. The test reads its name and city, and passes
         * it back in the GeocodeResult.
         */
        static GeocodeQuery asked;

        @Implementation
        protected void getFromLocationNameAsyn(GeocodeQuery query) {
            asked = query;
        }
    }

    @Before
    public void start() throws Exception {
        Backend.start();
        AppDriver.newProcess();
    }

    @After
    public void stop() {
        Backend.stop();
    }

    // A two-point line from FIX due north to the given latitude. Its last point's latitude is what
    // appears in the drawn list, so each step's line can be told apart.
    private static List<LatLonPoint> leg(double lat) {
        return Arrays.asList(FIX, new LatLonPoint(lat, 119.30));
    }

    /** The host's answer to the route asked: it runs between the asked points. */
    private static <T extends RouteResult> T ends(T result) {
        // Copies the points the app asked for into the result, as a real answer would carry them.
        // If no route was asked since the last call, asked is null and this throws.
        result.setStartPos(AskedRoute.asked.getFrom());
        result.setTargetPos(AskedRoute.asked.getTo());
        // Cleared so that every answer needs a fresh tap, and an answer can't reuse an old query.
        AskedRoute.asked = null;
        return result;
    }

    private static void drew(String... items) {
        // Compares the exact order of draws. With no arguments it asserts that nothing was drawn
        // since the last check.
        assertEquals(Arrays.asList(items), DrawnMap.drawn);
        DrawnMap.drawn.clear();
    }

    @Test
    public void locatesFindsTheBankAndDrawsEachKindOfRoute() throws Exception {
        // Set before the activity starts, because the geocode query made on start takes its city
        // from this field.
        ApiConfig.currentCity = "福州";
        MapActivity map = Robolectric.setupActivity(MapActivity.class);
        assertEquals("银行 福州", AskedPlace.asked.getLocationName() + " " + AskedPlace.asked.getCity());
        AppDriver.tap(map, R.id.map_route_bus);
        // Asking for a route before any location has arrived only shows this toast, and no route
        // query is made.
        assertEquals("起点未设置", ShadowToast.getTextOfLatestToast());
        AMapLocation fix = new AMapLocation("lbs");
        // A fix that carries an error code shows the permission toast and does not set the
        // location.
        fix.setErrorCode(12);
        map.onLocationChanged(fix);
        assertEquals("定位失败！请在设备的设置中开启app的定位权限。", ShadowToast.getTextOfLatestToast());
        fix = new AMapLocation("lbs");
        fix.setLatitude(FIX.getLatitude());
        fix.setLongitude(FIX.getLongitude());
        map.onLocationChanged(fix);
        // A fix without an error moves the map's my-location to it, here to latitude 26.08.
        assertEquals(26.08, ((MapView) map.findViewById(R.id.map)).getMap().getMyLocation().getLatitude(), 1e-9);

        GeocodeAddress bank = new GeocodeAddress();
        bank.setLatLonPoint(BANK);
        bank.setFormatAddress("福州市鼓楼区银行");
        map.onGeocodeSearched(new GeocodeResult(AskedPlace.asked, singletonList(bank)), 1000);
        assertEquals("经纬度值:26.09,119.31,位置描述:福州市鼓楼区银行", ShadowToast.getTextOfLatestToast());
        // The bank marker (26.09) is drawn first, then the marker for the current location
        // (26.08).
        drew("marker 26.09", "marker 26.08");

        AppDriver.tap(map, R.id.map_route_bus);
        BusStep busStep = new BusStep();
        busStep.setWalk(new RouteBusWalkItem());
        WalkStep toStop = new WalkStep();
        toStop.setPolyline(leg(26.11));
        busStep.getWalk().setSteps(singletonList(toStop));
        RouteBusLineItem line = new RouteBusLineItem();
        line.setPolyline(leg(26.12));
        busStep.setBusLines(singletonList(line));
        BusPath busPath = new BusPath();
        busPath.setSteps(singletonList(busStep));
        BusRouteResult bus = ends(new BusRouteResult());
        bus.setPaths(singletonList(busPath));
        map.onBusRouteSearched(bus, 1000);
        // The walk to the stop is drawn, then the bus line, then start and end markers. The line
        // colours differ, as "ff6db74d" and "ff537edc" show.
        drew("line 26.11 ff6db74d", "line 26.12 ff537edc", "marker 26.08", "marker 26.09");

        AppDriver.tap(map, R.id.map_route_drive);
        DriveStep driveStep = new DriveStep();
        driveStep.setPolyline(leg(26.13));
        TMC jam = new TMC();
        jam.setStatus("拥堵");
        jam.setPolyline(leg(26.14));
        driveStep.setTMCs(singletonList(jam));
        DrivePath drivePath = new DrivePath();
        drivePath.setSteps(singletonList(driveStep));
        DriveRouteResult drive = ends(new DriveRouteResult());
        drive.setPaths(singletonList(drivePath));
        map.onDriveRouteSearched(drive, 1000);
        // Only the TMC segment marked 拥堵 appears, in colour ffff0000. The step's own line (26.13)
        // is absent and no markers are drawn.
        drew("line 26.14 ffff0000");

        AppDriver.tap(map, R.id.map_route_walk);
        WalkStep walkStep = new WalkStep();
        walkStep.setPolyline(leg(26.15));
        WalkPath walkPath = new WalkPath();
        walkPath.setSteps(singletonList(walkStep));
        WalkRouteResult walk = ends(new WalkRouteResult());
        walk.setPaths(singletonList(walkPath));
        map.onWalkRouteSearched(walk, 1000);
        // A walk route draws its step line followed by the start and end markers.
        drew("line 26.15 ff6db74d", "marker 26.08", "marker 26.09");

        AppDriver.tap(map, R.id.map_route_ride);
        RideStep rideStep = new RideStep();
        rideStep.setPolyline(leg(26.16));
        RidePath ridePath = new RidePath();
        ridePath.setSteps(singletonList(rideStep));
        RideRouteResult ride = ends(new RideRouteResult());
        ride.setPaths(singletonList(ridePath));
        map.onRideRouteSearched(ride, 1000);
        drew("line 26.16 ff537edc", "marker 26.08", "marker 26.09");

        // The same result is reused with no paths, and it needs no fresh query because ends() is
        // not called again.
        ride.setPaths(Collections.<RidePath>emptyList());
        map.onRideRouteSearched(ride, 1000);
        assertEquals("对不起，没有搜索到相关数据！", ShadowToast.getTextOfLatestToast());
        // The no-data toast is the only effect: nothing new is drawn on the map.
        drew();
    }
}

/*
 * Draws one driving path on the route overlay. Each step is drawn either as its traffic segments
 * coloured by status, or as a single ROUTE_COLOR line, and then a marker is placed on every via
 * point. Traffic colouring stays off until setTrafficLineEnabled(true) is called, and addLines
 * reads the flag when it runs. The via-point list may be null, in which case no markers are added.
 */
package com.bs.flt.map.overlay;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.TMC;
import com.bs.flt.map.location.LocationUtils;

import java.util.List;

/**
 * Driving route, optionally coloured by traffic, with markers on its via points.
 */
public class DriveRouteOverlay extends RouteOverlay {
    private final DrivePath path;
    private final List<LatLonPoint> throughPoints;
    private boolean trafficLine;

    public DriveRouteOverlay(Context context, AMap aMap, DrivePath path, LatLonPoint start, LatLonPoint target,
                             List<LatLonPoint> throughPoints) {
        super(aMap, start, target);
        this.path = path;
        this.throughPoints = throughPoints;
    }

    public void setTrafficLineEnabled(boolean enabled) {
        trafficLine = enabled;
    }

    @Override
    protected void addLines() {
        for (DriveStep step : path.getSteps()) {
            // Uses the plain step line when traffic colouring is off or the step has no traffic
            // data, so every step is drawn exactly once.
            if (trafficLine && step.getTMCs() != null && !step.getTMCs().isEmpty()) {
                for (TMC tmc : step.getTMCs()) {
                    addLine(tmc.getPolyline(), trafficColor(tmc.getStatus()));
                }
            } else {
                addLine(step.getPolyline(), ROUTE_COLOR);
            }
        }
        if (throughPoints != null) {
            for (LatLonPoint point : throughPoints) {
                // Via points are converted to map coordinates with LocationUtils before they are
                // marked.
                addMarker(LocationUtils.toLatLng(point), 0);
            }
        }
    }

    /**
     * Maps the traffic status text to a colour: smooth gives green, slow gives yellow, congested
     * gives red, and severe congestion gets its own fixed colour. Any other status, including
     * null, gets ROUTE_COLOR.
     */
    private static int trafficColor(String status) {
        if ("畅通".equals(status)) {
            return Color.GREEN;
        } else if ("缓行".equals(status)) {
            return Color.YELLOW;
        } else if ("拥堵".equals(status)) {
            return Color.RED;
        } else if ("严重拥堵".equals(status)) {
            return 0xFF990033;
        }
        return ROUTE_COLOR;
    }
}

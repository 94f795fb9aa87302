/*
 * Turns one bus path into polylines on the route overlay, drawing steps in the path's order. Each
 * step's walking sub-steps are drawn with WALK_COLOR and its bus lines with ROUTE_COLOR. The
 * constructor passes the map and the two end points to the base class, and addLines supplies the
 * route lines for it.
 */
package com.bs.flt.map.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusStep;
import com.amap.api.services.route.RouteBusLineItem;
import com.amap.api.services.route.WalkStep;

/**
 * Bus route: walking legs and bus rides in their own colours.
 */
public class BusRouteOverlay extends RouteOverlay {
    private final BusPath path;

    public BusRouteOverlay(Context context, AMap aMap, BusPath path, LatLonPoint start, LatLonPoint target) {
        super(aMap, start, target);
        this.path = path;
    }

    @Override
    protected void addLines() {
        for (BusStep step : path.getSteps()) {
            // A step may have only a walk or only a ride, so each part is null-checked separately
            // and a missing part is simply skipped.
            if (step.getWalk() != null) {
                for (WalkStep walk : step.getWalk().getSteps()) {
                    addLine(walk.getPolyline(), WALK_COLOR);
                }
            }
            if (step.getBusLines() != null) {
                for (RouteBusLineItem line : step.getBusLines()) {
                    addLine(line.getPolyline(), ROUTE_COLOR);
                }
            }
        }
    }
}

/*
 * Draws a cycling route. RouteOverlay.addToMap calls addLines here, which passes each step's
 * polyline to addLine in the shared route colour, so every step becomes a line of its own.
 */
package com.bs.flt.map.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideStep;

/**
 * Cycling route.
 */
public class RideRouteOverlay extends RouteOverlay {
    private final RidePath path;

    public RideRouteOverlay(Context context, AMap aMap, RidePath path, LatLonPoint start, LatLonPoint target) {
        super(aMap, start, target);
        this.path = path;
    }

    @Override
    protected void addLines() {
        // A step whose polyline is null or empty draws nothing, because addLine skips it.
        for (RideStep step : path.getSteps()) {
            addLine(step.getPolyline(), ROUTE_COLOR);
        }
    }
}

/*
 * Draws a walking route the same way as the cycling overlay, one line per step, but in the walking
 * colour. RouteOverlay.addToMap triggers addLines and keeps the lines for removal and zooming.
 */
package com.bs.flt.map.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;

/**
 * Walking route.
 */
public class WalkRouteOverlay extends RouteOverlay {
    private final WalkPath path;

    public WalkRouteOverlay(Context context, AMap aMap, WalkPath path, LatLonPoint start, LatLonPoint target) {
        super(aMap, start, target);
        this.path = path;
    }

    @Override
    protected void addLines() {
        for (WalkStep step : path.getSteps()) {
            addLine(step.getPolyline(), WALK_COLOR);
        }
    }
}

/*
 * Keeps one planned route on an AMap. addToMap asks the subclass's addLines for the route lines,
 * each drawn through addLine, and then adds start and end markers unless they were hidden
 * beforehand. Every polyline and marker added is kept so removeFromMap can take them all off.
 * Every drawn point is kept so zoomToSpan can fit the camera to the whole route. The three lists
 * are the only state these calls share, so zoomToSpan after removeFromMap frames just the start
 * and end.
 */
package com.bs.flt.map.overlay;


import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.bs.flt.R;
import com.bs.flt.map.location.LocationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A planned route drawn on the map: its lines (added by each route type in addLines), start and
 * end markers, and the camera span that shows them all.
 */
public abstract class RouteOverlay {
    protected static final int WALK_COLOR = 0xFF6DB74D;
    protected static final int ROUTE_COLOR = 0xFF537EDC;

    protected final AMap aMap;
    private final LatLng start;
    private final LatLng end;
    private final List<Polyline> lines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    /**
     * Every point of every drawn line, in drawing order; only zoomToSpan reads it.
     */
    private final List<LatLng> points = new ArrayList<>();
    /**
     * Read only inside addToMap, so setMarkersVisible must be called before it; changing the flag
     * later neither adds nor removes markers.
     */
    private boolean markersVisible = true;

    protected RouteOverlay(AMap aMap, LatLonPoint start, LatLonPoint end) {
        this.aMap = aMap;
        this.start = LocationUtils.toLatLng(start);
        this.end = LocationUtils.toLatLng(end);
    }

    protected abstract void addLines();

    protected void addLine(List<LatLonPoint> polyline, int color) {
        // A null or empty step is skipped, so neither the map nor points gets an empty line.
        if (polyline == null || polyline.isEmpty()) {
            return;
        }
        List<LatLng> line = LocationUtils.toLatLngList(polyline);
        points.addAll(line);
        // Each line is drawn 18 wide, and its Polyline is kept so removeFromMap can take it off.
        lines.add(aMap.addPolyline(new PolylineOptions().addAll(line).color(color).width(18)));
    }

    protected void addMarker(LatLng position, int icon) {
        // An icon of 0 names no resource and falls back to the SDK's default marker; any other
        // value is loaded as a drawable resource.
        markers.add(aMap.addMarker(new MarkerOptions().position(position).icon(icon == 0
                ? BitmapDescriptorFactory.defaultMarker() : BitmapDescriptorFactory.fromResource(icon))));
    }

    public void setMarkersVisible(boolean visible) {
        markersVisible = visible;
    }

    public void addToMap() {
        // Each call adds a fresh set of lines and markers to the lists; removeFromMap takes off
        // all of them.
        addLines();
        if (markersVisible) {
            addMarker(start, R.drawable.start);
            addMarker(end, R.drawable.end);
        }
    }

    public void removeFromMap() {
        for (Polyline line : lines) {
            line.remove();
        }
        for (Marker marker : markers) {
            marker.remove();
        }
        // The lists are emptied after the removal, so a later addToMap starts from nothing.
        lines.clear();
        markers.clear();
        points.clear();
    }

    public void zoomToSpan() {
        // Start and end are always included, even when the markers are hidden, so the bounds never
        // lack points.
        LatLngBounds.Builder bounds = LatLngBounds.builder().include(start).include(end);
        for (LatLng point : points) {
            bounds.include(point);
        }
        // Animates to the bounds with 100 pixels of padding on each side.
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100));
    }
}

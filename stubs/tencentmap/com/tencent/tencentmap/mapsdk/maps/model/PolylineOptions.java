// Stand-in for the Tencent map SDK public API (not served by any registry): plain Java, only the
// members the app calls, with real state; no map engine, no tiles.
package com.tencent.tencentmap.mapsdk.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<LatLng>();
    private int color;

    public PolylineOptions setLatLngs(List<LatLng> latLngs) {
        points.clear();
        points.addAll(latLngs);
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public int getColor() {
        return color;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}

/*
 * Projects a GeoPoint given in microdegrees onto integer Mercator engine coordinates, with x
 * growing east and y growing south.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Point;

public class MercatorProjection {
    public static Point toEnginePoint(GeoPoint geoCenter) {
        double dblLatitude = ((double) geoCenter.getLatitudeE6()) / 1E6;
        double dblLongitude = ((double) geoCenter.getLongitudeE6()) / 1E6;

        double dblMercatorLat = Math.log(Math.tan((90.0 + dblLatitude) * 0.008726646259971648)) / 0.01745329238474369;

        Point engineCenter = new Point();
        // Example: longitude 0 gives x = 180 / 360 × 268435456 = 134217728, the middle of the
        // range.
        engineCenter.x = (int) ((dblLongitude + 180.0) / 360.0 * 2.68435456E08);
        engineCenter.y = (int) ((180.0 - dblMercatorLat) / 360.0 * 2.68435456E08);

        return engineCenter;
    }
}

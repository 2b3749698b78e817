// Stand-in for the Tencent map SDK public API (not served by any registry): plain Java, only the
// members the app calls, with real state; no map engine, no tiles.
package com.tencent.tencentmap.mapsdk.maps;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;

/** A camera change; {@link #applyTo} computes the camera it leads to (Web Mercator, 256 px tiles). */
public final class CameraUpdate {
    static final int NEW_LAT_LNG = 0;
    static final int ZOOM_TO = 1;
    static final int NEW_LAT_LNG_BOUNDS = 2;

    private final int type;
    private final LatLng latLng;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(int type, LatLng latLng, float zoom, LatLngBounds bounds, int width, int height,
            int padding) {
        this.type = type;
        this.latLng = latLng;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** Width and height 0 mean the size of the map view, given as viewWidth and viewHeight. */
    CameraPosition applyTo(CameraPosition camera, int viewWidth, int viewHeight, float minZoom,
            float maxZoom) {
        CameraPosition.Builder builder = CameraPosition.builder(camera);
        if (type == NEW_LAT_LNG) {
            builder.target(latLng);
        } else if (type == ZOOM_TO) {
            builder.zoom(clamp(zoom, minZoom, maxZoom));
        } else {
            int w = (width > 0 ? width : viewWidth) - 2 * padding;
            int h = (height > 0 ? height : viewHeight) - 2 * padding;
            double spanX = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
            double spanY = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
            double fit = maxZoom;
            if (w > 0 && spanX > 0) {
                fit = Math.min(fit, log2(w / (256 * spanX)));
            }
            if (h > 0 && spanY > 0) {
                fit = Math.min(fit, log2(h / (256 * spanY)));
            }
            builder.target(bounds.getCenter()).zoom(clamp((float) fit, minZoom, maxZoom));
        }
        return builder.build();
    }

    /** The point's y on the Mercator world, 0 at the equator and growing northwards, 1 per world. */
    static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)) / (2 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}

// Stand-in for the old AutoNavi map SDK (com.amap.mapapi), which no registry serves: only the members the app calls.
// It keeps the Google Maps v1 stand-in's shape (stubs/googlemaps) and builds on it.
package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;

/** Web Mercator with 256-pixel tiles, as the Google-shaped one, giving this SDK's points. */
public class Projection extends com.google.android.maps.Projection {
	Projection(com.google.android.maps.GeoPoint center, int zoom, int width, int height) {
		super(center, zoom, width, height);
	}

	@Override
	public GeoPoint fromPixels(int x, int y) {
		com.google.android.maps.GeoPoint p = super.fromPixels(x, y);
		return new GeoPoint(p.getLatitudeE6(), p.getLongitudeE6());
	}
}

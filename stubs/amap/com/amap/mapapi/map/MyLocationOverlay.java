// Stand-in for the old AutoNavi map SDK (com.amap.mapapi), which no registry serves: only the members the app calls.
// It keeps the Google Maps v1 stand-in's shape (stubs/googlemaps) and builds on it.
package com.amap.mapapi.map;

import android.content.Context;

import com.amap.mapapi.core.GeoPoint;

/** Draws the device's position, taken from the location manager's fixes or handed in. */
public class MyLocationOverlay extends com.google.android.maps.MyLocationOverlay {
	public MyLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
	}

	@Override
	public GeoPoint getMyLocation() {
		com.google.android.maps.GeoPoint p = super.getMyLocation();
		return p == null ? null : new GeoPoint(p.getLatitudeE6(), p.getLongitudeE6());
	}
}

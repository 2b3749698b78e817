// Stand-in for the old AutoNavi map SDK (com.amap.mapapi), which no registry serves: only the members the app calls.
// It keeps the Google Maps v1 stand-in's shape (stubs/googlemaps) and builds on it.
package com.amap.mapapi.map;

import android.graphics.Canvas;

/** Something drawn over the map; the Google-shaped draw hands on to this SDK's one. */
public abstract class Overlay extends com.google.android.maps.Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	@Override
	public final void draw(Canvas canvas, com.google.android.maps.MapView mapView, boolean shadow) {
		draw(canvas, (MapView) mapView, shadow);
	}
}

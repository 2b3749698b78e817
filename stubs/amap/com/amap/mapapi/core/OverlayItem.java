// Stand-in for the old AutoNavi map SDK (com.amap.mapapi), which no registry serves: only the members the app calls.
// It keeps the Google Maps v1 stand-in's shape (stubs/googlemaps) and builds on it.
package com.amap.mapapi.core;

import android.graphics.drawable.Drawable;

/** A marked point with a title and a snippet. */
public class OverlayItem extends com.google.android.maps.OverlayItem {
	public OverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}

	@Override
	public GeoPoint getPoint() {
		return (GeoPoint) mPoint;
	}

	/** The marker as set, without a state applied. */
	public Drawable getmMarker() {
		return mMarker;
	}
}

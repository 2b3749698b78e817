// Stand-in for the old AutoNavi map SDK (com.amap.mapapi), which no registry serves: only the members the app calls.
// It keeps the Google Maps v1 stand-in's shape (stubs/googlemaps) and builds on it.
package com.amap.mapapi.core;

/** A position in integer microdegrees. */
public class GeoPoint extends com.google.android.maps.GeoPoint {
	public GeoPoint(int latitudeE6, int longitudeE6) {
		super(latitudeE6, longitudeE6);
	}
}

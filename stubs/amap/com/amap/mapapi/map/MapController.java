// Stand-in for the old AutoNavi map SDK (com.amap.mapapi), which no registry serves: only the members the app calls.
// It keeps the Google Maps v1 stand-in's shape (stubs/googlemaps) and builds on it.
package com.amap.mapapi.map;

/** Moves and zooms its map view. */
public class MapController extends com.google.android.maps.MapController {
	MapController(MapView mapView) {
		super(mapView);
	}
}

// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: only the members the app calls.
package com.google.android.maps;

/** Moves and zooms its map view. */
public class MapController {
	private final MapView mMapView;

	protected MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.moveTo(point, mMapView.getZoomLevel());
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		mMapView.moveTo(mMapView.getMapCenter(), zoomLevel);
		return mMapView.getZoomLevel();
	}

	/** Zooms in as far as a span of that many microdegrees still fits the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = mMapView.getMaxZoomLevel();
		while (zoom > 1 && !fits(latSpanE6, lonSpanE6, zoom))
			zoom--;
		setZoom(zoom);
	}

	private boolean fits(int latSpanE6, int lonSpanE6, int zoom) {
		Projection p = new Projection(mMapView.getMapCenter(), zoom, mMapView.viewWidth(), mMapView.viewHeight());
		GeoPoint c = mMapView.getMapCenter();
		android.graphics.Point a = p.toPixels(new GeoPoint(c.getLatitudeE6() - latSpanE6 / 2, c.getLongitudeE6() - lonSpanE6 / 2), null);
		android.graphics.Point b = p.toPixels(new GeoPoint(c.getLatitudeE6() + latSpanE6 / 2, c.getLongitudeE6() + lonSpanE6 / 2), null);
		return Math.abs(b.x - a.x) <= mMapView.viewWidth() && Math.abs(b.y - a.y) <= mMapView.viewHeight();
	}
}

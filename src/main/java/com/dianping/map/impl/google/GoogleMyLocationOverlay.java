/*
 * Wraps a Google MyLocationOverlay bound to the given Google MapView. Calls that enable the
 * location fix and the compass are forwarded to it. real() returns the typed overlay, which
 * GoogleMapView.addOverlay can add because it is a Google Overlay. Location updates can also be
 * pushed in by hand through onLocationChanged.
 */
package com.dianping.map.impl.google;

import android.content.Context;
import android.location.Location;

import com.dianping.map.IGeoPoint;
import com.dianping.map.IMyLocationOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

public class GoogleMyLocationOverlay implements IMyLocationOverlay {

	private MyLocationOverlay real;

	/* (non-Javadoc)
	 * @see com.dianping.map.IMyLocationOverlay#real()
	 */
	@Override
	public MyLocationOverlay real() {
		return real;
	}

	public GoogleMyLocationOverlay(Context context, MapView mapView) {
		real = new MyLocationOverlay(context, mapView);
	}

	/* (non-Javadoc)
	 * @see com.dianping.map.IMyLocationOverlay#enableMyLocation()
	 */
	@Override
	public void enableMyLocation() {
		real.enableMyLocation();
	}

	/* (non-Javadoc)
	 * @see com.dianping.map.IMyLocationOverlay#enableCompass()
	 */
	@Override
	public void enableCompass() {
		real.enableCompass();
	}

	/* (non-Javadoc)
	 * @see com.dianping.map.IMyLocationOverlay#getMyLocation()
	 */
	@Override
	public IGeoPoint getMyLocation() {
		// Returns null while the overlay has no fix; otherwise it builds a new wrapper around the
		// current fix on every call.
		return real.getMyLocation() == null ? null : new GoogleGeoPoint(
				real.getMyLocation());
	}

	/* (non-Javadoc)
	 * @see com.dianping.map.IMyLocationOverlay#onLocationChanged(android.location.Location)
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Feeds a Location into the overlay's own listener method, so a caller can supply fixes
		// from its own source.
		real.onLocationChanged(location);
	}

}

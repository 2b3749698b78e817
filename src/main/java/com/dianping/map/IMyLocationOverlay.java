/*
 * Overlay that shows the device position and compass, and accepts location updates.
 */
package com.dianping.map;

import android.location.Location;

public interface IMyLocationOverlay extends IOverlay {
	void enableCompass();

	void enableMyLocation();

	IGeoPoint getMyLocation();

	void onLocationChanged(Location location);

}

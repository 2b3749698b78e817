// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: only the members the app calls.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

/** Draws the device's position, taken from the location manager's fixes or handed in. */
public class MyLocationOverlay extends Overlay implements android.location.LocationListener {
	private final Context mContext;
	private final MapView mMapView;
	private GeoPoint mMyLocation;
	private boolean mCompass;

	public MyLocationOverlay(Context context, MapView mapView) {
		mContext = context;
		mMapView = mapView;
	}

	public boolean enableMyLocation() {
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
			return false;
		for (String provider : lm.getProviders(true)) {
			Location last = lm.getLastKnownLocation(provider);
			if (last != null && mMyLocation == null)
				onLocationChanged(last);
			lm.requestLocationUpdates(provider, 0, 0, this);
		}
		return true;
	}

	public boolean enableCompass() {
		// This stub only sets a flag and draws no compass, unlike Google Maps v1.
		mCompass = true;
		return mCompass;
	}

	public GeoPoint getMyLocation() {
		return mMyLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		mMyLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		mMapView.invalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mMyLocation == null)
			return;
		Point p = mapView.getProjection().toPixels(mMyLocation, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);
		// This stub draws only a plain dot; Google Maps v1 also draws a circle for the fix's
		// accuracy.
		canvas.drawCircle(p.x, p.y, 8, paint);
	}
}

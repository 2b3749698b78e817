// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: only the members the app calls.
package com.google.android.maps;

import android.graphics.Point;

/** Web Mercator with 256-pixel tiles: screen pixels of a view centred on a point at a zoom level. */
public class Projection {
	private static final double EARTH_CIRCUMFERENCE = 40075016.686;
	private final double mWorld;
	private final double mCenterX;
	private final double mCenterY;
	private final int mHalfWidth;
	private final int mHalfHeight;

	public Projection(GeoPoint center, int zoom, int width, int height) {
		mWorld = 256.0 * (1 << zoom);
		mCenterX = x(center.getLongitudeE6());
		mCenterY = y(center.getLatitudeE6());
		mHalfWidth = width / 2;
		mHalfHeight = height / 2;
	}

	private double x(int lngE6) {
		return (lngE6 / 1E6 + 180) / 360 * mWorld;
	}

	private double y(int latE6) {
		double sin = Math.sin(Math.toRadians(latE6 / 1E6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mWorld;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		out.x = (int) Math.round(x(in.getLongitudeE6()) - mCenterX) + mHalfWidth;
		out.y = (int) Math.round(y(in.getLatitudeE6()) - mCenterY) + mHalfHeight;
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double wx = mCenterX + x - mHalfWidth;
		double wy = mCenterY + y - mHalfHeight;
		double lng = wx / mWorld * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / mWorld))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
	}

	public float metersToEquatorPixels(float meters) {
		return (float) (meters * mWorld / EARTH_CIRCUMFERENCE);
	}
}

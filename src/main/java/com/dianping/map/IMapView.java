/*
 * Map-neutral view contract covering overlays, child views, the controller, the projection, zoom
 * and callbacks. real() gives the Android View that NVMapFragment adds to its layout.
 */
package com.dianping.map;

import android.view.View;
import android.view.ViewGroup;

public interface IMapView {
	/**
	 * ±85.05113 is the latitude where the square Web Mercator projection ends, and longitude
	 * covers the full ±180.
	 */
	public static final double LATITUDE_MAX = 85.05113;
	public static final double LATITUDE_MIN = -85.05113;

	public static final double LONGITUDE_MAX = 180;
	public static final double LONGITUDE_MIN = -180;

	void addOverlay(IOverlay overlay);

	void addView(View view, IMapViewLayoutParams params);

	void clearOverlay();

	IMapController getController();

	IGeoPoint getMapCenter();

	int getMaxZoomLevel();

	IProjection getProjection();

	int getZoomLevel();

	void invalidate();

	View real();

	void removeOverlay(IOverlay overlay);

	void setBuiltInZoomControls(boolean on);

	void setCallback(MapViewCallback callback);

	void setClickable(boolean clickable);

	void setLayoutParams(ViewGroup.LayoutParams params);

	void setOnTouchListener(View.OnTouchListener l);

	void updateViewLayout(View view, ViewGroup.LayoutParams layoutParams);
}

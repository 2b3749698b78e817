/*
 * Drawing hook that receives the canvas, the map view and a shadow flag.
 */
package com.dianping.map;

import android.graphics.Canvas;

public interface OverlayCallBack {
	public void draw(Canvas canvas, IMapView mapView, boolean shadow);
}

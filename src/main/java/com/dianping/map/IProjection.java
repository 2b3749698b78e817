/*
 * Converts between geo points and screen pixels, and meters to pixels, optionally at a given zoom
 * level.
 */
package com.dianping.map;

import android.graphics.Point;

public interface IProjection {
	IGeoPoint fromPixels(int x, int y);

	float metersToPixels(float meters);

	float metersToPixels(float meters, byte zoomLevel);

	Object real();

	Point toPixels(IGeoPoint in, Point out);

	Point toPoint(IGeoPoint in, Point out, byte zoomLevel);
}

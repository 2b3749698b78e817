// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: only the members the app calls.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

/** Something drawn over the map, in the map view's order. */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap at a point of the map; true when this overlay used it. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}

	/** Draws the marker with its bounds placed at the point's pixel. */
	protected static void drawAt(Canvas canvas, Drawable marker, int x, int y) {
		canvas.save();
		canvas.translate(x, y);
		marker.draw(canvas);
		canvas.restore();
	}

	/** Whether a marker drawn at (x, y) covers the pixel of the tap. */
	protected static boolean hits(Drawable marker, int x, int y, Point tap) {
		return marker.getBounds().contains(tap.x - x, tap.y - y);
	}
}

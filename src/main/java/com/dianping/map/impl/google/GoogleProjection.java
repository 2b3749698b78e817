/*
 * Wraps a Google Projection, rebound by wrap, to convert between screen pixels and geographic
 * points. GoogleMapView.getProjection creates a new instance on each call. Both distance
 * conversions use the equator scale. Both point-to-pixel methods pass the optional out Point
 * through so it can be reused.
 */
package com.dianping.map.impl.google;

import android.graphics.Point;

import com.dianping.map.IGeoPoint;
import com.dianping.map.IProjection;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Projection;

public class GoogleProjection implements IProjection {
	
	@Override
	public Projection real() {
		return real;
	}
	
	Projection real;
	public GoogleProjection wrap(Projection p) {
		real = p;
		return this;
	}

	@Override
	public IGeoPoint fromPixels(int x, int y) {
		// Each call returns a new GoogleGeoPoint wrapping the converted point.
		return new GoogleGeoPoint().wrap(real.fromPixels(x, y));
	}
	
	@Override
	public float metersToPixels(float meters) {
	    return real.metersToEquatorPixels(meters);
	}
	
	// The zoom level is ignored; the projection uses the current zoom.
	@Override
	public float metersToPixels(float meters, byte zoom) {
	    return real.metersToEquatorPixels(meters);
	}

	@Override
	public Point toPixels(IGeoPoint in, Point out) {
		// in.real() must be a Google GeoPoint; passing a non-null out lets the library fill it in
		// place of allocating a new Point.
		return real.toPixels((GeoPoint)in.real(), out);
	}
	
	@Override
	public Point toPoint(IGeoPoint in, Point out, byte zoom){
	    // The zoom argument is not passed on, so this returns the same as toPixels.
	    return real.toPixels((GeoPoint)in.real(), out);
	}

}

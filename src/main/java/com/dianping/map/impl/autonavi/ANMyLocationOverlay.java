/*
 * Wraps the library's MyLocationOverlay, built for a library MapView, behind IMyLocationOverlay.
 * Enable, location-query and location-update calls pass straight through.
 */
package com.dianping.map.impl.autonavi;

import android.content.Context;
import android.location.Location;

import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.MyLocationOverlay;
import com.dianping.map.IGeoPoint;
import com.dianping.map.IMyLocationOverlay;

public class ANMyLocationOverlay implements IMyLocationOverlay
{
    private MyLocationOverlay real;

    @Override
    public MyLocationOverlay real()
    {
	return real;
    }

    public ANMyLocationOverlay(Context context, MapView mapView)
    {
	real = new MyLocationOverlay(context, mapView);
    }

    @Override
    public void enableMyLocation()
    {
	real.enableMyLocation();
    }

    @Override
    public void enableCompass()
    {
	real.enableCompass();
    }

    @Override
    public IGeoPoint getMyLocation()
    {
	// Returns null when the library has no location, otherwise a new ANGeoPoint. The library
	// getter is called twice, once to test and once to wrap.
	return real.getMyLocation() == null ? null : new ANGeoPoint(real.getMyLocation());
    }

    @Override
    public void onLocationChanged(Location location)
    {
	real.onLocationChanged(location);
    }

}

/*
 * Adapts a library map view to IMapView. Zoom, overlay, layout and touch calls go to the view
 * built in the constructor, and interface arguments are unwrapped through their real() objects.
 * The controller and the map center come through wrapper objects made once and rewrapped on each
 * request. MVLayoutParams carries the library layout parameters for child views anchored to a
 * geographic point.
 */
package com.dianping.map.impl.autonavi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.dianping.map.IGeoPoint;
import com.dianping.map.IMapView;
import com.dianping.map.IMapViewLayoutParams;
import com.dianping.map.IOverlay;
import com.dianping.map.IProjection;
import com.dianping.map.MapViewCallback;

public class ANMapView implements IMapView
{
    myANMapView mapView;
    ANMapController mapController;
    /**
     * Every getMapCenter call rewraps this same object, so a caller holding an earlier result sees
     * the newer center.
     */
    ANGeoPoint mapCenter;

    public ANMapView(Context context, String apikey)
    {
	mapView = new myANMapView(context, apikey);
	mapController = new ANMapController();
	mapCenter = new ANGeoPoint();
    }

    @Override
    public View real()
    {
	return mapView;
    }

    @Override
    public void setCallback(MapViewCallback callback)
    {
	mapView.setCallback(callback);
    }

    @Override
    public ANMapController getController()
    {
	// The library's current controller is rewrapped on each call, which is what makes the shared
	// ANMapController usable.
	return mapController.wrap(mapView.getController());
    }

    @Override
    public ANGeoPoint getMapCenter()
    {
	return mapCenter.wrap(mapView.getMapCenter());
    }

    @Override
    public void setBuiltInZoomControls(boolean enabled)
    {
	mapView.setBuiltInZoomControls(enabled);
    }

    @Override
    public void addOverlay(IOverlay itemOverlay)
    {
	// The overlay's real() must be a library Overlay, as ANOverlay provides. removeOverlay looks
	// for that same real() object.
	mapView.getOverlays().add((Overlay) itemOverlay.real());
    }

    @Override
    public void removeOverlay(IOverlay itemOverlay)
    {
	mapView.getOverlays().remove(itemOverlay.real());
    }

    @Override
    public void clearOverlay()
    {
	mapView.getOverlays().clear();
    }

    @Override
    public int getMaxZoomLevel()
    {
	return mapView.getMaxZoomLevel();
    }

    @Override
    public int getZoomLevel()
    {
	return mapView.getZoomLevel();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams)
    {
	mapView.setLayoutParams(layoutParams);
    }

    @Override
    public void setClickable(boolean clickable)
    {
	mapView.setClickable(clickable);
    }

    @Override
    public IProjection getProjection()
    {
	// Unlike the controller and the center, a fresh projection wrapper is made on each call.
	return new ANProjection().wrap(mapView.getProjection());
    }

    @Override
    public void invalidate()
    {
	mapView.invalidate();
    }

    @Override
    public void addView(View view, IMapViewLayoutParams params)
    {
	// params.real() must be a library MapView.LayoutParams, as MVLayoutParams supplies.
	mapView.addView(view, (MapView.LayoutParams) params.real());
    }

    @Override
    public void updateViewLayout(View view, ViewGroup.LayoutParams layoutParams)
    {
	mapView.updateViewLayout(view, layoutParams);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l)
    {
	mapView.setOnTouchListener(l);
    }

    public static class MVLayoutParams implements IMapViewLayoutParams
    {
	private MapView.LayoutParams mReal;

	public MVLayoutParams(int width, int height, IGeoPoint geoPoint, int alignment)
	{
	    // A null geoPoint is passed on as a null anchor instead of being unwrapped.
	    mReal = new MapView.LayoutParams(width, height, geoPoint == null ? null : (GeoPoint) geoPoint.real(),
		    alignment);
	}

	public MVLayoutParams(MapView.LayoutParams mp)
	{
	    mReal = mp;
	}

	@Override
	public Object real()
	{
	    return mReal;
	}

	@Override
	public int getWidth()
	{
	    return mReal.width;
	}

	@Override
	public int getHeight()
	{
	    return mReal.height;
	}

	@Override
	public IGeoPoint getPoint()
	{
	    // A new wrapper is made on each call. If no point is set, it reports latitude and
	    // longitude 0.
	    return new ANGeoPoint(mReal.point);
	}

	@Override
	public void setPoint(IGeoPoint point)
	{
	    // point must be non-null, since its real() is read directly.
	    mReal.point = (GeoPoint) point.real();
	}

	@Override
	public int getAlignment()
	{
	    return mReal.alignment;
	}

	@Override
	public int getMode()
	{
	    return mReal.mode;
	}
    }

}

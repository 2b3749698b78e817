/*
 * Builds a library Overlay whose drawing is done wholly by an OverlayCallBack. real() returns it
 * for adding to a map.
 */
package com.dianping.map.impl.autonavi;

import android.graphics.Canvas;

import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.dianping.map.IMapView;
import com.dianping.map.IOverlay;
import com.dianping.map.OverlayCallBack;

public class ANOverlay implements IOverlay
{
    private Overlay real;

    @Override
    public Object real()
    {
	return real;
    }

    public ANOverlay(final IMapView mapView, final OverlayCallBack callback)
    {
	real = new Overlay()
	{
	    @Override
	    public void draw(Canvas canvas, MapView mapview, boolean shadow)
	    {
		// The callback gets the IMapView captured at construction, not the library MapView
		// argument. shadow is passed on unchanged.
		callback.draw(canvas, mapView, shadow);
	    }
	};
    }
}

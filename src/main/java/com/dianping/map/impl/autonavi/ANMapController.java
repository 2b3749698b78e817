/*
 * Forwards map camera calls to a library MapController that wrap supplies, so wrap must come
 * first. ANMapView.getController does this on every call.
 */
package com.dianping.map.impl.autonavi;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapController;
import com.dianping.map.IGeoPoint;
import com.dianping.map.IMapController;

public class ANMapController implements IMapController
{

    MapController realMC;

    public ANMapController wrap(MapController mc)
    {
	realMC = mc;
	return this;
    }

    @Override
    public void setCenter(IGeoPoint point)
    {
	// This does nothing until a controller is wrapped. animateTo below also skips a null point.
	if (realMC != null)
	    realMC.setCenter((GeoPoint) point.real());
    }

    @Override
    public int setZoom(int zoomLevel)
    {
	return realMC.setZoom(zoomLevel);
    }

    @Override
    public void animateTo(IGeoPoint point)
    {
	if (realMC == null || point == null)
	    return;
	realMC.animateTo((GeoPoint) point.real());
    }

	@Override
	public void zoomToSpan(int latSpanE6, int lonSpanE6)
	{
		realMC.zoomToSpan(latSpanE6, lonSpanE6);
	}
}

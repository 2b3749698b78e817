/*
 * Forwards IMapController calls to a Google MapController that wrap rebinds whenever
 * GoogleMapView.getController runs. Points must wrap a Google GeoPoint. setCenter does nothing
 * while no controller is bound, and animateTo also does nothing for a null point.
 */
package com.dianping.map.impl.google;

import com.dianping.map.IGeoPoint;
import com.dianping.map.IMapController;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;

public class GoogleMapController implements IMapController {
	MapController realMC;

	/**
	 * Replaces the bound controller in place and returns this, so one wrapper serves every call.
	 */
	public GoogleMapController wrap(MapController mc) {
		realMC = mc;
		return this;
	}

	/* (non-Javadoc)
	 * @see com.dianping.map.IMapController#setCenter(com.dianping.map.IGeoPoint)
	 */
	@Override
	public void setCenter(IGeoPoint gp) {
	    if(realMC != null){
	        realMC.setCenter((GeoPoint) gp.real());
	    }
	}

	/* (non-Javadoc)
	 * @see com.dianping.map.IMapController#setZoom(int)
	 */
	@Override
	public int setZoom(int zoomLevel) {
		return realMC.setZoom(zoomLevel);
	}

	/* (non-Javadoc)
	 * @see com.dianping.map.IMapController#animateTo(com.dianping.map.IGeoPoint)
	 */
	@Override
	public void animateTo(IGeoPoint gp) {
	    if(realMC != null && gp != null){
	        realMC.animateTo((GeoPoint) gp.real());
	    }
	}

	/* (non-Javadoc)
	 * @see com.dianping.map.IMapController#zoomToSpan(int, int)
	 */
	@Override
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		// Both spans are in microdegrees, matching the E6 coordinates used elsewhere.
		realMC.zoomToSpan(latSpanE6, lonSpanE6);
	}

}

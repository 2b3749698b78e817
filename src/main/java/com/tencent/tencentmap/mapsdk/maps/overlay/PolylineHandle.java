/*
 * Public entry point for polyline operations: each method forwards to a PolylineDelegateBase.
 * After release, or when built with null, every call does nothing and addPolyline returns null.
 * addPolyline passes this handle along, so the created Polyline is built with it and with the
 * overlay id that the id-based calls such as setColor and setPoints expect.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;

import java.util.List;

public final class PolylineHandle{
	private PolylineDelegateBase delegate = null;

	public PolylineHandle(PolylineDelegateBase dele){
		delegate = dele;
	}
	
	/**
	 * Only drops the reference; the delegate itself is not released here.
	 */
	public void release(){
		if(delegate != null){
			delegate = null;
		}
	}
	
	public final Polyline addPolyline(PolylineOptions polylineoptions) {
		return delegate == null ? null : delegate.addPolyline(polylineoptions,this);
	}

	public final void setColor(String strId , int color) {
		if(delegate != null){
			delegate.setColor(strId ,color);
		}
	}

	public final void setGeodesic(String strId , boolean geodesic) {
		if(delegate != null){
			delegate.setGeodesic(strId ,geodesic);
		}
	}

	public final void setPoints(String strId , List<LatLng> points) {
		if(delegate != null){
			delegate.setPoints(strId ,points);
		}
	}

	public final void setVisible(String strId , boolean visible) {
		if(delegate != null){
			delegate.setVisible(strId ,visible);
		}
	}

	public final void setWidth(String strId , float width) {
		if(delegate != null){
			delegate.setWidth(strId ,width);
		}
	}

	public final void setZIndex(String strId , float zIndex) {
		if(delegate != null){
			delegate.setZIndex(strId ,zIndex);
		}
	}

	public final void removePolyline(String strId) {
		if(delegate != null){
			delegate.removePolyline(strId);
		}
	}

	public final void clear() {
		if(delegate != null){
			delegate.clear();
		}
	}
}

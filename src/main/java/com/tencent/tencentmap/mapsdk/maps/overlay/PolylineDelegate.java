/*
 * Carries out polyline operations on a MapOverlayView in the same pattern as the polygon delegate.
 * It creates and adds a PolylineOverlay, then addresses it by its overlayId, changes it under
 * overlayLock and calls startActionQueue afterwards. After release every method does nothing and
 * addPolyline returns null.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;

import java.util.List;

public final class PolylineDelegate extends PolylineDelegateBase{
	private MapOverlayView mapView = null;
	
	public PolylineDelegate(View map){
		mapView = (MapOverlayView)map;
	}
	
	public void release(){
		mapView = null;
	}
	
	@Override
	Polyline addPolyline(PolylineOptions opts,PolylineHandle contr){
		Polyline polyline = null;
		if(mapView != null){
			PolylineOverlay polylineOverlay = new PolylineOverlay(mapView);
			polylineOverlay.applyOptions(opts);
			polylineOverlay.release();
			 
			boolean boAddResult = mapView.addOverlay(polylineOverlay);  
			
			if(boAddResult){
				mapView.getMapController().startActionQueue();
				polyline = new Polyline(opts,contr,polylineOverlay.overlayId);
			}	
		}
		return polyline;
	}
	
	@Override
	void setColor(String strId , int color) {
		if(mapView != null){
			synchronized (mapView.overlayLock) {
				GLOverlay glOverlay = mapView.findOverlay(strId);
				// An unknown id returns inside the lock, so no redraw is queued either.
				if(glOverlay == null){
					return;
				}
				
				glOverlay.setColor(color);
				glOverlay.release();
			}
			
			mapView.getMapController().startActionQueue();
		}
	}

	@Override
	void setGeodesic(String strId , boolean geodesic) {
		
	}

	@Override
	void setPoints(String strId , List<LatLng> points) {
		if(mapView != null){
			synchronized (mapView.overlayLock) {
				GLOverlay glOverlay = mapView.findOverlay(strId);
				if(glOverlay == null){
					return;
				}
				
				// Points are set only on polyline overlays and are handed over as LatLng values
				// without conversion.
				if(!(glOverlay instanceof PolylineOverlay)){
					return;
				}
				
				PolylineOverlay polylineOverlay = (PolylineOverlay)glOverlay;
				polylineOverlay.setPoints(points);
				polylineOverlay.release();
			}

			mapView.getMapController().startActionQueue();
		}
	}

	@Override
	void setVisible(String strId , boolean visible) {
		if(mapView != null){
			synchronized (mapView.overlayLock) {
				GLOverlay glOverlay = mapView.findOverlay(strId);
				if(glOverlay == null){
					return;
				}
				glOverlay.setVisible(visible);
				glOverlay.release();
			}
			
			mapView.getMapController().startActionQueue();
		}
	}

	@Override
	void setWidth(String strId , float width) {
				
		if(mapView != null){
			synchronized (mapView.overlayLock) {
				GLOverlay glOverlay = mapView.findOverlay(strId);
				if(glOverlay == null){
					return;
				}
				
				// Unlike setColor and setVisible, the width is set only when the id belongs to a
				// PolylineOverlay.
				if(!(glOverlay instanceof PolylineOverlay)){
					return;
				}
				
				PolylineOverlay polylineOverlay = (PolylineOverlay)glOverlay;
				polylineOverlay.setWidth(width);
				polylineOverlay.release();
			}
			
			mapView.getMapController().startActionQueue();
		}
	}

	@Override
	void setZIndex(String strId , float zIndex) {
		if(mapView != null){
			// The z-index change goes through the view with only the id; this method takes no lock
			// itself.
			mapView.setOverlayZIndex(strId, zIndex);
			mapView.getMapController().startActionQueue();
		}
	}

	@Override
	void removePolyline(String strId) {
		if (mapView != null) {
			mapView.removeOverlay(strId);
			mapView.getMapController().startActionQueue();
		}
	}

	@Override
	void clear() {
		if(mapView == null){
			return;
		}
		synchronized (mapView.overlayLock) {
			int iSize = mapView.overlays.size();
			for (int i = 0; i < iSize; i++) {
				GLOverlay overlay = mapView.overlays.get(i);
				// Removes every polyline overlay in one pass; stepping i and iSize back after each
				// removal makes the loop check the element that slid into the freed slot, so
				// adjacent polylines are all removed.
				if (overlay != null && overlay instanceof PolylineOverlay) {
					mapView.overlays.remove(overlay);
					overlay.destroy();
					iSize--;
					i--;
				}
			}
		}

		mapView.getMapController().startActionQueue();
	}

}

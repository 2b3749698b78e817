/*
 * Carries out polygon operations on a MapOverlayView and addresses each polygon by the string
 * overlayId it received when added. Mutating calls look the overlay up under the view's
 * overlayLock and change it. Then, outside the lock, they call startActionQueue on the map
 * controller so the change gets drawn. After release drops the view, every method does nothing and
 * addPolygon returns null.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Polygon;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class PolygonDelegate extends PolygonDelegateBase {

	private MapOverlayView mapView = null;
	
	/**
	 * The view passed in must be a MapOverlayView; any other view fails the cast here with a
	 * ClassCastException.
	 */
	public PolygonDelegate(View map){
		mapView = (MapOverlayView)map;
	}
	
	public void release(){
		mapView = null;
	}
	
	@Override
	Polygon addPolygon(PolygonOptions options, PolygonHandle contr) {
		Polygon polygon = null;
		if(mapView != null){
			
			PolygonOverlay polygonOverlay = new PolygonOverlay(mapView);
			polygonOverlay.applyOptions(options);
			polygonOverlay.release();
			
			boolean boAddResult = mapView.addOverlay(polygonOverlay); 
			
			if (boAddResult) {
				mapView.getMapController().startActionQueue();
				polygon = new Polygon(options, contr,polygonOverlay.overlayId);
			}
		}
		return polygon;
	}

	@Override
	void setFillColor(String strId ,int color) {
		if (mapView != null) {
			synchronized (mapView.overlayLock) {
				GLOverlay glOverlay = mapView.findOverlay(strId);
				// An unknown id returns from inside the lock, which also skips startActionQueue,
				// so nothing is redrawn.
				if (glOverlay == null) {
					return;
				}
				glOverlay.setFillColor(color);
			}

			mapView.getMapController().startActionQueue();
		}
	}

	@Override
	void setGeodesic(String strId ,boolean geodesic) {
		
	}

	@Override
	void setPoints(String strId ,List<LatLng> points) {
		if (mapView == null) {
			return;
		}
		synchronized (mapView.overlayLock) {
			GLOverlay glOverlay = mapView.findOverlay(strId);
			if(glOverlay == null){
				return;
			}
			
			// Only polygon overlays accept new points; an id that belongs to another overlay type
			// is ignored.
			if(!(glOverlay instanceof PolygonOverlay))
				return;
				
			PolygonOverlay polygonOverlay = (PolygonOverlay)glOverlay;
			ArrayList<GeoPoint> listGeos = toGeoPoints(points);
			polygonOverlay.setGeoPoints(listGeos);
			polygonOverlay.release();
		}

		mapView.getMapController().startActionQueue();
	}
	
	/**
	 * Returns null, not an empty list, for null or empty input, and drops null entries and points
	 * GeoUtils could not convert, so [A, null, B] gives two points.
	 */
	private ArrayList<GeoPoint> toGeoPoints(List<LatLng> listlatlngs){
		ArrayList<GeoPoint> geoPts = null;
		if(listlatlngs != null){
			int iLatLngSize = listlatlngs.size();
			if(iLatLngSize > 0){
				geoPts = new ArrayList<GeoPoint>();
				for(int i = 0 ;i < iLatLngSize ; i ++){
					LatLng latlng = listlatlngs.get(i);
					if(latlng != null){
						GeoPoint geoPt = GeoUtils.toGeoPoint(latlng);
						if(geoPt != null){
							geoPts.add(geoPt);
						}
					}
				}
			}
		}
		
		return geoPts;
	}

	@Override
	void setStrokeColor(String strId ,int color) {
		if (mapView != null) {
			synchronized (mapView.overlayLock) {
				GLOverlay glOverlay = mapView.findOverlay(strId);
				if(glOverlay == null){
					return;
				}
				
				// Stroke color and width go through the generic GLOverlay setters, so they apply
				// to whatever overlay holds the id, not only polygons.
				glOverlay.setColor(color);	
			}
			
			mapView.getMapController().startActionQueue();
		}
	}

	@Override
	void setStrokeWidth(String strId ,float width) {
		if (mapView != null) {
			synchronized (mapView.overlayLock) {
				GLOverlay glOverlay = mapView.findOverlay(strId);
				if(glOverlay == null){
					return;
				}
				
				glOverlay.setWidth(width);

			}
			
			mapView.getMapController().startActionQueue();
		}
	}

	@Override
	void setVisible(String strId ,boolean visible) {
		if (mapView != null) {
			synchronized (mapView.overlayLock) {
				GLOverlay glOverlay = mapView.findOverlay(strId);
				if (glOverlay == null) {
					return;
				}
				glOverlay.setVisible(visible);
			}

			mapView.getMapController().startActionQueue();
		}
	}

	@Override
	void setZIndex(String strId ,float zIndex) {
		if (mapView != null) {
			mapView.setOverlayZIndex(strId, zIndex);
			mapView.getMapController().startActionQueue();
		}
	}

	@Override
	void removePolygon(String strId) {
		if (mapView != null) {
			mapView.removeOverlay(strId);
			mapView.getMapController().startActionQueue();
		}
	}

	@Override
	void clear() {
		if (mapView == null) {
			return;
		}
		synchronized (mapView.overlayLock) {
			int iSize = mapView.overlays.size();
			for (int i = 0; i < iSize; i++) {
				GLOverlay overlay = mapView.overlays.get(i);
				if (overlay != null && overlay instanceof PolygonOverlay) {
					mapView.overlays.remove(overlay);
					overlay.destroy();
					// After a removal the next element shifts into slot i, so both the bound and
					// the index step back: for [P, L, P] the first P goes, L is checked at index 0
					// and kept, and the last P is removed at index 1, leaving [L].
					iSize--;
					i--;
				}
			}
		}

		mapView.getMapController().startActionQueue();
	}
}

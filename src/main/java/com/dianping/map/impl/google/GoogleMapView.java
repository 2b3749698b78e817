/*
 * Wraps a Google MapView subclass behind IMapView and forwards most calls to it. The controller
 * and map-center wrappers are each created once and rebound on every getter call, so their results
 * are shared and later calls overwrite them. A projection wrapper is made fresh on each call.
 * Overlays and child-view layout params cross the interface through real() and are cast to Google
 * types, so only the Google implementations in this package fit.
 */
package com.dianping.map.impl.google;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dianping.map.IGeoPoint;
import com.dianping.map.IMapView;
import com.dianping.map.IMapViewLayoutParams;
import com.dianping.map.IOverlay;
import com.dianping.map.IProjection;
import com.dianping.map.MapViewCallback;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class GoogleMapView implements IMapView {
	myGoogleMapView mapView;
	GoogleMapController mapController;
	MapViewCallback mCallback;
	/**
	 * One reused wrapper; each getMapCenter call rebinds it to the view's current center.
	 */
	GoogleGeoPoint mapCenter;

	public GoogleMapView(Context context, String apikey) {
		mapView = new myGoogleMapView(context, apikey);
		mapController = new GoogleMapController();
		mapCenter = new GoogleGeoPoint();
	}
	
	@Override
	public View real() {
		return mapView;
	}

	@Override
	public void setCallback(MapViewCallback callback) {
		mapView.setCallback(callback);
	}

	@Override
	public GoogleMapController getController() {
		// Returns the same GoogleMapController each time, rebound to the view's current
		// controller.
		return mapController.wrap(mapView.getController());
	}

	@Override
	public GoogleGeoPoint getMapCenter() {
		// Callers who need the center to survive a later call should copy its coordinates, since
		// the next call changes this same object.
		return mapCenter.wrap(mapView.getMapCenter());
	}

	@Override
	public void setBuiltInZoomControls(boolean zcb) {
		mapView.setBuiltInZoomControls(zcb);
	}

	@Override
	public void addOverlay(IOverlay ol) {
		// ol.real() must be a Google Overlay, as it is for GoogleOverlay, GoogleItemizedOverlay
		// and GoogleMyLocationOverlay, or the cast throws.
		mapView.getOverlays().add((Overlay) ol.real());
	}

	@Override
	public void removeOverlay(IOverlay ol) {
		// Removal matches the wrapped object, so pass the same IOverlay that was added, or one
		// with the same real().
		mapView.getOverlays().remove(ol.real());
	}

	@Override
	public void clearOverlay() {
		mapView.getOverlays().clear();
	}

	@Override
	public int getMaxZoomLevel() {
		return mapView.getMaxZoomLevel();
	}

	@Override
	public int getZoomLevel() {
		return mapView.getZoomLevel();
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams mapClip) {
		mapView.setLayoutParams(mapClip);
	}
	
	@Override
	public void setClickable(boolean clickabled) {
		mapView.setClickable(clickabled);
	}

	@Override
	public IProjection getProjection() {
		// Wraps the view's projection as it is now, so get a new one after the map moves or zooms.
		return new GoogleProjection().wrap(mapView.getProjection());
	}

	@Override
	public void invalidate() {
		mapView.invalidate();
	}

	@Override
	public void addView(View v, IMapViewLayoutParams params) {
		// params must be MVLayoutParams (or anything else whose real() is a MapView.LayoutParams).
		mapView.addView(v, (MapView.LayoutParams)params.real());
	}

	@Override
	public void updateViewLayout(View v, ViewGroup.LayoutParams params) {
		mapView.updateViewLayout(v, params);
	}

	@Override
	public void setOnTouchListener(View.OnTouchListener touchListener) {
		mapView.setOnTouchListener(touchListener);
	}

	/**
	 * Adapts MapView.LayoutParams, which places a child view at a geographic point, to
	 * IMapViewLayoutParams.
	 */
	public static class MVLayoutParams implements IMapViewLayoutParams{
		
		@Override
		public Object real() {
			return mReal;
		}

		public MVLayoutParams(int width, int height, IGeoPoint point,
				int alignment) {
			// A null point is passed on as a null GeoPoint.
			mReal = new MapView.LayoutParams(width, height,
					(GeoPoint) (point == null ? null : point.real()), alignment);
		}
		
		public MVLayoutParams(MapView.LayoutParams lp) {
			mReal = lp;
		}
		
		private MapView.LayoutParams mReal;

		@Override
		public int getWidth() {
			return mReal.width;
		}

		@Override
		public int getHeight() {
			return mReal.height;
		}

		@Override
		public IGeoPoint getPoint() {
			// Builds a new wrapper on each call; if no point is set, it reads coordinates as 0.
			return new GoogleGeoPoint(mReal.point);
		}

		@Override
		public void setPoint(IGeoPoint p) {
			// Writes straight into the held params, so the change applies to any view already
			// using them.
			mReal.point = (GeoPoint) p.real();
		}

		@Override
		public int getAlignment() {
			return mReal.alignment;
		}

		@Override
		public int getMode() {
			return mReal.mode;
		}
	}
}

/*
 * Map-neutral my-location overlay. It builds an AMap or Google implementation around the
 * fragment's map view, chosen by whether the host activity is an AMap MapActivity, and forwards
 * each call to it.
 */
package com.dianping.map;

import android.location.Location;

import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapView;
import com.dianping.map.impl.autonavi.ANMyLocationOverlay;
import com.dianping.map.impl.google.GoogleMyLocationOverlay;

public class NVMyLocationOverlay implements IMyLocationOverlay {
	private IMyLocationOverlay mWrapper;

	/**
	 * Needs an attached fragment. mapView().real() is cast to the chosen provider's MapView, which
	 * matches because NVMapFragment.creatMapView uses the same activity check.
	 */
	public NVMyLocationOverlay(NVMapFragment mapFragment) {
		if (mapFragment.getActivity() instanceof MapActivity) {
			mWrapper = new ANMyLocationOverlay(mapFragment.getActivity(),
					(MapView) mapFragment.mapView().real());
		} else {
			mWrapper = new GoogleMyLocationOverlay(mapFragment.getActivity(),
					(com.google.android.maps.MapView) mapFragment.mapView()
							.real());
		}
	}

	@Override
	public void enableMyLocation() {
		mWrapper.enableMyLocation();
	}

	@Override
	public void enableCompass() {
		mWrapper.enableCompass();
	}

	@Override
	public Object real() {
		return mWrapper.real();
	}

	@Override
	public IGeoPoint getMyLocation() {
		return mWrapper.getMyLocation();
	}

	@Override
	public void onLocationChanged(Location location) {
		mWrapper.onLocationChanged(location);
	}
}

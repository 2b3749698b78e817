/*
 * Plain overlay that picks an AMap or Google wrapper from the host activity and passes itself in
 * as the drawing callback.
 */
package com.dianping.map;

import android.graphics.Canvas;

import com.amap.mapapi.map.MapActivity;
import com.dianping.map.impl.autonavi.ANOverlay;
import com.dianping.map.impl.google.GoogleOverlay;

public class NVOverlay implements IOverlay, OverlayCallBack {
	private IOverlay mWrapper;

	public NVOverlay(NVMapFragment mapFragment) {
		if (mapFragment.getActivity() instanceof MapActivity) {
			mWrapper = new ANOverlay(mapFragment.mapView(), this);
		} else {
			mWrapper = new GoogleOverlay(mapFragment.mapView(), this);
		}
	}

	@Override
	public Object real() {
		return mWrapper.real();
	}

	/**
	 * The base draws nothing; subclasses override this to paint through the wrapper.
	 */
	@Override
	public void draw(Canvas canvas, IMapView mapView, boolean shadow) {

	}
}

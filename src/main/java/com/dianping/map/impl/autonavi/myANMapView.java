package com.dianping.map.impl.autonavi;

import android.content.Context;

import com.amap.mapapi.map.MapView;
import com.dianping.map.MapViewCallback;

/**
 * The AutoNavi map view that tells its callback each time it computes its scroll (the map moved).
 */
public class myANMapView extends MapView {
	private MapViewCallback mCallback;

	public myANMapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	public void setCallback(MapViewCallback callback) {
		mCallback = callback;
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (mCallback != null)
			mCallback.OnComputeScroll();
	}
}

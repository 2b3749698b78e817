package com.dianping.map.impl.google;

import android.content.Context;

import com.google.android.maps.MapView;
import com.dianping.map.MapViewCallback;

/**
 * The Google map view that tells its callback each time it computes its scroll (the map moved).
 */
public class myGoogleMapView extends MapView {
	private MapViewCallback mCallback;

	public myGoogleMapView(Context context, String apiKey) {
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

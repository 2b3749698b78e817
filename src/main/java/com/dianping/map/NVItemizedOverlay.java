/*
 * Abstract itemized overlay that picks its backend from the fragment's activity: AMap when it is
 * an AMap MapActivity, otherwise Google. The wrapper gets this object as its callback. Subclasses
 * supply items through size() and createItem(), while populate(), real() and getDefaultMarker()
 * are forwarded to the wrapper.
 */
package com.dianping.map;

import android.graphics.drawable.Drawable;

import com.amap.mapapi.map.MapActivity;
import com.dianping.map.impl.autonavi.ANItemizedOverlay;
import com.dianping.map.impl.google.GoogleItemizedOverlay;

public abstract class NVItemizedOverlay implements IItemizedOverlay,
		ItemizedOverlayCallBack {
	IItemizedOverlay mWrapper;

	/**
	 * A fragment with no activity yet gets the Google backend, because null is never an instance
	 * of MapActivity.
	 */
	public NVItemizedOverlay(NVMapFragment mapFragment, Drawable defaultMarker) {
		if (mapFragment.getActivity() instanceof MapActivity) {
			mWrapper = new ANItemizedOverlay(defaultMarker, this);
		} else {
			mWrapper = new GoogleItemizedOverlay(defaultMarker, this);
		}
	}

	@Override
	public abstract IOverlayItem createItem(int i);

	@Override
	public final void populate() {
		mWrapper.populate();
	}

	@Override
	public abstract int size();

	@Override
	public Object real() {
		return mWrapper.real();
	}

	@Override
	public Drawable getDefaultMarker() {
		return mWrapper.getDefaultMarker();
	}

	/**
	 * Sets the bounds, then returns the same drawable, with its center on the anchor. Example:
	 * 40x60 gives (-20, -30, 20, 30).
	 */
	public static Drawable boundCenter(Drawable balloon) {
		balloon.setBounds(-balloon.getIntrinsicWidth() / 2,
				-balloon.getIntrinsicHeight() / 2,
				balloon.getIntrinsicWidth() / 2,
				balloon.getIntrinsicHeight() / 2);
		return (balloon);
	}

	/**
	 * Anchors the bottom center instead. Example: 40x60 gives (-20, -60, 20, 0).
	 */
	public static Drawable boundCenterBottom(Drawable balloon) {
		balloon.setBounds(-balloon.getIntrinsicWidth() / 2,
				-balloon.getIntrinsicHeight(), balloon.getIntrinsicWidth() / 2,
				0);
		return (balloon);
	}

	/**
	 * By default a tap is reported as not handled.
	 */
	@Override
	public boolean onTap(int index) {
		return false;
	}
}

/*
 * Scroll-computation hook that a map view takes through IMapView.setCallback.
 */
package com.dianping.map;

public interface MapViewCallback {
	public void OnComputeScroll();
}

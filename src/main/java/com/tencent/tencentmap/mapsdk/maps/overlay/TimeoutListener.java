package com.tencent.tencentmap.mapsdk.maps.overlay;

public interface TimeoutListener {
	/**
	 * Fired by ActionQueue's poll thread once map parameters stop changing for over 500 ms.
	 */
	void onTimeout();
}

/*
 * Callback that receives a device heading in degrees, delivered to every registered
 * POIListItemView.
 */
package com.dianping.am.poi.list;

public interface OnOrientationChangedListener {
	void onOrientationChanged(float degree);
}

/*
 * Owner callbacks for an itemized overlay: the item count, each item by index, and tap handling.
 */
package com.dianping.map;

public interface ItemizedOverlayCallBack extends OverlayCallBack {
	IOverlayItem createItem(int i);

	boolean onTap(int index);

	int size();	
}

/*
 * Map-neutral marker item with a point, a title, a snippet and a state-dependent marker drawable.
 * real() exposes the provider's item.
 */
package com.dianping.map;

import android.graphics.drawable.Drawable;

public interface IOverlayItem {
	IOverlayItem clone();

	Drawable getMarker(int stateBitset);

	IGeoPoint getPoint();

	String getSnippet();

	String getTitle();

	Drawable getmMarker();

	Object real();

	String routableAddress();

	IOverlayItem setMarker(Drawable marker);

	void setState(Drawable marker, int newState);
}

/*
 * Wraps a Google OverlayItem built from an IGeoPoint, a title and a snippet, and forwards the
 * getters to it. The point must wrap a Google GeoPoint. getPoint builds a new wrapper on each
 * call. setState is static in the Google class and changes only the given drawable. clone rebuilds
 * the item from its point, title and snippet only.
 */
package com.dianping.map.impl.google;

import android.graphics.drawable.Drawable;

import com.dianping.map.IGeoPoint;
import com.dianping.map.IOverlayItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class GoogleOverlayItem implements IOverlayItem, Cloneable {

	OverlayItem real;

	/* (non-Javadoc)
	 * @see com.dianping.map.IOverlayItem#real()
	 */
	@Override
	public OverlayItem real() {
		return real;
	}

	public GoogleOverlayItem(IGeoPoint point, String title, String snippet) {
		// The cast throws unless point.real() is a Google GeoPoint, as it is for GoogleGeoPoint.
		real = new OverlayItem((GeoPoint) point.real(), title, snippet);
	}

	/* (non-Javadoc)
	 * @see com.dianping.map.IOverlayItem#getMarker(int)
	 */
	@Override
	public Drawable getMarker(int stateBitset) {
		return real.getMarker(stateBitset);
	}

	/* (non-Javadoc)
	 * @see com.dianping.map.IOverlayItem#getmMarker()
	 */
	@Override
	public Drawable getmMarker() {
		// A state bitset of 0 asks for the marker with no state bits set.
		return real.getMarker(0);
	}

	/* (non-Javadoc)
	 * @see com.dianping.map.IOverlayItem#getPoint()
	 */
	@Override
	public IGeoPoint getPoint() {
		return new GoogleGeoPoint(real.getPoint());
	}

	/* (non-Javadoc)
	 * @see com.dianping.map.IOverlayItem#getSnippet()
	 */
	@Override
	public String getSnippet() {
		return real.getSnippet();
	}

	/* (non-Javadoc)
	 * @see com.dianping.map.IOverlayItem#getTitle()
	 */
	@Override
	public String getTitle() {
		return real.getTitle();
	}

	/* (non-Javadoc)
	 * @see com.dianping.map.IOverlayItem#routableAddress()
	 */
	@Override
	public String routableAddress() {
		return real.routableAddress();
	}

	/* (non-Javadoc)
	 * @see com.dianping.map.IOverlayItem#setMarker(android.graphics.drawable.Drawable)
	 */
	@Override
	public IOverlayItem setMarker(Drawable marker) {
		real.setMarker(marker);
		// Returns this so calls can be chained.
		return this;
	}

	/* (non-Javadoc)
	 * @see com.dianping.map.IOverlayItem#setState(android.graphics.drawable.Drawable, int)
	 */
	@Override
	public void setState(Drawable marker, int stateBitset) {
		// Sets the drawable's state from the bitset; this item itself is not changed.
		OverlayItem.setState(marker, stateBitset);
	}
	
	@Override
	public GoogleOverlayItem clone() {
		// Builds a new OverlayItem around the same GeoPoint object instead of using super.clone; a
		// marker set with setMarker is not carried over.
		return new GoogleOverlayItem(getPoint(), getTitle(), getSnippet());
	}
}

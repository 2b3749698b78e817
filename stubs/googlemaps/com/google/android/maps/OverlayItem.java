// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: only the members the app calls.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** A marked point with a title and a snippet; a null marker means the overlay's default one. */
public class OverlayItem {
	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;
	protected Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public Drawable getMarker(int stateBitset) {
		if (mMarker != null)
			setState(mMarker, stateBitset);
		return mMarker;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public String routableAddress() {
		return mPoint.getLatitudeE6() / 1E6 + "," + mPoint.getLongitudeE6() / 1E6;
	}

	/** Bit 1 of the state set is "focused" (state_focused), bit 2 "selected", bit 4 "pressed". */
	public static void setState(Drawable drawable, int stateBitset) {
		int[] states = new int[3];
		int n = 0;
		if ((stateBitset & 1) != 0)
			states[n++] = android.R.attr.state_focused;
		if ((stateBitset & 2) != 0)
			states[n++] = android.R.attr.state_selected;
		if ((stateBitset & 4) != 0)
			states[n++] = android.R.attr.state_pressed;
		drawable.setState(java.util.Arrays.copyOf(states, n));
	}
}

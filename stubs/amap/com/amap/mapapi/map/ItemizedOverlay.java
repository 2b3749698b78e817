// Stand-in for the old AutoNavi map SDK (com.amap.mapapi), which no registry serves: only the members the app calls.
// It keeps the Google Maps v1 stand-in's shape (stubs/googlemaps) and builds on it.
package com.amap.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;

import java.util.ArrayList;

/** Markers for a list of items that a subclass creates; populate() reads them in. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected static Drawable boundCenterBottom(Drawable marker) {
		marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(),
				marker.getIntrinsicWidth() / 2, 0);
		return marker;
	}

	public abstract int size();

	protected abstract Item createItem(int i);

	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++)
			mItems.add(createItem(i));
	}

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable markerOf(Item item) {
		return item.getmMarker() == null ? mDefaultMarker : item.getmMarker();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		Point p = new Point();
		for (Item item : mItems)
			drawAt(canvas, markerOf(item), mapView.getProjection().toPixels(item.getPoint(), p).x, p.y);
	}

	@Override
	public boolean onTap(com.google.android.maps.GeoPoint point, com.google.android.maps.MapView mapView) {
		Point tap = mapView.getProjection().toPixels(point, null);
		for (int i = mItems.size() - 1; i >= 0; i--) {
			Point p = mapView.getProjection().toPixels(mItems.get(i).getPoint(), null);
			if (hits(markerOf(mItems.get(i)), p.x, p.y, tap))
				return onTap(i);
		}
		return false;
	}
}

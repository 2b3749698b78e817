// Stand-in for the old AutoNavi map SDK (com.amap.mapapi), which no registry serves: only the members the app calls.
// It keeps the Google Maps v1 stand-in's shape (stubs/googlemaps) and builds on it.
package com.amap.mapapi.map;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.amap.mapapi.core.OverlayItem;
import com.google.android.maps.GeoPoint;

/** Markers for a list of items that a subclass creates; the Google-shaped one does the work. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Items mItems;

	public ItemizedOverlay(Drawable defaultMarker) {
		mItems = new Items(defaultMarker);
	}

	protected static Drawable boundCenterBottom(Drawable marker) {
		marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(),
				marker.getIntrinsicWidth() / 2, 0);
		return marker;
	}

	public abstract int size();

	protected abstract Item createItem(int i);

	protected final void populate() {
		mItems.read();
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		mItems.draw(canvas, mapView, shadow);
	}

	@Override
	public boolean onTap(GeoPoint point, com.google.android.maps.MapView mapView) {
		return mItems.onTap(point, mapView);
	}

	private class Items extends com.google.android.maps.ItemizedOverlay<Item> {
		Items(Drawable defaultMarker) {
			super(defaultMarker);
		}

		void read() {
			populate();
		}

		@Override
		public int size() {
			return ItemizedOverlay.this.size();
		}

		@Override
		protected Item createItem(int i) {
			return ItemizedOverlay.this.createItem(i);
		}

		@Override
		protected boolean onTap(int index) {
			return ItemizedOverlay.this.onTap(index);
		}
	}
}

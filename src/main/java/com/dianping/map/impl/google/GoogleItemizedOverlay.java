/*
 * Exposes a Google ItemizedOverlay through IItemizedOverlay by way of an inner subclass. That
 * subclass takes the item count, item creation and tap handling from the ItemizedOverlayCallBack.
 * The map reads items only when populate runs, so call populate after the callback's item set
 * changes. real() returns the inner overlay, which GoogleMapView.addOverlay casts to a Google
 * Overlay.
 */
package com.dianping.map.impl.google;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.dianping.map.IItemizedOverlay;
import com.dianping.map.ItemizedOverlayCallBack;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public class GoogleItemizedOverlay implements IItemizedOverlay {

	private AbstractGoogleItemizedOverlay real;

	/* (non-Javadoc)
	 * @see com.dianping.map.IItemizedOverlay#real()
	 */
	@Override
	public Object real() {
		return real;
	}

	public GoogleItemizedOverlay(Drawable defaultMakerDrawable,
			ItemizedOverlayCallBack callback) {
		real = new AbstractGoogleItemizedOverlay(defaultMakerDrawable, callback);
	}

	/* (non-Javadoc)
	 * @see com.dianping.map.IItemizedOverlay#getDefaultMarker()
	 */
	@Override
	public Drawable getDefaultMarker() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dianping.map.IItemizedOverlay#populate()
	 */
	@Override
	public void populate() {
		real.performPopulate();
	}

	class AbstractGoogleItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		ItemizedOverlayCallBack mCallback;

		public AbstractGoogleItemizedOverlay(Drawable defaultMarker, ItemizedOverlayCallBack callback) {
			// boundCenterBottom sets the marker's bounds so its bottom centre sits on the item's
			// point.
			super(boundCenterBottom(defaultMarker));
			mCallback = callback;
		}

		/**
		 * populate is protected in the Google class, which is in another package, so this method
		 * lets the outer wrapper trigger it.
		 */
		public void performPopulate() {
			populate();
		}

		public int size() {
			return mCallback.size();
		}

		protected OverlayItem createItem(int i) {
			// The callback's item must wrap an OverlayItem (as GoogleOverlayItem does), or the
			// cast throws ClassCastException.
			return (OverlayItem) (mCallback.createItem(i).real());
		}

		/**
		 * The callback's result becomes the overlay's answer to whether the tap was handled.
		 */
		protected boolean onTap(int index) {
			return mCallback.onTap(index);
		}

		// Shadows are never drawn.
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, false);
		}

	}
}

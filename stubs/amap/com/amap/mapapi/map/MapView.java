// Stand-in for the old AutoNavi map SDK (com.amap.mapapi), which no registry serves: only the members the app calls.
// It keeps the Google Maps v1 stand-in's shape (stubs/googlemaps) and builds on it.
package com.amap.mapapi.map;

import android.content.Context;
import android.view.ViewGroup;

import com.amap.mapapi.core.GeoPoint;

/** A map view with no tiles, as the Google-shaped one, in this SDK's types. */
public class MapView extends com.google.android.maps.MapView {
	public MapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public GeoPoint point;
		public int alignment;
		public int mode;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	@Override
	public MapController getController() {
		return new MapController(this);
	}

	@Override
	public GeoPoint getMapCenter() {
		com.google.android.maps.GeoPoint c = super.getMapCenter();
		return new GeoPoint(c.getLatitudeE6(), c.getLongitudeE6());
	}

	@Override
	public Projection getProjection() {
		return new Projection(super.getMapCenter(), getZoomLevel(), viewWidth(), viewHeight());
	}

	@Override
	protected com.google.android.maps.GeoPoint anchorOf(ViewGroup.LayoutParams lp) {
		return lp instanceof LayoutParams ? ((LayoutParams) lp).point : super.anchorOf(lp);
	}

	@Override
	protected int alignmentOf(ViewGroup.LayoutParams lp) {
		return lp instanceof LayoutParams ? ((LayoutParams) lp).alignment : super.alignmentOf(lp);
	}
}

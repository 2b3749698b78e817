/*
 * Adapts an OverlayCallBack to a Google Overlay. Each draw pass calls the callback with the
 * IMapView captured at construction instead of the Google MapView argument.
 */
package com.dianping.map.impl.google;

import android.graphics.Canvas;

import com.dianping.map.IMapView;
import com.dianping.map.IOverlay;
import com.dianping.map.OverlayCallBack;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class GoogleOverlay implements IOverlay {

	private Overlay real;

	/* (non-Javadoc)
	 * @see com.dianping.map.IOverlay#real()
	 */
	@Override
	public Object real() {
		return real;
	}

	public GoogleOverlay(final IMapView mapView, final OverlayCallBack callback) {
		real = new Overlay() {
			public void draw(Canvas canvas, MapView mv, boolean shadow) {
				callback.draw(canvas, mapView, shadow);
			}
		};
	}
}

/*
 * Base for map fragments with the same service lookups, back handling and single managed dialog as
 * the older fragment base, plus helpers to place and frame pins. showPins turns record coordinates
 * into integer microdegree points and adds one overlay holding a start pin with its own marker and
 * a shop pin with the default marker. It can then fit the map to both pins and centre it on the
 * shop. adjustMapView takes the bounding box of the points, centres on it and zooms to it with a
 * margin.
 */
package com.dianping.am.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.dianping.am.R;
import com.dianping.am.poi.line.PinStyleItemizedOverlay;
import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.locationservice.LocationService;
import com.dianping.map.IGeoPoint;
import com.dianping.map.IOverlayItem;
import com.dianping.map.NVMapFragment;
import com.dianping.statistics.StatisticsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the older map screens: the app's services, managed dialogs, the back key, and pins for a
 * start point and a shop.
 */
public abstract class AMMapFragment extends NVMapFragment {

	/**
	 * The one dialog this fragment shows, or null; each show method dismisses the old one first.
	 */
	protected Dialog managedDialog;

	public Object getService(String name) {
		return DPApplication.instance().getService(name);
	}

	public MApiService mapiService() {
		return (MApiService) getService("mapi");
	}

	public LocationService locationService() {
		return (LocationService) getService("location");
	}

	public void statisticsEvent(String category, String action, String label, int value) {
		StatisticsService s = (StatisticsService) getService("statistics");
		if (s != null)
			s.event(category, action, label, value, null);
	}

	protected void onBackPressed() {
		getActivity().finish();
	}

	/** The host hands key presses here first; back goes to onBackPressed(). */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return false;
	}

	public void showProgressDialog(String message) {
		dismissDialog();
		managedDialog = Dialogs.progress(getActivity(), message, new Runnable() {
			@Override
			public void run() {
				// Cleared before the subclass hook runs, so the hook may show a new dialog.
				managedDialog = null;
				onProgressDialogCancel();
			}
		});
		managedDialog.show();
	}

	protected void onProgressDialogCancel() {
	}

	public void dismissDialog() {
		Dialogs.dismiss(managedDialog);
		managedDialog = null;
	}

	public void showDialog(String title, String message, String posText, DialogInterface.OnClickListener pos,
			String negText, DialogInterface.OnClickListener neg) {
		dismissDialog();
		managedDialog = Dialogs.alert(getActivity(), title, message, posText, pos, negText, neg);
		managedDialog.show();
	}

	/**
	 * Pins the start (keys OffsetLat/OffsetLng) and the shop (Latitude/Longitude); either may be
	 * null. fit frames both pins, centerShop then moves the map onto the shop.
	 */
	public void showPins(DPObject from, DPObject shop, boolean fit, boolean centerShop) {
		// A shop record is turned into a point from its Latitude and Longitude keys, and then
		// drawn like a shop point.
		showPins(from, shop == null ? null : point(shop.getDouble("Latitude"), shop.getDouble("Longitude")), fit,
				centerShop);
	}

	public void showPins(DPObject from, IGeoPoint shop, boolean fit, boolean centerShop) {
		// Built side by side: items become the overlay, and points are used only for fitting the
		// view.
		List<IOverlayItem> items = new ArrayList<IOverlayItem>();
		List<IGeoPoint> points = new ArrayList<IGeoPoint>();
		if (from != null) {
			IGeoPoint p = point(from.getDouble("OffsetLat"), from.getDouble("OffsetLng"));
			points.add(p);
			// The start pin gets its own marker anchored at the bottom centre; the shop pin falls
			// back to the overlay's default marker.
			items.add(createOverlayItem(p, null, null).setMarker(
					PinStyleItemizedOverlay.boundCenterBottom(getResources().getDrawable(R.drawable.ic_loc_from))));
		}
		if (shop != null) {
			points.add(shop);
			items.add(createOverlayItem(shop, null, null));
		}
		mapView().addOverlay(new PinStyleItemizedOverlay(this, getResources().getDrawable(R.drawable.ic_loc_normal),
				items));
		if (fit)
			adjustMapView(points);
		// Runs after fitting, so the shop becomes the centre instead of the centre of the bounding
		// box.
		if (centerShop && shop != null)
			mapView().getController().animateTo(shop);
		mapView().invalidate();
	}

	private IGeoPoint point(double lat, double lng) {
		// Degrees to microdegrees, truncated: 31.2345678 becomes 31234567.
		return createGeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	/** Centres the map on the points and zooms so that all of them show. */
	public void adjustMapView(List<IGeoPoint> points) {
		if (points == null || points.isEmpty())
			return;
		// Extreme starting values, so the first non-null point sets all four bounds.
		int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, minLng = Integer.MAX_VALUE, maxLng = Integer.MIN_VALUE;
		for (IGeoPoint p : points) {
			if (p == null)
				continue;
			minLat = Math.min(minLat, p.getLatitudeE6());
			maxLat = Math.max(maxLat, p.getLatitudeE6());
			minLng = Math.min(minLng, p.getLongitudeE6());
			maxLng = Math.max(maxLng, p.getLongitudeE6());
		}
		// Still reversed only when every point was null, and then the map is left as it is.
		if (minLat > maxLat)
			return;
		// For example, latitudes 31000000 and 31200000 give centre 31100000 and a span of 200000 *
		// 6 / 5 = 240000, a 20% margin.
		mapView().getController().setCenter(createGeoPoint((minLat + maxLat) / 2, (minLng + maxLng) / 2));
		mapView().getController().zoomToSpan((maxLat - minLat) * 6 / 5, (maxLng - minLng) * 6 / 5);
	}
}

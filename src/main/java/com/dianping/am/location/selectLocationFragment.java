/*
 * Shows the address under the map centre: each time the finger is lifted, a lookup starts and any
 * earlier one is aborted, so only the newest counts. The centre is copied into mPending when the
 * request starts and moved to mRequested only when a DPObject answer arrives, so the lat and lng
 * returned match the address text shown. Tapping the address before any lookup has succeeded does
 * nothing.
 */
package com.dianping.am.location;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dianping.am.R;
import com.dianping.am.app.AMMapFragment;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.map.IGeoPoint;

/**
 * A map to pick a place on: each time the user lets go of the map its centre is looked up
 * (location.bin) and its address shown; tapping the address returns the place
 * (RESULT_OK, extras name, lat, lng).
 */
public abstract class selectLocationFragment extends AMMapFragment implements View.OnTouchListener,
		View.OnClickListener, MApiRequestHandler, LocationListener {

	protected TextView mAddress;

	/**
	 * The lookup in flight, or null; answers for any other request are ignored.
	 */
	private MApiRequest mAddressRequest;

	/**
	 * The point whose address is shown; null until the first successful lookup.
	 */
	private IGeoPoint mRequested;

	/**
	 * The point of the lookup in flight.
	 */
	private IGeoPoint mPending;

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, savedInstanceState);
		mAddress = (TextView) root.findViewById(R.id.current_map_address);
		mAddress.setOnClickListener(this);
		mapView().setOnTouchListener(this);
		return root;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Reacts only to the finger being lifted, and returns false so the map still handles the
		// gesture itself.
		if (event.getAction() == MotionEvent.ACTION_UP)
			startRequestAddress();
		return false;
	}

	/** Looks up the address of the map's centre. */
	protected void startRequestAddress() {
		if (mAddressRequest != null)
			mapiService().abort(mAddressRequest, this, true);
		IGeoPoint c = mapView().getMapCenter();
		// A copy of the centre, so later panning does not change the point tied to this lookup.
		mPending = createGeoPoint(c.getLatitudeE6(), c.getLongitudeE6());
		// Sent in degrees: 31234567 / 1E6 gives 31.234567.
		mAddressRequest = BasicMApiRequest.mapiGet("http://location-api.example/location.bin?lat="
				+ c.getLatitudeE6() / 1E6 + "&lng=" + c.getLongitudeE6() / 1E6, CacheType.NORMAL);
		mapiService().exec(mAddressRequest, this);
	}

	@Override
	public void onClick(View v) {
		if (v == mAddress && mRequested != null) {
			Intent data = new Intent();
			data.putExtra("name", mAddress.getText().toString());
			data.putExtra("lat", mRequested.getLatitudeE6() / 1E6);
			data.putExtra("lng", mRequested.getLongitudeE6() / 1E6);
			setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
	}

	@Override
	public void onRequestStart(MApiRequest req) {
	}

	@Override
	public void onRequestProgress(MApiRequest req, int count, int total) {
	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		if (req != mAddressRequest)
			return;
		mAddressRequest = null;
		// A result that is not a DPObject leaves the previous address and point in place.
		if (resp.result() instanceof DPObject) {
			mAddress.setText(((DPObject) resp.result()).getString("Address"));
			mRequested = mPending;
		}
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		// A failed lookup only clears the request; the address shown so far stays.
		if (req == mAddressRequest)
			mAddressRequest = null;
	}

	/**
	 * Location updates are ignored by this map.
	 */
	@Override
	public void onLocationChanged(LocationService sender) {
	}
}

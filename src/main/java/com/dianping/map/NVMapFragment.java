/*
 * Fragment-like base class that hosts a map on a plain Activity. attachActivity stores the
 * activity once and builds the map view: the AMap backend for an AMap MapActivity, Google
 * otherwise. isGoogleMap, set at that point, steers every create* factory, so points, items and
 * layout params match the view that was built. onCreateView inflates layoutResId() and places the
 * map's real view in map_container; the lifecycle methods are empty hooks. NVMyLocationOverlay
 * dereferences mapView(), so attachActivity must run before it is built.
 */
package com.dianping.map;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.amap.mapapi.map.MapActivity;
import com.dianping.app.Environment;
import com.dianping.map.impl.autonavi.ANGeoPoint;
import com.dianping.map.impl.autonavi.ANMapView;
import com.dianping.map.impl.autonavi.ANOverlayItem;
import com.dianping.map.impl.google.GoogleGeoPoint;
import com.dianping.map.impl.google.GoogleMapView;
import com.dianping.map.impl.google.GoogleOverlayItem;
import com.dianping.am.R;
import com.google.android.maps.MapView;

public abstract class NVMapFragment implements IMapFragment, ISherlockMapFragment {

	IMapView mapView;

	Activity mActivity;
	
	/**
	 * Stays false until creatMapView runs, so factories called earlier produce AMap types.
	 */
	boolean isGoogleMap;
	
	@Override
	public abstract int layoutResId();

	public IMapView mapView() {
		return mapView;
	}
	
	/**
	 * A second call throws IllegalStateException. mActivity is assigned only here, so one instance
	 * stays bound to one activity.
	 */
	public void attachActivity(Activity activity) {
		if(mActivity!=null)
			throw new IllegalStateException();
		
		mActivity = activity;
		init();
	}

	/**
	 * The map view is created only here. Overrides must call super or mapView stays null.
	 */
	protected void init() {
		if(mActivity==null)
			throw new IllegalStateException();
		
		mapView = creatMapView(mActivity);
		mapView.setBuiltInZoomControls(true);
		mapView.setClickable(true);
	}

	protected IMapView creatMapView(Activity activity) {
		IMapView mapView;
		if (activity instanceof MapActivity) {
			mapView = new ANMapView(activity, null);
			isGoogleMap = false;
		} else {
			// Environment.isDebug() picks which API key string the Google view receives.
			if (Environment.isDebug()) {
				mapView = new GoogleMapView(
						activity,
						"YOUR_GOOGLE_MAPS_API_KEY_DEBUG");
			} else {
				mapView = new GoogleMapView(
						activity,
						"YOUR_GOOGLE_MAPS_API_KEY_RELEASE");
			}
			isGoogleMap = true;
		}
		mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return mapView;
	}

	@Override
	public void onAttach(Activity activity) {
	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		// Inflated with no parent. The layout must hold a ViewGroup with id map_container, or
		// addView throws NullPointerException. A second call adds the same map view again, which
		// Android rejects because the view already has a parent.
		View view = inflater.inflate(layoutResId(), null, false);
		ViewGroup mapContainer = (ViewGroup)view.findViewById(R.id.map_container);
		mapContainer.addView(mapView.real());
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onDetach() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}
	
	/**
	 * Fails with a clear message when not attached. The activity helpers below do not check for
	 * this.
	 */
	public final Resources getResources() {
		if (mActivity == null) {
			throw new IllegalStateException("Fragment " + this + " not attached to Activity");
		}
		return mActivity.getResources();
	}
	
	public final Activity getActivity() {
		return mActivity;
	}
	
	public final void startActivity(Intent intent) {
		mActivity.startActivity(intent);
	}
	
	public final void startActivityForResult(Intent intent, int requestCode) {
		mActivity.startActivityForResult(intent, requestCode);
	}

	public final void setResult(int resultCode) {
		mActivity.setResult(resultCode);
	}
	
	public final void setResult(int resultCode, Intent data) {
		mActivity.setResult(resultCode, data);
	}
	
	public void setTitle(CharSequence title) {
		mActivity.setTitle(title);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public ActionBar getSupportActionBar() {
		// Returns null unless the activity implements ISherlockMapActivity.
		return mActivity instanceof ISherlockMapActivity ? ((ISherlockMapActivity)mActivity).getSupportActionBar() : null;
	}
	
	/**
	 * Each factory follows isGoogleMap, so its result matches the backend of mapView.
	 */
	public IGeoPoint createGeoPoint(int latitudeE6, int longitudeE6) {
		return isGoogleMap ? new GoogleGeoPoint(latitudeE6, longitudeE6) : new ANGeoPoint(latitudeE6, longitudeE6);
	}
	
	public IOverlayItem createOverlayItem(IGeoPoint point, String title, String snippet) {
		return isGoogleMap ? new GoogleOverlayItem(point, title, snippet) : new ANOverlayItem(point, title, snippet);
	}

	public IMapViewLayoutParams createMapViewLayoutParams(int width, int height, IGeoPoint point, int alignment) {
		return isGoogleMap ? new GoogleMapView.MVLayoutParams(width, height, point, alignment) : new ANMapView.MVLayoutParams(width, height, point, alignment);
	}
	
	/**
	 * params must already be the chosen provider's MapView.LayoutParams, or the cast throws
	 * ClassCastException.
	 */
	public IMapViewLayoutParams createMapViewLayoutParams(ViewGroup.LayoutParams params) {
		return isGoogleMap ? new GoogleMapView.MVLayoutParams((MapView.LayoutParams) params) : new ANMapView.MVLayoutParams((com.amap.mapapi.map.MapView.LayoutParams) params);
	}
}

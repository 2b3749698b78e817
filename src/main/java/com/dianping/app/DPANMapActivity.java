/*
 * Hands all screen work to a MapFragmentHost made in onCreate. The host receives the fragment,
 * activity results, key presses and the options menu, and it supplies the action bar. Platform
 * menu callbacks are passed to ActionBarSherlock's dispatch methods, while the Sherlock-typed
 * overloads go to the host.
 */
package com.dianping.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.amap.mapapi.map.MapActivity;
import com.dianping.map.ISherlockMapActivity;
import com.dianping.map.NVMapFragment;
import com.dianping.statistics.StatisticsService;

/**
 * The AutoNavi map activity: it shows the map screen createFragment() gives (see
 * MapFragmentHost) and sends the URLs it opens through urlMap.
 */
public class DPANMapActivity extends MapActivity implements ISherlockMapActivity,
		ActionBarSherlock.OnCreateOptionsMenuListener, ActionBarSherlock.OnPrepareOptionsMenuListener,
		ActionBarSherlock.OnOptionsItemSelectedListener {

	private MapFragmentHost mHost;

	/** The map screen to show; none closes the activity. */
	protected NVMapFragment createFragment() {
		return null;
	}

	public Intent urlMap(Intent intent) {
		return DPApplication.instance().urlMap(intent);
	}

	public StatisticsService statisticsService() {
		return MapFragmentHost.statisticsService();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHost = new MapFragmentHost(this);
		// createFragment is called here, after the host exists; subclasses override it to pick the
		// map screen.
		mHost.create(createFragment(), savedInstanceState);
	}

	@Override
	public ActionBar getSupportActionBar() {
		// Valid only after onCreate, because mHost is set there.
		return mHost.actionBar();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		// Every start with options passes through urlMap, which points dplocal and dpinner intents
		// at the loader host and returns others unchanged.
		super.startActivityForResult(urlMap(intent), requestCode, options);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The platform's handling runs before the host sees the result.
		mHost.activityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The host gets the key first, and the platform handling runs only when the host returns
		// false.
		return mHost.keyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		return mHost.sherlock().dispatchCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		return mHost.sherlock().dispatchPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		return mHost.sherlock().dispatchOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return mHost.createOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return mHost.prepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mHost.optionsItemSelected(item);
	}
}

/*
 * Drives an NVMapFragment, a plain object rather than a framework fragment, from inside a host
 * activity. The constructor wraps the activity in ActionBarSherlock and registers for its
 * lifecycle callbacks. create() then walks the fragment through attach, create, view and
 * activity-created and sets its view as the content. Later start, resume, pause, stop and destroy
 * events reach the fragment through those callbacks. Activity results, key presses and menu calls
 * arrive through plain methods the activity calls. Every handler checks for a null fragment, so a
 * host whose create() got null does nothing further.
 */
package com.dianping.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dianping.am.app.AMMapFragment;
import com.dianping.map.NVMapFragment;
import com.dianping.statistics.StatisticsService;

/**
 * What the two map activities (AutoNavi and Google hosts) share: the map screen (an NVMapFragment,
 * a plain object) attached to the activity, its content view and action bar, and each lifecycle
 * step (followed through the activity's lifecycle callbacks), menu and key handed on to it.
 */
class MapFragmentHost implements Application.ActivityLifecycleCallbacks {
	private final Activity mActivity;
	private final ActionBarSherlock mSherlock;
	private NVMapFragment mFragment;

	MapFragmentHost(Activity activity) {
		mActivity = activity;
		// FLAG_DELEGATE leaves it to the activity to forward its menu callbacks into this wrapper.
		mSherlock = ActionBarSherlock.wrap(activity, ActionBarSherlock.FLAG_DELEGATE);
		// Registration happens while the activity is already in onCreate, so onActivityCreated
		// below stays empty and setup runs through create() instead.
		activity.registerActivityLifecycleCallbacks(this);
	}

	/** Shows the screen; without one the activity closes. */
	void create(NVMapFragment fragment, Bundle savedInstanceState) {
		// Stored before the null check so that fragment() and every handler see null and skip
		// their work.
		mFragment = fragment;
		if (fragment == null) {
			mActivity.finish();
			return;
		}
		// Mirrors a fragment's own order: attach, create, build the view, install it as content,
		// then report the activity created.
		fragment.attachActivity(mActivity);
		fragment.onAttach(mActivity);
		fragment.onCreate(savedInstanceState);
		mSherlock.setContentView(fragment.onCreateView(mActivity.getLayoutInflater(), savedInstanceState));
		fragment.onActivityCreated(savedInstanceState);
	}

	NVMapFragment fragment() {
		return mFragment;
	}

	ActionBar actionBar() {
		return mSherlock.getActionBar();
	}

	ActionBarSherlock sherlock() {
		return mSherlock;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (mFragment != null)
			mFragment.onStart();
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (mFragment != null)
			mFragment.onResume();
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (mFragment != null)
			mFragment.onPause();
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// The Sherlock wrapper is stopped before the fragment; on destroy the fragment gets
		// onDestroy and then onDetach.
		mSherlock.dispatchStop();
		if (mFragment != null)
			mFragment.onStop();
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		mSherlock.dispatchDestroy();
		if (mFragment != null) {
			mFragment.onDestroy();
			mFragment.onDetach();
		}
	}

	void activityResult(int requestCode, int resultCode, Intent data) {
		if (mFragment != null)
			mFragment.onActivityResult(requestCode, resultCode, data);
	}

	/** True when the screen used the key. */
	boolean keyDown(int keyCode, KeyEvent event) {
		// Only an AMMapFragment takes keys; any other fragment, or null, gives false.
		return mFragment instanceof AMMapFragment && ((AMMapFragment) mFragment).onKeyDown(keyCode, event);
	}

	boolean createOptionsMenu(Menu menu) {
		// With no fragment this returns false, so no options menu is shown.
		return mFragment != null && mFragment.onCreateOptionsMenu(menu);
	}

	boolean prepareOptionsMenu(Menu menu) {
		return mFragment != null && mFragment.onPrepareOptionsMenu(menu);
	}

	boolean optionsItemSelected(MenuItem item) {
		return mFragment != null && mFragment.onOptionsItemSelected(item);
	}

	static StatisticsService statisticsService() {
		return (StatisticsService) DPApplication.instance().getService("statistics");
	}
}

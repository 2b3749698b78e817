/*
 * Base for fragments that reach the app's services by name, may put a custom title view in the
 * action bar, and keep at most one dialog in managedDialog. A title set before the activity is
 * created is held in mTitle and applied in onActivityCreated, after creatCustomTitleView has had
 * its chance to replace the plain title. Each show method dismisses the current dialog first, so a
 * new dialog replaces the old one.
 */
package com.dianping.am.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.dianping.am.widget.CustomTitleView;
import com.dianping.app.DPActivity;
import com.dianping.app.DPApplication;
import com.dianping.configservice.ConfigService;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.locationservice.LocationService;
import com.dianping.statistics.StatisticsService;

/**
 * Base of the older (dplocal://) screens on ActionBarSherlock: the app's services, a custom title
 * view in the action bar, managed dialogs and the back key.
 */
public abstract class AMFragment extends SherlockFragment {

	/**
	 * The one dialog this fragment shows, or null; cancelling a progress dialog also sets it back
	 * to null.
	 */
	protected Dialog managedDialog;

	private CustomTitleView mTitleView;

	private CharSequence mTitle;

	/**
	 * Looked up again on every call, not cached in the fragment.
	 */
	public Object getService(String name) {
		return DPApplication.instance().getService(name);
	}

	public MApiService mapiService() {
		return (MApiService) getService("mapi");
	}

	public LocationService locationService() {
		return (LocationService) getService("location");
	}

	public ConfigService configService() {
		return (ConfigService) getService("config");
	}

	public SharedPreferences preferences() {
		return DPActivity.preferences(getActivity());
	}

	/**
	 * Events are dropped when no statistics service is registered.
	 */
	public void statisticsEvent(String category, String action, String label, int value) {
		StatisticsService s = (StatisticsService) getService("statistics");
		if (s != null)
			s.event(category, action, label, value, null);
	}

	/** The view shown as the action bar's title; null keeps the plain title. */
	protected CustomTitleView creatCustomTitleView() {
		return null;
	}

	public CustomTitleView getTitleView() {
		return mTitleView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ActionBar bar = getSherlockActivity().getSupportActionBar();
		// The custom view is installed only when both the bar and the view exist; otherwise the
		// activity's plain title is used.
		mTitleView = creatCustomTitleView();
		if (bar != null && mTitleView != null) {
			bar.setDisplayShowTitleEnabled(false);
			bar.setDisplayShowCustomEnabled(true);
			bar.setCustomView(mTitleView);
		}
		// Applies a title that setTitle stored before the title view existed.
		if (mTitle != null)
			setTitle(mTitle);
	}

	public void setTitle(CharSequence title) {
		// Stored first so onActivityCreated can apply it later if neither the title view nor the
		// activity exists yet.
		mTitle = title;
		if (mTitleView != null)
			mTitleView.setTitle(title);
		else if (getActivity() != null)
			getActivity().setTitle(title);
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
		// The cancel callback clears managedDialog before the subclass hook runs, so the hook may
		// show a new dialog.
		managedDialog = Dialogs.progress(getActivity(), message, new Runnable() {
			@Override
			public void run() {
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

	/**
	 * Becomes the managed dialog but is not shown; the caller shows it.
	 */
	public AlertDialog createDialog(String title, String message) {
		dismissDialog();
		AlertDialog dialog = Dialogs.alert(getActivity(), title, message, null, null, null, null);
		managedDialog = dialog;
		return dialog;
	}

	public void showDialog(String title, String message, DialogInterface.OnClickListener onOk) {
		// A single OK button and no negative button.
		showDialog(title, message, getString(android.R.string.ok), onOk, null, null);
	}

	public void showDialog(String title, String message, String posText, DialogInterface.OnClickListener pos,
			String negText, DialogInterface.OnClickListener neg) {
		dismissDialog();
		managedDialog = Dialogs.alert(getActivity(), title, message, posText, pos, negText, neg);
		managedDialog.show();
	}
}

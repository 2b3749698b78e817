/*
 * Shows a splash layout and moves on to the main screen once, paced by the application's site
 * manager. Two delayed tasks run. After 1.5 seconds, if the site manager state is NONE or RUNNING,
 * the screen waits for its next status change, and otherwise it goes on. After 3.5 seconds it goes
 * on regardless, and the done flag limits navigation to one time and never after destruction.
 */
package com.dianping.am.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.dianping.am.R;
import com.dianping.app.DPActivity;
import com.dianping.app.DPApplication;
import com.dianping.loader.SiteManager;

public class SplashScreenActivity extends DPActivity implements SiteManager.StatusChangeListener {
	private boolean isTimeup;
	private boolean done;
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			if (!done) {
				startActivity("dpam://main");
				finish();
				done = true;
			}
		}
	};

	private final Runnable timeup = new Runnable() {

		@Override
		public void run() {
			if (!done) {
				isTimeup = true;
				DPApplication app = (DPApplication) getApplication();
				SiteManager sm = app.siteManager();
				if (sm.state() == "NONE" || sm.state() == "RUNNING") {
					sm.addListener(SplashScreenActivity.this);
				} else {
					timeout.run();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);

		if (!(getApplication() instanceof DPApplication)) {
			Toast.makeText(this, getString(R.string.tip_config_error), Toast.LENGTH_LONG).show();
		} else {
			Handler handler = new Handler();
			handler.postDelayed(timeup, 1500);
			handler.postDelayed(timeout, 3500);

			DPApplication app = (DPApplication) getApplication();
			SiteManager sm = app.siteManager();
			// Starts the site manager only if it has not started yet; the timeup check then
			// decides whether to wait for it.
			if (sm.state() == "NONE") {
				sm.start(0);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Setting done first keeps the still-posted delayed tasks from navigating after the screen
		// is gone.
		done = true;
		if (getApplication() instanceof DPApplication) {
			((DPApplication) getApplication()).siteManager().removeListener(this);
		}
		super.onDestroy();
	}

	@Override
	public void onStatusChanged(String state) {
		// Status changes before timeup are ignored; after it, any change ends the wait.
		if (isTimeup && !done) {
			timeout.run();
		}
	}

}

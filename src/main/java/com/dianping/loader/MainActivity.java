/*
 * Hosts one screen: it puts the fragment class named by the extra "_fragment" into the content
 * area, loading that class through the site's file loader when "_site" and "_code" resolve to a
 * loader. getClassLoader and getSite expose that state to the fragment, and key presses go to the
 * fragment before the activity.
 */
package com.dianping.loader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dianping.am.app.AMFragment;
import com.dianping.loader.model.FileSpec;
import com.dianping.loader.model.SiteSpec;

/**
 * The host of the site's screens (dplocal:// URLs): it shows the fragment named by the extra
 * "_fragment" of the site "_site", loaded from the site file "_code" when one is given.
 */
public class MainActivity extends SherlockFragmentActivity {

	private SiteSpec site;

	private MyClassLoader classLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The loader is resolved before super.onCreate, so getClassLoader already returns it if
		// saved fragments are rebuilt there.
		site = getIntent().getParcelableExtra("_site");
		String code = getIntent().getStringExtra("_code");
		if (site != null && !TextUtils.isEmpty(code)) {
			FileSpec fs = site.getFile(code);
			classLoader = fs == null ? null : MyClassLoader.getClassLoader(site, fs);
		}
		super.onCreate(savedInstanceState);
		String name = getIntent().getStringExtra("_fragment");
		// Only a fresh start adds the fragment, since on restore the fragment manager rebuilds it.
		// A fresh start with no name, or a class that fails to load, cast or instantiate, closes
		// the screen.
		if (savedInstanceState == null && !TextUtils.isEmpty(name)) {
			try {
				Fragment fragment = (Fragment) getClassLoader().loadClass(name).newInstance();
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
			} catch (Exception e) {
				finish();
			}
		} else if (savedInstanceState == null) {
			finish();
		}
	}

	@Override
	public ClassLoader getClassLoader() {
		// Falls back to the app's loader when there is no site, no code, no such file or no
		// loader.
		return classLoader == null ? super.getClassLoader() : classLoader;
	}

	public SiteSpec getSite() {
		return site;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Fragment f = getSupportFragmentManager().findFragmentById(android.R.id.content);
		// An AMFragment in the content area sees each key first; the activity handles the key only
		// when the fragment returns false.
		return (f instanceof AMFragment && ((AMFragment) f).onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
	}
}

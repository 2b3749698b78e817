/*
 * Options-menu and action-bar hooks that NVMapFragment implements with defaults: menus shown,
 * items not handled.
 */
package com.dianping.map;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public interface ISherlockMapFragment {
	public ActionBar getSupportActionBar();
	
	public boolean onCreateOptionsMenu(Menu menu);
	
	public boolean onPrepareOptionsMenu(Menu menu);
	
	public boolean onOptionsItemSelected(MenuItem item);
}

/*
 * Contract for map fragments that expose an ActionBarSherlock action bar and handle its
 * options-menu create, prepare and select callbacks.
 */
package com.dianping.map.sherlock;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public interface ISherlockMapFragment {

	ActionBar getSupportActionBar();

	public boolean onCreateOptionsMenu(Menu menu);

	public boolean onPrepareOptionsMenu(Menu menu);

	public boolean onOptionsItemSelected(MenuItem item);
}

/*
 * Lets a host activity supply an ActionBarSherlock action bar to its map fragment.
 */
package com.dianping.map;

import com.actionbarsherlock.app.ActionBar;

public interface ISherlockMapActivity {
	public ActionBar getSupportActionBar();
}

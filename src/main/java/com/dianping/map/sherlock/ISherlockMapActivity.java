/*
 * Lets map code get the ActionBarSherlock action bar from its hosting activity.
 */
package com.dianping.map.sherlock;

import com.actionbarsherlock.app.ActionBar;

public interface ISherlockMapActivity {

	ActionBar getSupportActionBar();
}

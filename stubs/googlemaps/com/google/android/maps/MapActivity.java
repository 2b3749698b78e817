// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: only the members the app calls.
package com.google.android.maps;

import android.app.Activity;

/** The Activity a MapView lives in. */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}

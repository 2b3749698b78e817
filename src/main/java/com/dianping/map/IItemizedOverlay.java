/*
 * Overlay holding a default marker and a populate() step for its items.
 */
package com.dianping.map;

import android.graphics.drawable.Drawable;

public interface IItemizedOverlay extends IOverlay {
	Drawable getDefaultMarker();

	void populate();
}

/*
 * One-method callback contract: implementers receive a single float per notification.
 */
package com.dianping.am.searchshop;

public abstract interface OnOrientationChangedListener {
	public abstract void onOrientationChanged(float paramFloat);
}

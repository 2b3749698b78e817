/*
 * Declares the setters for a loading layout: text labels for the pull, release, refreshing and
 * last-updated states, and the typeface, drawable and background it draws with.
 */
package com.dianping.widget.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {

	public void setRefreshingLabel(CharSequence refreshingLabel);

	public void setPullLabel(CharSequence pullLabel);

	public void setReleaseLabel(CharSequence releaseLabel);

	void setTextTypeface(Typeface tf);

	public void setLoadingDrawable(Drawable drawable);

	public void setLastUpdatedLabel(CharSequence label);

	/**
	 * Takes a color int; setLoadingLayoutBackground is the variant that takes a drawable.
	 */
	public void setBackgroundColor(int flexibleColor);

	public void setLoadingLayoutBackground(Drawable drawable);

}

package com.dianping.am.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The older screens' name for the app's image view that loads its picture from a URL.
 */
public class NetworkImageView extends com.dianping.widget.NetworkImageView {

	public NetworkImageView(Context context) {
		super(context);
	}

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

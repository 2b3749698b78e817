package com.dianping.am.location.suggestion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The "my location" row of the location suggestions: the current address or a status text, and
 * a button that locates again.
 */
public class MyLocationListItem extends LinearLayout {

	public MyLocationListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTitle(String title) {
		((TextView) findViewById(android.R.id.text1)).setText(title);
	}

	public void setOnRefreshListener(View.OnClickListener listener) {
		findViewById(android.R.id.button1).setOnClickListener(listener);
	}
}

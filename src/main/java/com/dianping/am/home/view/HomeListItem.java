package com.dianping.am.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;

/**
 * A row of the home list: a category's icon (from the last segment of its FavIcon path) and its
 * name.
 */
public class HomeListItem extends LinearLayout {

	public HomeListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCategory(DPObject category) {
		((CategoryIconView) findViewById(android.R.id.icon)).setImage(category.getString("FavIcon"));
		((TextView) findViewById(android.R.id.text1)).setText(category.getString("Name"));
	}
}

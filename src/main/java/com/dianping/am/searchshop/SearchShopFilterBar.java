/*
 * Filter bar whose items are added one at a time from filters. Each inflated row carries its
 * filter as its tag and shares the bar's click handler, and divider images sit between
 * neighbouring rows.
 */
package com.dianping.am.searchshop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dianping.am.R;
import com.dianping.util.Log;
import com.dianping.widget.FilterBar;

public class SearchShopFilterBar extends FilterBar {
	public SearchShopFilterBar(Context context) {
		this(context, null);
	}
	public SearchShopFilterBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void addItem(Filter filter) {
		// A divider goes before every item except the first, so n items give 2n−1 children.
		if (getChildCount() > 0) {
			ImageView div = new ImageView(getContext());
			div.setImageDrawable(getResources().getDrawable(R.drawable.filter_bar_divider));
			div.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
			addView(div);
		}
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		View view = layoutInflater.inflate(R.layout.filter_bar_item, this, false);
		view.setTag(filter);
		view.setOnClickListener(handler);
		addView(view);
		// Shows the filter's current selection on the new row.
		setItem(filter, filter.getSelectedItem());
		Log.d("debug_filter","filter_count="+getChildCount());
	}
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}
}

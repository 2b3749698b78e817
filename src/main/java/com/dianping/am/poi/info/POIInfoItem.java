/*
 * Builds a list row by inflating layout_poi_info_item into itself, with an icon, a title, a
 * content text and an arrow. setData shows or hides each part from its arguments.
 */
package com.dianping.am.poi.info;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.am.R;

public class POIInfoItem extends LinearLayout {

	private ImageView mIcon;
	private TextView mTitle;
	private TextView mContent;
	private ImageView mArrow;

	public POIInfoItem(Context context) {
		this(context, null);
	}

	public POIInfoItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * This runs from the constructor, before any setData call. Inflating with attachToRoot true
	 * adds the layout's views as children of this LinearLayout.
	 */
	protected void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_poi_info_item,
				this, true);
		mIcon = (ImageView) findViewById(R.id.icon);
		mTitle = (TextView) findViewById(R.id.title);
		mContent = (TextView) findViewById(R.id.content);
		mArrow = (ImageView) findViewById(R.id.arrow);
	}

	/**
	 * Callers can change the content text through this view after setData.
	 */
	public TextView getContent() {
		return mContent;
	}

	public void setData(int iconResId, String title, String content,
			boolean clickable) {
		// A resource id of 0 or less hides the icon, a null title hides the title, and a row that
		// isn't clickable loses its arrow and is disabled.
		if (iconResId > 0) {
			mIcon.setImageResource(iconResId);
			mIcon.setVisibility(View.VISIBLE);
		} else {
			mIcon.setVisibility(View.GONE);
		}
		if (title == null) {
			mTitle.setVisibility(View.GONE);
		} else {
			mTitle.setText(title);
			mTitle.setVisibility(View.VISIBLE);
		}
		mContent.setText(content);
		if (!clickable) {
			mArrow.setVisibility(View.GONE);
		} else {
			mArrow.setVisibility(View.VISIBLE);
		}
		setEnabled(clickable);
	}

}

/*
 * Builds a horizontal bar of filter groups, with divider images between them. Each group's item is
 * titled with its first keyword and tagged with its Label, so clicks and getTags can find the
 * group in groupMaps. Clicks pass the view and group to the registered listener. getTags treats
 * any title that differs from its group's first keyword as a selection and returns the selections
 * joined with "|" and URL-encoded, or null if there are none.
 */
package com.dianping.am.poi.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.am.R;
import com.dianping.archive.DPObject;
import com.dianping.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class POIListSiftBar extends LinearLayout implements View.OnClickListener {

	private static final String LOG_TAG = POIListSiftBar.class.getSimpleName();

	public POIListSiftBar(Context context) {
		this(context, null);
	}

	public POIListSiftBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.bg_tab_top);
	}

	/**
	 * Keyed by Label; a repeated label replaces the earlier group, so both items then resolve to
	 * the later one.
	 */
	private Map<String, DPObject> groupMaps = new HashMap<String, DPObject>();

	public void addGroup(DPObject[] groups) {
		for (DPObject group : groups) {
			addGroup(group);
		}
	}

	public void addGroup(DPObject group) {
		// A divider goes before every item but the first; dividers carry no tag, so getTags skips
		// them.
		if (getChildCount() > 0) {
			ImageView split = new ImageView(getContext());
			split.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			split.setImageResource(R.drawable.tab_seperate);
			addView(split);
		}
		View item = LayoutInflater.from(getContext()).inflate(R.layout.layout_siftbar_item, this, false);
		TextView title = (TextView) item.findViewById(R.id.title);
		title.setText(findFirstTagInGroup(group));
		String label = group.getString("Label");
		groupMaps.put(label, group);
		// Weight 1 gives each item an equal share of the width.
		item.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		item.setTag(label);
		item.setOnClickListener(this);
		addView(item);
	}

	/**
	 * Example: a default title, then "Cheap" and "Open" both changed from their defaults, gives
	 * "Cheap|Open", encoded as "Cheap%7COpen".
	 */
	public String getTags() {
		StringBuilder buider = new StringBuilder();
		for (int i = 0; i < getChildCount(); i++) {
			View item = getChildAt(i);
			DPObject group = groupMaps.get(item.getTag());
			if (group != null) {
				String selected = ((TextView) item.findViewById(R.id.title)).getText().toString();
				if (!selected.equals(findFirstTagInGroup(group))) {
					if (buider.length() > 0) {
						buider.append("|" + selected);
					} else {
						buider.append(selected);
					}
				}
			}
		}
		if (buider.length() > 0) {
			try {
				return URLEncoder.encode(buider.toString(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(LOG_TAG, "url encode failed", e);
				// An encoding failure returns null, the same result as having no selection.
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns null when the group has no sections or the first section has no tags, so that item's
	 * title is set to null.
	 */
	public String findFirstTagInGroup(DPObject group) {
		DPObject[] sections = group.getArray("Sections");
		if (sections != null && sections.length > 0) {
			DPObject[] tags = sections[0].getArray("Tags");
			if (tags != null && tags.length > 0) {
				return tags[0].getString("Keyword");
			}
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		// Clicks are forwarded only for items whose label is found in groupMaps, and only when a
		// listener is set.
		if (v.getTag() instanceof String) {
			DPObject group = groupMaps.get(v.getTag());
			if (group != null) {
				if (mListener != null) {
					mListener.onSiftbarItemClick(v, group);
				}
			}
		}
	}

	public void setOnSiftbarItemClickListener(OnSiftbarItemClickListener listener) {
		mListener = listener;
	}

	private OnSiftbarItemClickListener mListener;

	public interface OnSiftbarItemClickListener {
		public void onSiftbarItemClick(View view, DPObject group);
	}
}

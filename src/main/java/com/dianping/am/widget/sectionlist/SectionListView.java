/*
 * A plain ListView subclass with no added behaviour, inflated from layouts with attributes.
 */
package com.dianping.am.widget.sectionlist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list that shows a SectionListAdapter.
 */
public class SectionListView extends ListView {

	public SectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

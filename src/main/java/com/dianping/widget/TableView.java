package com.dianping.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A vertical list that does not scroll or recycle (it sits inside a ScrollView): one row per
 * adapter position, built when the adapter is set; a tap on a row goes to the
 * OnItemClickListener.
 */
public class TableView extends LinearLayout {

	public interface OnItemClickListener {
		void onItemClick(TableView parent, View view, int position, long id);
	}

	private OnItemClickListener onItemClickListener;

	public TableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setAdapter(final ListAdapter adapter) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			final View row = adapter.getView(i, null, this);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemClickListener != null) {
						onItemClickListener.onItemClick(TableView.this, row, position, adapter.getItemId(position));
					}
				}
			});
			addView(row);
		}
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}
}

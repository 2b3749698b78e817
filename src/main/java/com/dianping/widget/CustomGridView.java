package com.dianping.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;

/**
 * A grid that does not scroll, made of TableRows. The adapter's view for a position is either a
 * new TableRow holding that position's cell, which becomes the current row, or a bare cell, which
 * goes into the current row ({@link #getCurRow()}, also the parent the adapter inflates against).
 * A tap on a cell goes to the OnItemClickListener.
 */
public class CustomGridView extends TableLayout {

	public interface OnItemClickListener {
		void onItemClick(CustomGridView parent, View view, int position, long id);
	}

	private BaseAdapter adapter;
	private OnItemClickListener onItemClickListener;
	private TableRow curRow;

	public CustomGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		removeAllViews();
		curRow = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			View view = adapter.getView(i, null, this);
			View cell = view;
			if (view instanceof TableRow) {
				curRow = (TableRow) view;
				addView(curRow);
				cell = curRow.getChildAt(curRow.getChildCount() - 1);
			} else {
				curRow.addView(view);
			}
			final int position = i;
			final View clicked = cell;
			cell.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemClickListener != null) {
						onItemClickListener.onItemClick(CustomGridView.this, clicked, position,
								CustomGridView.this.adapter.getItemId(position));
					}
				}
			});
		}
	}

	public BaseAdapter getAdapter() {
		return adapter;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	/** The row that cells go into: the last TableRow the adapter gave. */
	public TableRow getCurRow() {
		return curRow;
	}
}

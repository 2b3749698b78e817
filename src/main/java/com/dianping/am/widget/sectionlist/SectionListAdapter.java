/*
 * Wraps a linked adapter and flattens it into rows. buildRows walks the linked items in order and
 * puts a header string wherever the section changes. Every ListAdapter call maps a row back to
 * that header or to the linked position. A change in the linked adapter rebuilds the rows first
 * and only then reaches the list's own observers.
 */
package com.dianping.am.widget.sectionlist;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dianping.am.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a linked adapter whose items are SectionListItems with a header row before each run of
 * items of one section. As the list's click listener it hands clicks on item rows on with the
 * linked adapter's position; header rows are not clickable.
 */
public class SectionListAdapter implements ListAdapter, AdapterView.OnItemClickListener {

	private static final int TYPE_HEADER = 0;

	private final LayoutInflater mInflater;
	private final ListAdapter mLinkedAdapter;
	/** For each row: the section name of a header row, or the linked position of an item row. */
	private final List<Object> mRows = new ArrayList<Object>();
	/** The list's observers, told only after the rows are rebuilt. */
	private final DataSetObservable mObservable = new DataSetObservable();
	private AdapterView.OnItemClickListener mListener;

	public SectionListAdapter(LayoutInflater inflater, ListAdapter linkedAdapter) {
		mInflater = inflater;
		mLinkedAdapter = linkedAdapter;
		// Registered here so the wrapper follows the linked adapter for its whole life;
		// invalidation is passed straight on without a rebuild.
		linkedAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				buildRows();
				mObservable.notifyChanged();
			}

			@Override
			public void onInvalidated() {
				mObservable.notifyInvalidated();
			}
		});
		buildRows();
	}

	private void buildRows() {
		mRows.clear();
		String current = null;
		for (int i = 0; i < mLinkedAdapter.getCount(); i++) {
			// Every linked item must be a SectionListItem, or this cast throws.
			String section = ((SectionListItem) mLinkedAdapter.getItem(i)).section;
			// A header goes before each run of one non-null section: sections A, A, B, null, B
			// give rows "A", 0, 1, "B", 2, 3, "B", 4, because a null section adds no header but
			// still ends the run.
			if (section != null && !section.equals(current)) {
				mRows.add(section);
			}
			current = section;
			mRows.add(i);
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object row = mRows.get(position);
		if (mListener != null && row instanceof Integer) {
			// The listener gets the linked position, not the row position, while id is passed on
			// as the list gave it.
			mListener.onItemClick(parent, view, (Integer) row, id);
		}
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	@Override
	public Object getItem(int position) {
		Object row = mRows.get(position);
		return row instanceof Integer ? mLinkedAdapter.getItem((Integer) row) : row;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		Object row = mRows.get(position);
		// Header rows take type 0 and every linked type moves up by one, so linked type 0 becomes
		// 1 and headers and items never share recycled views.
		return row instanceof Integer ? mLinkedAdapter.getItemViewType((Integer) row) + 1 : TYPE_HEADER;
	}

	@Override
	public int getViewTypeCount() {
		return mLinkedAdapter.getViewTypeCount() + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object row = mRows.get(position);
		if (row instanceof Integer) {
			return mLinkedAdapter.getView((Integer) row, convertView, parent);
		}
		// Only a header view can arrive as convertView here, because the list recycles views by
		// type.
		View header = convertView != null ? convertView : mInflater.inflate(R.layout.section_view, parent, false);
		((TextView) header.findViewById(R.id.listTextView)).setText((String) row);
		return header;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return mRows.isEmpty();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return mRows.get(position) instanceof Integer;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mObservable.unregisterObserver(observer);
	}
}

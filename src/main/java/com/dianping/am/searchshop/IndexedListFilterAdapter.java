/*
 * Adapts a Filter's flat choice list to a sectioned list with a pinned category header. Sections
 * are the non-empty category names in order. Each row finds its section by comparing its choice's
 * category name, and a section's start is found by scanning for the first choice with that name.
 * getView uses these lookups to show the category label on a section's first row and hide the
 * divider on its last. The pinned-header methods use them to decide whether the header is shown,
 * pushed up or hidden as the list scrolls.
 */
package com.dianping.am.searchshop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dianping.am.R;
import com.dianping.am.searchshop.Filter.FilterChoice;
import com.dianping.widget.NetworkImageView;
import com.dianping.widget.PinnedHeaderListView;

import java.util.ArrayList;

public class IndexedListFilterAdapter extends BaseAdapter implements
		SectionIndexer, PinnedHeaderListView.PinnedHeaderAdapter,
		AbsListView.OnScrollListener {
	private LayoutInflater inflater;
	private Context mContext;
	private ArrayList<String> mSections;
	private ArrayList<Integer> mSectionPositions;
	private ArrayList<FilterChoice> mChoices;
	private Filter mFilter;
	/**
	 * Captured once from the filter, so later selections on the filter are not seen until a new
	 * adapter is built.
	 */
	private String mSelectedItem;
	private int mLocationPosition = -1;
	public static final String BANK_CHOOSE_CATEGORY = "选择分类";
	

	public IndexedListFilterAdapter(Context context, Filter filter) {
		this.inflater = LayoutInflater.from(context);
		mContext = context;
		mFilter = filter;
		mChoices = filter.getChoices();
		mSections = filter.getOrders();
		// Cumulative row counts per category, including unnamed ones: sizes 3 and 2 give [0, 3,
		// 5].
		mSectionPositions = calcSectionPositions();
		mSelectedItem = mFilter.getSelectedItem();
	}

	public int getCount() {
		return this.mChoices.size();
	}

	public Object getItem(int position) {
		return this.mChoices.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int section = getSectionForPosition(position);
		View v;
		final FilterChoice choice = (FilterChoice) getItem(position);
		
		if (convertView == null) {
			v = inflater.inflate(R.layout.filter_item, null);
		} else {
			v = convertView;
		}
		TextView indexTextView = ((TextView) v.findViewById(R.id.index));
		indexTextView.setText(choice.getChoiceIndex());

		NetworkImageView imageView = ((NetworkImageView) v
				.findViewById(R.id.icon));
		// Icons are hidden for the filter whose name equals BANK_CHOOSE_CATEGORY.
		if(mFilter.getFilterName().equals(BANK_CHOOSE_CATEGORY)){
			imageView.setVisibility(View.GONE);
		}else{
			imageView.setImage(choice.getChoiceIconUrl());
		}

		TextView tv = ((TextView) v.findViewById(android.R.id.text1));
		tv.setText(choice.getChoiceName());
		
		TextView countTv = ((TextView) v.findViewById(android.R.id.text2));
		countTv.setText(choice.getChoiceCount() + "");
		// The count is bound but kept hidden.
		countTv.setVisibility(View.GONE);
		
		String choiceName = choice.getChoiceName();
		
		// Green for the selected choice name, black otherwise.
		tv.setTextColor(choiceName.equals(mSelectedItem) ? 0xff6fa217 : 0xff000000);
		countTv.setTextColor(choiceName.equals(mSelectedItem) ? 0xff6fa217
				: 0xff000000);

		// The label shows only on the first row of a named section. Rows of an unnamed category
		// get section -1, whose lookup returns -1, so their label stays hidden.
		if (getPositionForSection(section) == position
				&& !choice.getChoiceIndex().equals("")) {
			indexTextView.setVisibility(View.VISIBLE);
		} else {
			indexTextView.setVisibility(View.GONE);
		}

		ImageView divider = ((ImageView) v.findViewById(R.id.divider));
		// The divider is hidden on the row just before the next section starts and on the very
		// last row. Example: with A on rows 0-2 and B on rows 3-4, row 2 sees B start at 3 and
		// hides its divider, and row 4 is last.
		if (getPositionForSection(section + 1) != position + 1
				&& position != getCount() - 1) {
			if (choiceName.equals(mSelectedItem)) {
				divider.setBackgroundResource(R.drawable.filter_sub_selected);
			} else{
				divider.setBackgroundResource(R.drawable.filter_sub_normal);
			}
			divider.setVisibility(View.VISIBLE);
		} else{
			divider.setVisibility(View.GONE);
		}

		return v;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Passes the first visible row to the list so it can reposition the pinned header.
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
		}
	}

	@Override
	public int getPinnedHeaderState(int position) {
			if (position < 0) {
				return PINNED_HEADER_GONE;
			}
			// A query for the remembered position hides the header; any later query clears the
			// memory.
			if (mLocationPosition != -1 && mLocationPosition == position) {
				return PINNED_HEADER_GONE;
			}
			mLocationPosition = -1;

			// Example with A on rows 0-2 and B on rows 3-4: row 2 is just before B, so the header
			// is pushed up; row 0 stays visible; a row of an unnamed category gets no header.
			int section = getSectionForPosition(position);
			if (section == -1) {
				return PINNED_HEADER_GONE;
			}
			int nextSectionPosition = getPositionForSection(section + 1);
			if (nextSectionPosition != -1
					&& position == nextSectionPosition - 1) {
				return PINNED_HEADER_PUSHED_UP;
			}
			return PINNED_HEADER_VISIBLE;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		int section = getSectionForPosition(position);
		// Assumes the position belongs to a named section, since -1 would index out of range.
		String title = (String) getSections()[section];
		((TextView) header.findViewById(R.id.index)).setText(title);
	}

	@Override
	public String[] getSections() {
		// Rebuilt on each call, skipping "": orders ["", "A", "B"] give ["A", "B"].
		int realSectionSize = mSections.size();
		for(String s : mSections){
			if(s.equals("")){
				realSectionSize -= 1;
			}
		}
		String[] sections = new String[realSectionSize];
		int j = 0;
		for (int i = 0; i < realSectionSize; i++) {
			while(mSections.get(j).equals("")){
				j += 1;
			}
			sections[i] = mSections.get(j);
			j += 1;
		}
		
		return sections;
	}

	@Override
	public int getPositionForSection(int section) {
		// Returns the first row whose category equals the section name, or -1 when the section is
		// out of range or has no rows.
		if (section < 0 || section >= getSections().length) {
			return -1;
		}

		String index = getSections()[section];
		for (int i = 0; i < mChoices.size(); ++i) {
			if (mChoices.get(i).getChoiceIndex().equals(index)) {
				return i;
			}
		}
		
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Linear scan that returns -1 when the row's category name is "" or otherwise not among
		// the sections.
		for (int i = 0; i < getSections().length; ++i) {
			if (getSections()[i].equals(mChoices.get(position)
					.getChoiceIndex())) {
				return i;
			}
		}
		
		return -1;
	}

	private ArrayList<Integer> calcSectionPositions() {
		int pos = 0;
		ArrayList<Integer> sectionPositions = new ArrayList<Integer>();
		sectionPositions.add(pos);
		for (String key : mSections) {
			// Every order key must exist in the filter's map, since a null list would throw here.
			pos += mFilter.getChoiceByCategory(key).size();
			sectionPositions.add(pos);
		}
		
		return sectionPositions;
	}
}

/*
 * Filter picker dialog that lists a filter's choices grouped by category, using a pinned-header
 * list and a side alphabet bar for jumping between sections. The constructor wires up the list,
 * its adapter and the bar. setItems then reads the filter's category order and choices, and a tap
 * reports the chosen item to the dialog's listener.
 */
package com.dianping.am.searchshop;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.dianping.am.R;
import com.dianping.widget.AlphabetBar;
import com.dianping.widget.FilterDialog;
import com.dianping.widget.PinnedHeaderListView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;

public class SearchShopListFilterDialog extends FilterDialog {

	public static final String BANK_CHOOSE_CATEGORY = "选择分类";
	// 按分类保存的数据，每项为 (分类名, 选项列表)
	private ArrayList items;
	/**
	 * Flattened form built by setItems: each non-empty category name followed by that category's
	 * choices, in the filter's order.
	 */
	ArrayList itemArrayList = new ArrayList();// 将数据转化为单一的list形式
	private String selectedItem;
	private PinnedHeaderListView list;
	private Filter filter;
	private BaseAdapter adapter;
	private AlphabetBar alphabetBar;

	public SearchShopListFilterDialog(Activity activity, Filter filter) {
		super(activity);

		this.filter = filter;
		// The initial selection comes from the filter; setSelectedItem replaces it later and
		// refreshes the list.
		selectedItem = filter.getSelectedItem();

		list = (PinnedHeaderListView) getLayoutInflater().inflate(
				R.layout.list_filter, getFilterViewParent(), false);

		adapter = new IndexedListFilterAdapter(activity, filter);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new ListItemClickListener());
		// The same adapter also serves as scroll listener and section indexer, so it must
		// implement both interfaces or these casts fail.
		list.setOnScrollListener((AbsListView.OnScrollListener) adapter);
		// A pinned header view is installed only when sections exist at construction time.
		if (((SectionIndexer) adapter).getSections().length > 0) {
			list.setPinnedHeaderView(getLayoutInflater().inflate(
					R.layout.filter_indexed_item, list, false));
		}
		setFilterView(list);

		alphabetBar = (AlphabetBar) getLayoutInflater().inflate(
				R.layout.side_bar, getFilterViewParent(), false);
		alphabetBar.setListView(list);
		addFilterView(alphabetBar);

	}

	public void setItems() {
		items = new ArrayList();
		ArrayList orders = filter.getOrders();
		for (Iterator iterator = orders.iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();

			ArrayList indexedChoices = filter.getChoiceByCategory(key);

			items.add(new AbstractMap.SimpleEntry(key, indexedChoices));
		}

		((IndexedListFilterAdapter) adapter).getSections();
		alphabetBar.setSectionIndexter((SectionIndexer) adapter);

		// The alphabet bar is hidden when the adapter reports no sections and shown otherwise.
		if (((IndexedListFilterAdapter) adapter).getSections().length == 0) {
			alphabetBar.setVisibility(View.GONE);
		} else {
			alphabetBar.setVisibility(View.VISIBLE);
		}

		// 在这里转成单个list形式;
		for (int i = 0; i < items.size(); i++) {
			AbstractMap.SimpleEntry item = (AbstractMap.SimpleEntry) items
					.get(i);
			// 空分类名不加入列表
			if (!item.getKey().equals("")) {
				itemArrayList.add(item.getKey());
			}
			ArrayList<Filter.FilterChoice> itemList = (ArrayList<Filter.FilterChoice>) item
					.getValue();
			for (Iterator iterator = itemList.iterator(); iterator.hasNext();) {
				Filter.FilterChoice choice = (Filter.FilterChoice) iterator
						.next();
				itemArrayList.add(choice);
			}

		}
		adapter.notifyDataSetChanged();

	}

	public void setSelectedItem(String item) {
		selectedItem = item;
		adapter.notifyDataSetChanged();
	}

	/***** 监听 *****/

	private class ListItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// With no listener set, taps do nothing; otherwise the tapped row's adapter item is
			// passed on as a filter choice.
			if (listener!=null) {
				BaseAdapter listAdapter = (BaseAdapter)((ListView)parent).getAdapter();
				Filter.FilterChoice choice = (Filter.FilterChoice)listAdapter.getItem(position);
				listener.onFilter(SearchShopListFilterDialog.this, choice);
			}
		}
	}

}

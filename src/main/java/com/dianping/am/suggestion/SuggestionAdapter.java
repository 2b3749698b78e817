/*
 * Presents one list that switches between stored history and live search results, ending in a
 * status row when there is no data and always in history mode. A non-empty keyword empties the
 * list, so its only row is LOADING. Rendering that row starts the provider's search, and the
 * provider's callback replaces the rows with results or an error.
 */
package com.dianping.am.suggestion;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.dianping.am.R;
import com.dianping.am.base.BasicAdapter;
import com.dianping.archive.DPObject;

import java.util.ArrayList;
import java.util.List;

public abstract class SuggestionAdapter extends BasicAdapter implements SuggestionProvider.OnDataChangedListener {

	/**
	 * Every constructor overwrites these with localized text. SuggestionView compares clicked
	 * items against CLEAR by reference, so getItem must hand out this same static instance.
	 */
	public static String CLEAR = "清空历史数据";
	public static String EMPTY_HISTORY = "没有搜索记录";
	public static String EMPTY_RESULT = "无结果";
	public static final int TYPE_HISTORY = 1;
	public static final int TYPE_SEARCH = 2;
	protected int mType = TYPE_HISTORY;
	private List<Object> mDataList = new ArrayList<Object>();
	protected SuggestionProvider mProvider;
	protected Context mContext;
	protected String mKeyword;
	protected String mErrorMsg;
	protected String mEmptyMsg;

	public SuggestionAdapter(Context context) {
		mContext = context;
		CLEAR = mContext.getString(R.string.tip_suggest_clear_histoy);
		EMPTY_HISTORY = mContext.getString(R.string.tip_suggest_empty_search);
		EMPTY_RESULT = mContext.getString(R.string.tip_suggest_empty_empty);
		// creatProvider runs here, before any subclass field initializer or constructor body, so
		// implementations must not depend on subclass fields.
		mProvider = creatProvider();
		mProvider.setOnDataChangedListener(this);
	}

	public SuggestionProvider getProvider() {
		return mProvider;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
		reset();
		if (type == TYPE_HISTORY) {
			String[] items = mProvider.readFromHistory();
			if (items != null) {
				for (String childItem : items) {
					mDataList.add(childItem);
				}
				notifyDataSetChanged();
			}
		}
	}

	public void appendData(Object item) {
		mDataList.add(item);
		notifyDataSetChanged();
	}

	public void appendDataArray(Object[] items) {
		for (Object childItem : items) {
			mDataList.add(childItem);
		}
		if (mDataList.size() == 0) {
			mEmptyMsg = EMPTY_RESULT;
		}
		notifyDataSetChanged();
	}

	public void reset() {
		mDataList.clear();
		mKeyword = null;
		mErrorMsg = null;
		mEmptyMsg = null;
		notifyDataSetChanged();
	}

	public void setKeyword(String keyword) {
		// The comparison is by reference, so a distinct String with the same text still resets the
		// list and triggers a new search.
		if (mKeyword != keyword) {
			if (TextUtils.isEmpty(keyword)) {
				setType(SuggestionAdapter.TYPE_HISTORY);
				mProvider.cancelSearch();
			} else {
				setType(SuggestionAdapter.TYPE_SEARCH);
				mKeyword = keyword;
				notifyDataSetChanged();
			}
		}
	}

	public void setErrorMsg(String msg) {
		mErrorMsg = msg;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// One extra status row follows the data, except when search results are shown, e.g. three
		// history entries give four rows, the last being CLEAR.
		if (mType == TYPE_SEARCH && mDataList.size() > 0) {
			return mDataList.size();
		} else {
			return mDataList.size() + 1;
		}
	}

	@Override
	public Object getItem(int position) {
		if (position < mDataList.size()) {
			return mDataList.get(position);
		} else if (mType == TYPE_HISTORY) {
			return mDataList.size() == 0 ? EMPTY_HISTORY : CLEAR;
		} else {
			// With no data in search mode, an error outranks the empty message, and the empty
			// message outranks LOADING.
			return mDataList.size() == 0 ? (mErrorMsg != null ? ERROR
					: (mEmptyMsg != null ? EMPTY : LOADING)) : EMPTY_RESULT;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = null;
		Object item = getItem(position);
		if (item instanceof DPObject || item instanceof String) {
			ret = itemViewWithData(position, convertView, parent);
		} else if (item == LOADING) {
			// getView can run again for the same row, so startSearch aborts the earlier request
			// before sending the new one.
			if (mErrorMsg == null && mProvider != null) {
				mProvider.startSearch(mKeyword);
			}
			ret = getLoadingView(parent, convertView);
		} else if (item == EMPTY) {
			ret = getEmptyView(mEmptyMsg, EMPTY_RESULT, parent, convertView);
		} else {
			ret = getFailedView(mErrorMsg, null, parent, convertView);
		}
		return ret;
	}

	protected abstract View itemViewWithData(int position, View convertView,
			ViewGroup parent);

	@Override
	public void onDataChanged(Object data, boolean succ) {
		if (succ) {
			// reset also clears mKeyword. An empty result array sets EMPTY_RESULT as the empty
			// message, so row 0 becomes EMPTY rather than LOADING and no further search fires.
			reset();
			appendDataArray((DPObject[]) data);

		} else {
			setErrorMsg((String) data);
		}
	}

	protected abstract SuggestionProvider creatProvider();
}

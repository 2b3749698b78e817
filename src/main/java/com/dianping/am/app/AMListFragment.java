/*
 * Base fragment for screens built around one ListView. It inflates a layout, requires a view with
 * id list, and optionally wires a FrameLayout with id empty as the list's empty view. In
 * onViewCreated it asks the subclass for an adapter through creatAdapter. Subclasses may swap the
 * layout by overriding createView, but that layout must still contain the list id. On destroy, a
 * loading adapter has its pending load cancelled before the superclass tears down.
 */
package com.dianping.am.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.dianping.am.R;
import com.dianping.am.base.BasicAdapter;
import com.dianping.am.base.BasicLoadAdapter;
import com.dianping.util.Log;

import java.util.NoSuchElementException;

/**
 * 美餐基础ListFragment
 *
 */
public abstract class AMListFragment extends AMFragment {
	/**
	 * Per-instance tag taken from the runtime subclass name, so warnings name the concrete
	 * fragment.
	 */
	private final String LOG_TAG = getClass().getSimpleName();
	private ListView mListView;
	private BasicAdapter mAdapter;
	private FrameLayout mEmptyView;

	public ListView getListView() {
		return mListView;
	}

	public BasicAdapter getAdapter() {
		return mAdapter;
	}

	public FrameLayout getEmptyView() {
		return mEmptyView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = createView(inflater, container);
		// The list is mandatory, so a layout without it fails here with a clear message instead of
		// a NullPointerException later.
		mListView = (ListView) view.findViewById(R.id.list);
		if (mListView == null) {
			throw new NoSuchElementException("you must set a listview with id 'R.id.list' in the xml");
		}
		// The empty view is optional: when it is missing, only a warning is logged and null is
		// passed on to setEmptyView.
		mEmptyView = (FrameLayout) view.findViewById(R.id.empty);
		if (mEmptyView == null) {
			Log.w(LOG_TAG, "you have not set a empty view with id 'R.id.empty' in the xml");
		}
		mListView.setEmptyView(mEmptyView);
		return view;
	}

	protected View createView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.list_frame, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The adapter is created only after onCreateView has set mListView, so getAdapter returns
		// null before this point.
		mAdapter = creatAdapter();
		mListView.setAdapter(mAdapter);
	}

	/**
	 * 创建列表的adapter
	 */
	protected abstract BasicAdapter creatAdapter();

	/**
	 * 底层页面退出执行
	 */
	@Override
	public void onDestroy() {
		// Only a BasicLoadAdapter has a load to cancel; instanceof is also false for a null
		// adapter when no view was ever created.
		if (mAdapter instanceof BasicLoadAdapter) {
			((BasicLoadAdapter) mAdapter).cancelLoad();
		}
		super.onDestroy();
	}
}

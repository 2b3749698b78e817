/*
 * Base fragment that shows the same content either as a list or as a map, switching between the
 * two with a flip animation from an options-menu item. It requires container, map_mode, list_mode
 * and list views in the built view. It creates the subclass adapter as soon as the view is built
 * and tracks the current mode in mIsInMapMode. The menu item's title records the next target mode:
 * it reads the map tip while in list mode and the list tip while in map mode. On destroy, a
 * loading adapter cancels its pending load.
 */
package com.dianping.am.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dianping.am.R;
import com.dianping.am.app.AMMapFragment;
import com.dianping.am.widget.FlipAnimator;
import com.dianping.util.Log;

import java.util.NoSuchElementException;

/**
 * 美餐基础Fragment
 * 
 */
public abstract class BasicListMapFragment extends AMMapFragment {
	private final String LOG_TAG = getClass().getSimpleName();
	private View mContainer;
	private View mMapMode;
	private View mListMode;
	private ListView mListView;
	private BasicAdapter mAdapter;
	private FrameLayout mEmptyView;
	protected boolean mIsInMapMode;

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
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, null);
		// Each required view missing from the root makes creation fail with
		// NoSuchElementException; only the empty view is optional and just logs a warning.
		mContainer = view.findViewById(R.id.container);
		if (mContainer == null) {
			throw new NoSuchElementException("you must set a ViewGroup with id 'R.id.container' in the xml");
		}
		mMapMode = view.findViewById(R.id.map_mode);
		if (mMapMode == null) {
			throw new NoSuchElementException("you must set a ViewGroup with id 'R.id.map_mode' in the xml");
		}
		mListMode = view.findViewById(R.id.list_mode);
		if (mListMode == null) {
			throw new NoSuchElementException("you must set a ViewGroup with id 'R.id.list_mode' in the xml");
		}
		mListView = (ListView) view.findViewById(R.id.list);
		if (mListView == null) {
			throw new NoSuchElementException("you must set a listview with id 'R.id.list' in the xml");
		}
		mEmptyView = (FrameLayout) view.findViewById(R.id.empty);
		if (mEmptyView == null) {
			Log.w(LOG_TAG, "you have not set a empty view with id 'R.id.empty' in the xml");
		}
		mListView.setEmptyView(mEmptyView);

		// Unlike AMListFragment, the adapter is created during view creation rather than in
		// onViewCreated.
		mAdapter = creatAdapter();
		mListView.setAdapter(mAdapter);

		return view;
	}

	@Override
	public int layoutResId() {
		return R.layout.fragment_list_map;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item starts with the map tip and icon, matching the initial list mode where
		// mIsInMapMode is false.
		menu.add(getResources().getString(R.string.tip_model_map)).setIcon(R.drawable.ic_action_map)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by title, not id, so only an item titled with one of the two tips
		// toggles the mode; every item still reaches the superclass.
		if (getResources().getString(R.string.tip_model_list).equals(item.getTitle())
				|| getResources().getString(R.string.tip_model_map).equals(item.getTitle())) {
			// The animator gets both mode views and the map view's centre as its pivot, and is
			// started on mContainer.
			FlipAnimator animator = new FlipAnimator(mListMode, mMapMode, mMapMode.getWidth() / 2,
					mMapMode.getHeight() / 2);
			// reverse() is applied when the list view is GONE, that is, while the map is showing.
			if (mListMode.getVisibility() == View.GONE) {
				animator.reverse();
			}
			mContainer.startAnimation(animator);
			// 修改模式
			if (getResources().getString(R.string.tip_model_list).equals(item.getTitle())) {
				// The tapped title names the mode being entered. The item is relabelled with the
				// other mode, and mIsInMapMode is set to match.
				item.setTitle(getResources().getString(R.string.tip_model_map));
				item.setIcon(R.drawable.ic_action_map);
				mIsInMapMode = false;
			} else {
				item.setTitle(getResources().getString(R.string.tip_model_list));
				item.setIcon(R.drawable.ic_action_list);
				mIsInMapMode = true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	protected abstract BasicAdapter creatAdapter();

	/**
	 * 底层页面退出执行
	 */
	@Override
	public void onDestroy() {
		// Same cleanup as AMListFragment: only a BasicLoadAdapter has a load to cancel, and a null
		// adapter fails instanceof.
		if (mAdapter instanceof BasicLoadAdapter) {
			((BasicLoadAdapter) mAdapter).cancelLoad();
		}
		super.onDestroy();
	}
}

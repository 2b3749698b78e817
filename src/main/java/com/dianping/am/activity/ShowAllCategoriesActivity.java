/*
 * Shows a two-level category list: the screen requests all categories from the server for the
 * latitude and longitude in the launching intent. It groups them into top-level entries and
 * per-parent child lists, then binds one table row per top-level entry. Tapping a row animates its
 * grid of children open or shut. Only one row is open at a time, and taps are ignored while an
 * animation runs. Tapping a child returns it to the caller as a result when the intent's
 * actionType is addcategory, and otherwise opens a shop search for it.
 */
package com.dianping.am.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.am.R;
import com.dianping.am.model.Category;
import com.dianping.app.NovaActivity;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.util.Log;
import com.dianping.util.Utils;
import com.dianping.widget.CustomGridView;
import com.dianping.widget.ExpandAnimation;
import com.dianping.widget.NetworkImageView;
import com.dianping.widget.TableView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ShowAllCategoriesActivity extends NovaActivity implements MApiRequestHandler {
	private static final int STATUS_NORMAL = 0;
	private static final int STATUS_EXPAND = 1;
	private TableView mAllCategoryTableView;
	/**
	 * Child lists keyed by parent ID; after makeCategoryTree each list starts with the parent
	 * category itself.
	 */
	private HashMap<Integer, ArrayList<Category>> mAllCategories;
	private ArrayList<Category> mParentCategories;
	/**
	 * One flag per entry in mParentCategories at the same index, read by the row adapter to choose
	 * the arrow image.
	 */
	private ArrayList<Boolean> mParentListDisplay;
	private MApiRequest mGetAllCategoriesRequest;
	private BaseAdapter mAdapter;
	private double mLat;
	private double mLng;
	private String actionType;

	/**
	 * Maps top-level category IDs to their row icons; IDs not listed fall back to list_default in
	 * renderCategoryIconId.
	 */
	private static SparseIntArray categoryIconMap = new SparseIntArray(20);
	static {
		categoryIconMap.put(10, R.drawable.list_food);
		categoryIconMap.put(20, R.drawable.list_shop);
		categoryIconMap.put(30, R.drawable.list_recreation);
		categoryIconMap.put(45, R.drawable.list_fitness);
		categoryIconMap.put(50, R.drawable.list_salon);
		categoryIconMap.put(55, R.drawable.list_wedding);
		categoryIconMap.put(60, R.drawable.list_hotel);
		categoryIconMap.put(65, R.drawable.list_car);
		categoryIconMap.put(70, R.drawable.list_nursing);
		categoryIconMap.put(80, R.drawable.list_services);
		categoryIconMap.put(90, R.drawable.list_house);
	}

	private static final int LIST_STATUS_ANIMATE = 0;
	private static final int LIST_STATUS_NORMAL = 1;
	/**
	 * Set by the animation callbacks; while it is LIST_STATUS_ANIMATE, row taps are ignored.
	 */
	private int mListStatus = LIST_STATUS_NORMAL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_all_categories);
		setTitle("全部分类");
		actionType = getIntent().getStringExtra("actionType");
		requireAllCategories();
	}

	private void requireAllCategories() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// These defaults apply when the extras lack coordinates, and the same values are later
		// forwarded to the shop search.
		mLat = bundle.getDouble("lat", 31.22);
		mLng = bundle.getDouble("lng", 121.47);

		StringBuilder getAllCategoriesUrl = new StringBuilder();
		getAllCategoriesUrl.append(getString(R.string.host)).append("getallcategories.yp");
		getAllCategoriesUrl.append("?lat=").append(mLat).append("&lng=").append(mLng);

		// The request is kept in a field so onRequestFinish can match it and onDestroy can abort
		// it while it is still pending.
		mGetAllCategoriesRequest = BasicMApiRequest.mapiGet(getAllCategoriesUrl.toString(), CacheType.DAILY);
		mAllCategoryTableView = (TableView) findViewById(R.id.all_categories_list_view);
		// The collections are created before exec because the finish callback fills them.
		mParentCategories = new ArrayList<Category>();
		mParentListDisplay = new ArrayList<Boolean>();
		mAllCategories = new HashMap<Integer, ArrayList<Category>>();
		mapiService().exec(mGetAllCategoriesRequest, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mGetAllCategoriesRequest != null) {
			mapiService().abort(mGetAllCategoriesRequest, this, true);
			mGetAllCategoriesRequest = null;
		}
	}

	@Override
	public void onRequestStart(MApiRequest req) {
		showProgressDialog("加载中");

	}

	@Override
	public void onRequestProgress(MApiRequest req, int count, int total) {

	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		dismissDialog();
		if (req == mGetAllCategoriesRequest) {
			// Clearing the field marks the request as done, so onDestroy no longer tries to abort
			// it.
			mGetAllCategoriesRequest = null;
			// Any other result type leaves the list empty with no adapter set.
			if (resp.result() instanceof DPObject[]) {
				ArrayList<Category> categories = new ArrayList<Category>();
				for (DPObject result : (DPObject[]) resp.result()) {
					Category category = new Category(result.getString("Name"), result.getString("FavIcon"), result.getInt("ID"));
					category.setParentId(result.getInt("ParentID"));
					categories.add(category);
				}
				// The tree must be built before the adapter is created, since the adapter reads
				// mParentCategories and mAllCategories directly.
				makeCategoryTree(categories);

				mAdapter = new CategoryAdapter();
				mAllCategoryTableView.setAdapter(mAdapter);
				mAllCategoryTableView.setOnItemClickListener(new ParentCategoryItemClickListener());
				mAllCategoryTableView.setFocusable(false);
			}
		}
	}

	/**
	 * Splits the flat list by ParentID. A ParentID of 0 marks a top-level category, which is
	 * appended in server order with a collapsed flag. Any other value files the category under
	 * that parent's child list, creating the list on first use. Input order does not matter,
	 * because parents are linked to their children only in the second loop.
	 */
	private void makeCategoryTree(ArrayList<Category> categories) {
		for (Category category : categories) {
			int parentId = category.getParentId();
			if (parentId == 0) {
				mParentCategories.add(category);
				mParentListDisplay.add(false);
			} else {
				if (!mAllCategories.containsKey(parentId)) {
					mAllCategories.put(parentId, new ArrayList<Category>());
				}
				mAllCategories.get(parentId).add(category);
			}
		}

		// Each parent is also listed first among its own children, prefixed with "全部"
		for (Category category : mParentCategories) {
			int id = category.getId();
			ArrayList<Category> childCategories = mAllCategories.get(Integer.valueOf(id));
			// The parent object itself is inserted, not a copy, so renaming it also changes its
			// entry in mParentCategories; initView strips the two-character prefix off again with
			// substring(2). Every parent ID is expected to already have a child list here.
			childCategories.add(0, category);
			childCategories.get(0).setName("全部" + childCategories.get(0).getName());
		}
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		dismissDialog();
		Toast.makeText(this, "网络不给力", Toast.LENGTH_SHORT).show();
		Log.e(resp.message().content());
		finish();
	}

	/**
	 * Sub-category layout of the row that is currently open, or null when none is.
	 */
	private View expendView;

	/**
	 * Row view whose arrow is flipped when the open row changes.
	 */
	private View itemView;

	/**
	 * Position of the open row, or -1 when every row is closed.
	 */
	private int expendPosition = -1;

	/**
	 * Drives expand and collapse: it toggles rows on tap and tracks animation start and end to
	 * lock out taps in between.
	 */
	private class ParentCategoryItemClickListener implements TableView.OnItemClickListener, ExpandAnimation.OnExpendActionListener, ExpandAnimation.OnExpendAnimationListener {

		@Override
		public void onItemClick(TableView parent, View view, int position, long id) {
			if (mListStatus == LIST_STATUS_ANIMATE) {
				Log.e("blocked", "blocked");
				return;
			}

			// Tapping the open row collapses it and clears the open-row state.
			if (expendPosition == position) {
				setArrow(itemView, STATUS_NORMAL);
				ExpandAnimation contractAni = new ExpandAnimation(expendView, 500);
				contractAni.setOnAnimationListener(this);
				expendView.startAnimation(contractAni);
				expendView = null;
				expendPosition = -1;

			} else {
				// Tapping another row first collapses the one already open, then expands the new
				// one, so at most one row is open.
				if (expendView != null) {
					setArrow(itemView, STATUS_NORMAL);
					ExpandAnimation contractAni = new ExpandAnimation(expendView, 500);
					contractAni.setOnAnimationListener(this);
					expendView.startAnimation(contractAni);
				}
				expendPosition = position;
				itemView = view;
				expendView = view.findViewById(R.id.sub_category_layout);
				setArrow(itemView, STATUS_EXPAND);
				ExpandAnimation expandAni = new ExpandAnimation(expendView, 500);
				// Only the expanding animation gets the expend-action callback, which scrolls the
				// opened row into view.
				expandAni.setOnExpendActionListener(this);
				expandAni.setOnAnimationListener(this);
				expendView.startAnimation(expandAni);
			}
		}

		@Override
		public void onAnimationStart() {
			mListStatus = LIST_STATUS_ANIMATE;
		}

		@Override
		public void onAnimationEnd() {
			mListStatus = LIST_STATUS_NORMAL;
		}

		@Override
		public void onExpendAction(View view) {
			// requestChildFocus on the scroll view scrolls it so that the given view is visible.
			ScrollView scrollView = (ScrollView) findViewById(R.id.all_categories_scroll_view);
			scrollView.setSmoothScrollingEnabled(true);
			scrollView.requestChildFocus(view, view);
		}
	}

	public void setArrow(View view, int state) {
		// STATUS_NORMAL shows the down arrow; any other state shows the up arrow.
		int imageId = state == STATUS_NORMAL ? R.drawable.home_more_arrow_down : R.drawable.home_more_arrow_up;
		ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
		arrow.setImageResource(imageId);
	}

	private class CategoryAdapter extends BaseAdapter {
		/**
		 * Caches one inflated row per position and ignores convertView, so each row is built once
		 * and keeps its expanded layout when the table asks for it again.
		 */
		Map<Integer, View> viewMap = new HashMap<Integer, View>();

		@Override
		public int getCount() {
			return mParentCategories.size();
		}

		@Override
		public Object getItem(int position) {
			return mParentCategories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = viewMap.get(position);
			if (view == null) {
				Log.d("debug_adapter", "init converview");
				view = getLayoutInflater().inflate(R.layout.all_categories_list_item, parent, false);
				initView(position, view);
				viewMap.put(position, view);
			}
			ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
			if (mParentListDisplay.get(position)) {
				arrow.setImageResource(R.drawable.home_more_arrow_up);
			} else {
				arrow.setImageResource(R.drawable.home_more_arrow_down);
			}
			return view;
		}

		private void initView(int position, View convertView) {
			Category parentCategory = (Category) getItem(position);
			TextView parentCategoryTextView = (TextView) convertView.findViewById(R.id.parent_category);
			// Every parent name was given a two-character prefix in makeCategoryTree, and
			// substring(2) shows the name without it.
			parentCategoryTextView.setText(parentCategory.getName().substring(2));
			TextView categoriesTextView = (TextView) convertView.findViewById(R.id.child_category);
			categoriesTextView.setText(getCategoryNamesAsStringByParentId(parentCategory.getId()));
			NetworkImageView imageView = (NetworkImageView) convertView.findViewById(R.id.icon);
			imageView.setLocalDrawable(getResources().getDrawable(renderCategoryIconId(parentCategory.getId())));
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			CustomGridView gridView = (CustomGridView) convertView.findViewById(R.id.category_grid);
			// The grid shows the parent's whole child list, including the parent itself at index
			// 0.
			BaseAdapter gridAdapter = new CategoryGridViewAdapter(mAllCategories.get(parentCategory.getId()));
			gridView.setAdapter(gridAdapter);
			gridView.setOnItemClickListener(new CategoryGridViewItemClickListener());

			// Pull the sub-category grid up out of sight until it is expanded
			FrameLayout frameLayout = (FrameLayout) convertView.findViewById(R.id.sub_category_layout);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
			// Rows of three cells, rounded up. For example, 7 children give ceil(7 / 3.0) = 3 rows
			// and a bottom margin of -(3 * dip2px(42) + 3) pixels.
			int row = (int) Math.ceil(gridAdapter.getCount() / 3.0);
			params.bottomMargin = -(Utils.dip2px(ShowAllCategoriesActivity.this, 42f) * row + row);
			frameLayout.setLayoutParams(params);
		}

		private int renderCategoryIconId(int categotyId) {
			// SparseIntArray.get returns 0 for a missing key, which is taken to mean no mapped
			// icon.
			int iconId = categoryIconMap.get(categotyId);
			if (iconId == 0) {
				iconId = R.drawable.list_default;
			}
			return iconId;
		}

		/**
		 * Builds the row's preview text from the child list: index 0, the parent itself, is
		 * skipped, and at most the next four names are joined with 、. For children A to F, the
		 * counter runs from 1 to 4 while appending A, 、B, 、C and 、D, then reaches 5 and stops.
		 */
		private String getCategoryNamesAsStringByParentId(int id) {
			StringBuffer sb = new StringBuffer();
			ArrayList<Category> categories = mAllCategories.get(id);
			int i = 0;
			for (Category category : categories) {
				if (i == 0) {
					i++;
					continue;
				} else if (i == 1) {
					sb.append(category.getName());
				} else {
					sb.append("、").append(category.getName());
				}
				i++;
				if (i == 5) {
					break;
				}
			}
			return sb.toString();
		}

		private class CategoryGridViewAdapter extends BaseAdapter {
			private static final int COLUMN_COUNT = 3;
			private ArrayList<Category> categories;

			public CategoryGridViewAdapter(ArrayList<Category> categories) {
				this.categories = categories;
			}

			@Override
			public int getCount() {
				return categories.size();
			}

			@Override
			public Object getItem(int position) {
				return categories.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			/**
			 * Lays cells out three per row: a position divisible by COLUMN_COUNT returns a new
			 * TableRow holding its text cell, while other positions return a bare cell inflated
			 * against the grid's current row.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				TextView textView;
				String text = ((Category) getItem(position)).getName();
				if (position % COLUMN_COUNT == 0) {
					view = new TableRow(parent.getContext());
					textView = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.all_categories_grid_item, (TableRow) view, false);
					textView.setText(text);
					((TableRow) view).addView(textView);
				} else {
					view = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_categories_grid_item, ((CustomGridView) parent).getCurRow(), false);
					textView = (TextView) view;
					textView.setText(text);
				}

				// The last cell widens to fill the remaining columns: with 7 items, 7 % 3 = 1
				// gives span (3 - 1) % 3 + 1 = 3; 8 items give span 2 and 6 items give span 1. A
				// null name hides the cell but keeps its space.
				if (position == getCount() - 1) {
					if (text == null) {
						textView.setVisibility(View.INVISIBLE);
					}
					TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) textView.getLayoutParams();
					layoutParams.span = (COLUMN_COUNT - getCount() % COLUMN_COUNT) % COLUMN_COUNT + 1;
					textView.setLayoutParams(layoutParams);
				}
				return view;
			}
		}

		private class CategoryGridViewItemClickListener implements CustomGridView.OnItemClickListener {
			@Override
			public void onItemClick(CustomGridView parent, View view, int position, long id) {
				// actionType comes from the launching intent; only addcategory returns a result,
				// and anything else, including null, runs a search.
				if (actionType != null && actionType.equals("addcategory")) {
					startAddCategory(parent, position);
				} else {
					startCategorySearch(parent, position);
				}
			}

			/**
			 * Returns the chosen category to the caller as a DPObject with Name and ID, then
			 * closes the screen. Choosing the first cell returns the parent category under its
			 * prefixed name.
			 */
			private void startAddCategory(CustomGridView parent, int position) {
				@SuppressWarnings("unchecked")
				BaseAdapter adapter = (BaseAdapter) parent.getAdapter();
				Category category = (Category) adapter.getItem(position);

				DPObject.Editor editor = new DPObject().edit();
				editor.putString("Name", category.getName());
				editor.putInt("ID", category.getId());

				Intent i = new Intent();
				i.putExtra("result", editor.generate());
				setResult(RESULT_OK, i);
				finish();
			}

			private void startCategorySearch(CustomGridView parent, int position) {
				// Opens the shop search through the dpam URI, passing the category ID as a string
				// together with the coordinates used for this list, and records a statistics event
				// for the choice.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://shop_search"));
				@SuppressWarnings("unchecked")
				BaseAdapter adapter = (BaseAdapter) parent.getAdapter();
				Category category = (Category) adapter.getItem(position);
				intent.putExtra("categoryId", "" + category.getId());
				statisticsEvent("index", "index_more_classify", String.valueOf(category.getId()), 0);
				intent.putExtra("lat", mLat);
				intent.putExtra("lng", mLng);
				intent.putExtra("categoryName", category.getName());
				Log.d("debug_all_category", "search intent=" + intent.getExtras().toString());

				startActivity(intent);
			}

		}
	}

}

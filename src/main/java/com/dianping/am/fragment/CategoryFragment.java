/*
 * Shows a home screen of category shortcuts. It fetches a category list from the server, fills two
 * grids and three section titles from it, and sends taps to shop search, settings or an
 * all-categories screen, passing the current coordinates along. Coordinates come from the location
 * service or from a place the user picks on another screen; while a picked place is in force,
 * location updates are ignored. A failed fetch is retried after three seconds, and the location
 * bar hides after three seconds, both through a TimerTask that posts a message to the fragment's
 * handler. initViews keeps the root view that the request callback later draws into.
 */
package com.dianping.am.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.am.R;
import com.dianping.am.activity.MainActivity;
import com.dianping.am.home.Category;
import com.dianping.am.home.HomeCategoryArrayAdapter;
import com.dianping.app.NovaFragment;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.util.Log;
import com.dianping.widget.ButtonSearchBar;
import com.dianping.widget.ExpandableHeightGridView;
import com.dianping.widget.LocalBar;
import com.dianping.widget.pulltorefresh.LoadingLayoutProxy;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;
import com.dianping.widget.pulltorefresh.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CategoryFragment extends NovaFragment implements
		LocationListener, MApiRequestHandler, View.OnClickListener,
		LocalBar.OnStartRelocateListener {

	private static final String TAG = "CategoryFragment";
	/**
	 * Message codes that DelayCloseController posts to mHandler: 0 hides the location bar and 1
	 * retries the category request.
	 */
	private static final int DELAY_CLOSE_LOCATE_VIEW_FLAG = 0;
	private static final int DELAY_REQUEST_FLAG = 1;
	/**
	 * Request code for the place picker started by onManualRelocate and checked in
	 * onActivityResult.
	 */
	private static final int REQ_CODE_SELECT_ROAD = 101;
	/**
	 * Server category entries. Indexes 0 to 4 fill the living-services grid, 5 to 9 fill the
	 * eat-and-play grid, and 10 gives the all-categories title, so the drawing code expects at
	 * least 11 entries.
	 */
	private DPObject[] homeCategoriesList;
	/**
	 * The in-flight category request, or null. Callbacks compare against it so that only the
	 * current request is handled, and onDestroy aborts it.
	 */
	private MApiRequest mGetHomeCategoriesRequest;
	private DPObject mLocation;

	private DelayCloseController delayCloseController;
	private DelayCloseController delayRequestController;
	private LocalBar mLocationBar;
	private PullToRefreshScrollView mCategoryScrollView;

	/**
	 * True once the user has picked a place in the picker; while set, onLocationChanged keeps the
	 * picked coordinates instead of the service's.
	 */
	private boolean manualEditLocation = false;
	/**
	 * Coordinates sent with every request and intent; they stay 0 until a location arrives or a
	 * place is picked.
	 */
	private double mLat = 0;
	private double mLng = 0;
	/**
	 * Retries left after the first request fails. With 3, one load makes at most four requests:
	 * the first one plus three retries, each of which uses one count.
	 */
	private int mRetryTimes = 3;

	/**
	 * Root view kept by initViews, used to draw the categories when the request returns and for
	 * the search-bar keyword search.
	 */
	private View view;

	/**
	 * Runs timer results on the thread that created this handler, because DelayCloseController
	 * fires on a Timer background thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DELAY_CLOSE_LOCATE_VIEW_FLAG:
				if (mLocationBar.getVisibility() == View.VISIBLE) {
					mLocationBar.setVisibility(View.GONE);
				}
				break;
			case DELAY_REQUEST_FLAG:
				// The request is sent before the count drops, so a count of 1 still allows one
				// last attempt.
				if (mRetryTimes > 0) {
					requestCategoryItems();
					mRetryTimes--;
				}
				break;
			default:
				break;
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_category, container,
				false);

		initViews(view);

		return view;
	}

	private void initViews(View view) {
		this.view = view;
		ImageView lefticon = (ImageView) view
				.findViewById(R.id.left_title_button);
		lefticon.setImageResource(R.drawable.list_default);

		ImageView righticon = (ImageView) view
				.findViewById(R.id.right_title_button);
		righticon.setImageResource(R.drawable.navibar_setting);
		righticon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The settings screen opens through the app's dpam URI scheme and receives the
				// current coordinates.
				Intent intent = new Intent("android.intent.action.VIEW",
						Uri.parse("dpam://setting"));
				intent.putExtra("lat", mLat);
				intent.putExtra("lng", mLng);
				startActivity(intent);
			}
		});

		ButtonSearchBar searchBar = (ButtonSearchBar) view
				.findViewById(R.id.button_search_bar);
		// add listener to search button
		searchBar.setHint(R.string.tip_search_shopname);
		searchBar
				.setButtonSearchBarListener(new ButtonSearchBar.ButtonSearchBarListener() {

					@Override
					public void onSearchRequested() {
						// The search stays inside the host activity, which must be a MainActivity
						// for the cast below to hold.
						Bundle args =new Bundle();
						args.putDouble("lat", mLat);
						args.putDouble("lng", mLng);
						
						((MainActivity) getActivity())
								.showSearchFragment(args);
					}
					
					public void onSearchRequested(String keyword) {
						// Passes the root view, so startSearchShopActivity reads the first item_id
						// and item_text views found in the whole layout rather than in a tapped
						// cell.
						startSearchShopActivity(CategoryFragment.this.view,keyword);
						
					}
				});

		// pull to refresh scroll view
		mCategoryScrollView = (PullToRefreshScrollView) view
				.findViewById(R.id.category_refresh_scroll_view);
		mCategoryScrollView.setPullToRefreshOverScrollEnabled(false);
		LoadingLayoutProxy iLoadingLayout = (LoadingLayoutProxy) mCategoryScrollView
				.getLoadingLayoutProxy(true, false);
		iLoadingLayout.setLoadingDrawable(getResources().getDrawable(
				R.drawable.transparent_for_refresh));
		mCategoryScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {

						// Pulling down only shows the location bar and schedules its hiding. It
						// does not reload categories, and the refresh ends at once.
						mLocationBar.setVisibility(View.VISIBLE);
						delayHideLoationBar();
						mCategoryScrollView.onRefreshComplete();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// do nothing

					}

				});

		// location bar settings
		mLocationBar = (LocalBar) view.findViewById(R.id.localbar);
		// Relocate taps come back through onStartRelocate and onManualRelocate.
		mLocationBar.setOnStartRelocateListener(this);

		View allCategoriesView = view.findViewById(R.id.all_categories);
		View allCategoriesArrowView = view.findViewById(R.id.right_arrow_button);
		allCategoriesArrowView.setClickable(true);

		// One listener serves both the row and its arrow, so either one opens the all-categories
		// screen with the coordinates.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Intent intent = new Intent("android.intent.action.VIEW",
						Uri.parse("dpam://show_all_categories"));
				intent.putExtra("lat", mLat);
				intent.putExtra("lng", mLng);

				startActivity(intent);

			}
		};

		allCategoriesView.setOnClickListener(listener);
		allCategoriesArrowView.setOnClickListener(listener);

	}

	/**
	 * Aborts an unfinished request and a pending retry so neither runs against this destroyed
	 * fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mGetHomeCategoriesRequest != null) {
			mapiService().abort(mGetHomeCategoriesRequest, this, true);
			mGetHomeCategoriesRequest = null;
		}
		if (delayRequestController != null) {
			delayRequestController.cancel();
			delayRequestController = null;
		}
		mHandler.removeMessages(DELAY_REQUEST_FLAG);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// listen for location updates
		locationService().addListener(this);

		// Each activity creation starts with a fresh set of three retries before the first
		// request.
		mRetryTimes = 3;
		requestCategoryItems();

	}

	private void requestCategoryItems() {

		// get the homecategories data asynchronously

		StringBuilder getHomeCategoriesUrl = new StringBuilder();
		// The URL is the host string resource followed by the endpoint and the coordinates. For
		// example, lat 31.2 and lng 121.4 give gethomecategories.yp?lat=31.2&lng=121.4; before any
		// location both values are 0.0.
		getHomeCategoriesUrl.append(getString(R.string.host));
		getHomeCategoriesUrl.append(
				"gethomecategories.yp").append("?lat=").append(
				mLat).append("&lng=").append(mLng);
		// Responses are cached daily. A later location change does not send a new request by
		// itself.
		mGetHomeCategoriesRequest = BasicMApiRequest.mapiGet(
				getHomeCategoriesUrl.toString(), CacheType.DAILY);
		mapiService().exec(mGetHomeCategoriesRequest, this);
	}

	@Override
	public void onLocationChanged(LocationService sender) {

		// While a picked place is in force, an update only restarts the bar's hide timer; the
		// coordinates and the bar text stay as picked.
		if (manualEditLocation) {
			delayHideLoationBar();
		} else {
			super.onLocationChanged(sender);
			mLocation = sender.location();
			if (sender.hasLocation()) {
				// Uses the location's offset coordinates, and only when the service reports a
				// location; otherwise the previous values stay.
				mLng = mLocation.getDouble("OffsetLng");
				mLat = mLocation.getDouble("OffsetLat");

				delayHideLoationBar();
			}
			// The bar text is refreshed from the service even when no location is available yet.
			mLocationBar.setvalue(sender);
		}
	}

	private void setCategotyTitle(View view, int rid, int index) {
		TextView textView = (TextView) view.findViewById(rid);
		textView.setText(homeCategoriesList[index].getString("Name"));

	}

	private void addItemToGridView(View view, int rid, int startIndex,
			int endIndex) {
		ExpandableHeightGridView gridView = (ExpandableHeightGridView) view
				.findViewById(rid);
		gridView.setExpanded(true);
		gridView.setMeasureHeight(false);

		ArrayList<Category> mainGridList = new ArrayList<Category>();
		// endIndex is exclusive, so the range 0 to 5 gives five cells. Each Category takes the
		// entry's Name, FavIcon and ID.
		for (int i = startIndex; i < endIndex; i++) {
			DPObject o = homeCategoriesList[i];
			mainGridList.add(new Category(o.getString("Name"), o
					.getString("FavIcon"), o.getInt("ID")));
		}

		Log.e(TAG, "addItemToGridView activity=" + getActivity());
		gridView.setAdapter(new HomeCategoryArrayAdapter(getActivity(),
				mainGridList));
		// Every cell tap goes to shop search with an empty keyword, using the tapped cell's own id
		// and text views.
		gridView.setOnItemClickListener(new ItemClickListener());
	}

	private void addLivingServiceItem(View view) {
		addItemToGridView(view, R.id.living_services_gridview, 0, 5);
	}

	private void addEatAndPlayItem(View view) {
		addItemToGridView(view, R.id.eat_and_play_gridview, 5, 10);
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long rowid) {

			startSearchShopActivity(view, "");
		}
	};

	/**
	 * Reads the category id and name back from the item_id and item_text TextViews inside view and
	 * casts them to String, then adds the coordinates and keyword.
	 */
	private void startSearchShopActivity(View view,String keyword) {
		Intent intent = new Intent("android.intent.action.VIEW",
				Uri.parse("dpam://shop_search"));

		TextView idTextView = (TextView) view.findViewById(R.id.item_id);
		TextView nameTextView = (TextView) view.findViewById(R.id.item_text);

		CharSequence categoryId = idTextView.getText();
		CharSequence categoryName = nameTextView.getText();

		intent.putExtra("categoryId", (String) categoryId);
		intent.putExtra("lat", mLat);
		intent.putExtra("lng", mLng);
		intent.putExtra("categoryName", (String) categoryName);
		intent.putExtra("keyword", keyword);
		startActivity(intent);
	}

	@Override
	public void onRequestStart(MApiRequest req) {
	}

	@Override
	public void onRequestProgress(MApiRequest req, int count, int total) {

	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		Log.d(TAG, "req succeeded");
		// Replies to any other request are ignored. Clearing the field stops onDestroy from
		// aborting a request that has already finished.
		if (req == mGetHomeCategoriesRequest) {
			mGetHomeCategoriesRequest = null;

			// A result of any other type is dropped without scheduling a retry.
			if (resp.result() instanceof DPObject[]) {
				homeCategoriesList = (DPObject[]) resp.result();
				Log.w(TAG,
						"homeCategoriesList length="
								+ (homeCategoriesList == null ? "null"
										: homeCategoriesList.length));
				// Views are filled only while the fragment is attached, because the adapters take
				// the activity as context.
				if (getActivity() != null) {
					// set the title and items

					// living service title and items
					setCategotyTitle(view, R.id.main_living_services, 0);
					addLivingServiceItem(view);

					// eat and play title and items
					setCategotyTitle(view, R.id.main_eat_and_play, 5);
					addEatAndPlayItem(view);

					// all categories title
					setCategotyTitle(view, R.id.main_all_categoty, 10);
				}
			}
		}
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {

		// The field is cleared only for the current request, but the toast and retry below run for
		// every failed request.
		if (req == mGetHomeCategoriesRequest) {
			mGetHomeCategoriesRequest = null;
		}

		Toast.makeText(getActivity(), "请求失败，请检查网络是否连接。",
				Toast.LENGTH_SHORT).show();
		Log.e("req failed" + req.url() + " "
				+ resp.message().statusCode() + " "
				+ resp.message().content());

		// Schedules the next attempt in three seconds; mHandler decides whether any retries
		// remain.
		delayReRequestCategory();
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled picker leaves the current location and the manual flag untouched.
		if (Activity.RESULT_OK == resultCode) {
			if (requestCode == REQ_CODE_SELECT_ROAD) {
				mLocationBar.setVisibility(View.VISIBLE);
				manualEditLocation = true;
				mLocationBar.setValue(intent.getStringExtra("address"));
				// Missing coordinate extras become 0.0.
				mLat = intent.getDoubleExtra("lat", 0.0);
				mLng = intent.getDoubleExtra("lng", 0.0);
				delayHideLoationBar();
			}
		}
	}

	private void delayHideLoationBar() {
		// Nothing is scheduled when the bar is already gone. Otherwise any pending hide is
		// cancelled, so the three seconds count from this call.
		if (mLocationBar.getVisibility() != View.GONE) {
			if (delayCloseController != null) {
				delayCloseController.cancel();
				delayCloseController = null;
			}

			delayCloseController = new DelayCloseController();
			delayCloseController.setCloseFlags(DELAY_CLOSE_LOCATE_VIEW_FLAG);
			delayCloseController.timer.schedule(delayCloseController,
					3 * 1000);
		}
	}

	/**
	 * Keeps the bar shown during relocation by dropping any pending hide.
	 */
	private void canelHideLocatingBar() {
		if (delayCloseController != null) {
			delayCloseController.cancel();
			delayCloseController = null;
		}
		mLocationBar.setVisibility(View.VISIBLE);
	}

	private void delayReRequestCategory() {

		// Only one retry waits at a time; a newer failure replaces the pending one.
		if (delayRequestController != null) {
			delayRequestController.cancel();
			delayRequestController = null;
		}

		delayRequestController = new DelayCloseController();
		delayRequestController.setCloseFlags(DELAY_REQUEST_FLAG);
		delayRequestController.timer.schedule(delayRequestController,
				3 * 1000);
	}

	@Override
	public void onStartRelocate() {
		// With a picked place in force, the user must confirm before the service's location takes
		// over again. Confirming clears the flag so the next update applies, and cancelling keeps
		// the picked place.
		if (manualEditLocation) {
			new AlertDialog.Builder(getActivity())
					.setTitle("你已经自定义位置").setMessage("确定重新定位？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							manualEditLocation = false;
							mLocationBar.setOnLocating();
							canelHideLocatingBar();
							locationService().refresh();
						}
					}).setNegativeButton("取消", null).show();

		} else {
			canelHideLocatingBar();
			locationService().refresh();
		}
	}

	@Override
	public void onManualRelocate() {
		// Opens the place picker; its result comes back to onActivityResult under
		// REQ_CODE_SELECT_ROAD.
		Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://customlocationlist"));
		startActivityForResult(intent, REQ_CODE_SELECT_ROAD);

	}

	/**
	 * One-shot task used both for hiding the bar and for retries; the flag set before scheduling
	 * becomes the message code. Each instance owns its own Timer.
	 */
	private class DelayCloseController extends TimerTask {
		private Timer timer = new Timer();
		private int actionFlags = 0;

		public void setCloseFlags(int flag) {
			actionFlags = flag;
		}

		@Override
		public void run() {

			// Only posts a message, so the view work and the retry run in mHandler rather than on
			// the Timer thread.
			Message messageFinish = new Message();
			messageFinish.what = actionFlags;
			mHandler.sendMessage(messageFinish);
		}

	}
}

/*
 * Drives a home screen made of a list of nearby categories, an announcement strip, a location bar
 * and an action-bar search with suggestions, all keyed to one current location held in mLocation.
 * A location arrives either from the location service (onLocationChanged) or from the location
 * switch screen (onActivityResult), and both paths end in setLocation, which attaches the search
 * view and fires the announcement and category requests. Responses return through onRequestFinish,
 * which matches requests by identity and feeds the announcement layout or the list adapter. Taps
 * made before any location exists are stored and replayed once locating succeeds.
 */
package com.dianping.am.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.dianping.am.R;
import com.dianping.am.app.AMListFragment;
import com.dianping.am.base.BasicAdapter;
import com.dianping.am.base.BasicLoadAdapter;
import com.dianping.am.home.view.AnnouncementLayout;
import com.dianping.am.home.view.HomeListItem;
import com.dianping.am.home.view.LocalBar;
import com.dianping.am.poi.suggestion.POISuggestionAdapter;
import com.dianping.am.suggestion.SuggestionView;
import com.dianping.archive.DPObject;
import com.dianping.configservice.ConfigChangeListener;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.util.Log;

/**
 * Listens to location, config-change and network callbacks itself, so every registration made here
 * is undone in onDestroy.
 */
public class HomeFragment extends AMListFragment implements LocationListener,
AdapterView.OnItemClickListener, View.OnClickListener, ConfigChangeListener, MApiRequestHandler {

	/**
	 * Request codes passed to startActivityForResult and told apart in onActivityResult: 1 for the
	 * category filter screen, 2 for the location switch screen.
	 */
	private static final int REQUEST_CODE_SEL_CATEGORY = 1;
	private static final int REQUEST_CODE_SEITCH_LOCATION = 2;

	private LocalBar mLocalBar;
	private AnnouncementLayout mAnnouncement;
	private SuggestionView mSuggestionView;
	private POISuggestionAdapter mSuggestionAdapter;
	private MenuItem mSearchMenuItem;
	private SearchView searchView;
	private MenuItem settingMenuItem;

	private MApiRequest mAnnouncesReq;
	private MApiRequest mBackUpdateReq;
	private DPObject mLocation;

	/**
	 * When false, the user picked a location by hand, and onLocationChanged ignores service
	 * updates so that choice is not overwritten.
	 */
	private boolean mIsMyLocation=true;
	/**
	 * Holds one pending tap (list row or search) while waiting for a first location;
	 * onLocationChanged replays it and onProgressDialogCancel clears it.
	 */
	private boolean mWaitForLocate = false;
	private View mWaitView;
	private int mWaitPosition;
	private long mWaitId;

	private long mExitTime = 0;
	/**
	 * Static and public, so it is shared by every instance; with its default of 0 the network
	 * check in onCreate always runs.
	 */
	public static long lastNetworkUnaMills = 0;

	private RefrshlocationTask mRefresh;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Terminate if the APK is not signed with a known certificate
		if(!checkSignature()){
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		// The network toast is shown only when more than 120000 ms (two minutes) have passed since
		// lastNetworkUnaMills; a null active network counts as disconnected.
		if (System.currentTimeMillis() - lastNetworkUnaMills > 120000) {
			ConnectivityManager cm = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			boolean isNetworkUnenable = (ni == null) ? true : !ni
					.isConnectedOrConnecting();
			if (isNetworkUnenable) {
				Toast.makeText(
						getActivity(),
						getString(R.string.prompt_network_unenable),
						Toast.LENGTH_SHORT).show();
			}
		}
		// The config is refreshed before hasNewVersion reads it, and the "version" listener is
		// added afterwards so later changes go to onConfigChange.
		configService().refresh();
		if (hasNewVersion()) {
			showUpdateDialog(configService().getRootString("version", "0"));
		}
		configService().addListener("version", this);
	}
	
/**
 * Returns true only if some signing certificate's char string, hashed with String.hashCode and
 * written in hex, matches one of the two listed values ignoring case; no signatures, or any
 * exception while reading the package info, gives false.
 */
private boolean checkSignature(){
		
		try {
			Signature[] signature = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			
			if(signature==null||signature.length==0)return false;
			
			for(Signature sign:signature){
				String sig=Integer.toHexString(sign.toCharsString().hashCode());
				if("ac6fc3fe".equalsIgnoreCase(sig)||"600cf559".equalsIgnoreCase(sig))
					return true;
			} 
			return false; 
		
		} catch (Exception e) {
		}
		return false;
	}
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		mSuggestionView = (SuggestionView) view.findViewById(R.id.layout_poi_suggestion);
		mLocalBar = (LocalBar) view.findViewById(R.id.localbar);
		mLocalBar.setOnClickListener(this);
		mAnnouncement = (AnnouncementLayout) view.findViewById(R.id.layout_poi_announcement);
		
		
		// Created here rather than from the menu so that setLocation and onCreateOptionsMenu can
		// attach the same instance to the search item whenever a location becomes available.
		searchView = new SearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getString(R.string.tip_search_shopname_input));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			private String preQuery;
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				// A submit identical to the last handled one returns false and is left to the
				// default handling; preQuery stores the untrimmed text, so "cafe" and "cafe "
				// count as different.
				if(!query.equals(preQuery)){
					preQuery = query;
					String keyword = query.trim();
					// Whitespace-only input only shows a toast and is not saved to history.
					if(TextUtils.isEmpty(keyword)){
						Toast.makeText(getActivity(), getString(R.string.tip_input_noempty), Toast.LENGTH_SHORT).show();
					}else{
						gotoPOIListWithKeyword(keyword);
						mSuggestionAdapter.getProvider().saveToHistory(keyword);
					}
					return true;
				}
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				mSuggestionAdapter.setKeyword(newText);
				return false;
			}
		});
		
		mSuggestionView.setOnSuggestionItemClickListener(new SuggestionView.OnSuggestionItemClickListener() {
			
			@Override
			public String onSuggestionItemClick(Object item) {
				String keyword = "";
				// Items that are not DPObjects give back an empty keyword and start no search.
				if(!(item instanceof DPObject)){
					return keyword;
				}
				keyword = ((DPObject) item).getString("Keyword");
				gotoPOIListWithKeyword(keyword);
				return keyword;
			}

			@Override
			public void onHistoryItemClick(String keyword) {
				gotoPOIListWithKeyword(keyword);
			}

			@Override
			public void onClearHistoryClick() {
				mSearchMenuItem.collapseActionView();
			}

			@Override
			public boolean isNeedConfirmWhenClearHistory() {
				return true;
			}
		});
		
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus collapses the search item and hides the suggestion panel, so the
				// panel never stays open over the list without a focused search box.
				if(!hasFocus){
					mSearchMenuItem.collapseActionView();
					mSuggestionView.setVisibility(View.GONE);
				}
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setOnItemClickListener(this);
		// The loading row sits in the empty view, so it shows while the adapter reports zero rows
		// (see Adapter.getCount).
		getEmptyView().addView(LayoutInflater.from(getActivity()).inflate(R.layout.list_item_loading, null));
		mSuggestionAdapter = new POISuggestionAdapter(getActivity());
		mSuggestionView.setAdapter(mSuggestionAdapter);
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Restores the location saved by onSaveInstanceState under the same "location" key, so the
		// bar shows it before the service reports again.
		if (savedInstanceState != null) {
			mLocation = (DPObject) savedInstanceState.getParcelable("location");
			mLocalBar.setLocation(mLocation);
		}
		
		// Registered here rather than in onCreate because onLocationChanged touches views made in
		// createView.
		locationService().addListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mSearchMenuItem!=null) {
			mSearchMenuItem.collapseActionView();
			mSuggestionView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		searchView.setIconified(true);
	}
	
	@Override
	public void onDestroy() {
		configService().removeListener("version", this);
		locationService().removeListener(this);
		
		// Pending requests are aborted so their callbacks do not reach a destroyed fragment.
		if (mAnnouncesReq != null) {
			mapiService().abort(mAnnouncesReq, this, true);
		}
		if (mBackUpdateReq != null) {
			mapiService().abort(mBackUpdateReq, this, true);
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("location", mLocation);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// With no location yet, the tap is remembered, a failed locator is restarted, and a
		// progress dialog waits; onLocationChanged later calls performItemClick with the saved
		// view, position and id.
		if (mLocation == null) {
			if (locationService().status() == LocationService.STATUS_FAILED) {
				locationService().refresh();
			}

			showProgressDialog(getString(R.string.prompt_location_now));
			mWaitForLocate = true;
			mWaitView = view;
			mWaitPosition = position;
			mWaitId = id;
		} else {
			Object obj = getAdapter().getItem(position);
			// Compared by identity against the adapter's synthetic HISTORY row, which opens the
			// history list instead of a category.
			if (obj == ((Adapter) getAdapter()).HISTORY) {
				String url = "dplocal://history.poi.list";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("" + url));
				intent.putExtra("from", mLocation);
				startActivity(intent);
			} else if (obj instanceof DPObject) {
				// Every category except the one with this literal name opens its POI list
				// directly; that one opens the category filter screen with the current offset
				// coordinates and returns through onActivityResult with REQUEST_CODE_SEL_CATEGORY.
				if (!"更多".equals(((DPObject) obj).getString("Name"))) {
					gotoCategoryPOIList(((DPObject) obj).getInt("ID"), ((DPObject) obj).getString("Name"));
				} else {
					String temp = "&lat=" + mLocation.getDouble("OffsetLat");
					String temp1 = "&lng=" + mLocation.getDouble("OffsetLng");
					startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("dplocal://categoryfilter?" + temp + temp1)),
							REQUEST_CODE_SEL_CATEGORY);
				}
			}
			if (obj instanceof DPObject) {
				statisticsEvent("nearby", "nearby_category", ((DPObject) obj).getString("Name"), 0);
			}
		}
	}

	/**
	 * Cancelling the locating dialog drops the pending tap, so a later location does not replay
	 * it.
	 */
	@Override
	protected void onProgressDialogCancel() {
		mWaitForLocate = false;
		mWaitView = null;
		mWaitPosition = 0;
		mWaitId = 0;
	}

	private void gotoCategoryPOIList(int cid, String cname) {
		// The category name is URI-encoded, so names with spaces or '&' do not break the query
		// string.
		String url = "dplocal://category.poi.list?cid=" + cid + "&cname=" + Uri.encode(cname);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("" + url));
		intent.putExtra("from", mLocation);
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_SEL_CATEGORY) {
				// The filter screen returns cid and cname; a missing cid becomes
				// Integer.MIN_VALUE.
				gotoCategoryPOIList(data.getIntExtra("cid", Integer.MIN_VALUE), data.getStringExtra("cname"));
				statisticsEvent("nearby", "nearby_more_category", data.getStringExtra("cname"), 0);
			}else if(requestCode == REQUEST_CODE_SEITCH_LOCATION){
				// Rebuilds mLocation from the switch screen's result in the same
				// OffsetLat/OffsetLng shape the service provides, so the rest of the class reads
				// both alike; missing coordinates default to 0.
				mLocation = new DPObject().edit()
						.putDouble("OffsetLat", data.getDoubleExtra("lat", 0))
						.putDouble("OffsetLng", data.getDoubleExtra("lng", 0))
						.putString("Address", data.getStringExtra("name"))
						.putBoolean("isSeitch", false)
						.generate();
				mIsMyLocation = data.getBooleanExtra("ismylocation", true);
				mLocalBar.setLocation(mLocation);
				setLocation(mLocation.getDouble("OffsetLat"), mLocation.getDouble("OffsetLng"));
			}
		}
	}
	
	/**
	 * Two back presses within 2000 ms exit: a press at t shows a toast and records t; another at
	 * t+1500 finishes and calls System.exit, while one at t+2500 only shows the toast again.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(getActivity(), getString(R.string.tip_quit_press_agagin), Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				getActivity().finish();
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		mSearchMenuItem = menu.add(getString(R.string.tip_action_search))
				.setIcon(R.drawable.ic_action_search);

		// The search action view is attached only once a location exists; otherwise setLocation
		// attaches it when one arrives, and until then tapping the item starts the locating wait
		// in onOptionsItemSelected.
		if (mLocation != null && locationService().status() == LocationService.STATUS_LOCATED) {
			mSearchMenuItem.setActionView(searchView);
		}

		mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		mSearchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				mSuggestionView.setVisibility(View.VISIBLE);
				mSuggestionView.showHistory();
				return true;
			}
			
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				mSuggestionView.setVisibility(View.GONE);
				return true;
			}
		});

		// The settings icon carries a notice badge when hasNewVersion is true; onConfigChange
		// swaps in the same icon if a newer version appears later.
		if(hasNewVersion()){
			settingMenuItem = menu.add(getString(R.string.tip_action_setting));
			settingMenuItem.setIcon(R.drawable.ic_action_setting_notice)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);	
			
		}else {
			settingMenuItem = menu.add(getString(R.string.tip_action_setting));
			settingMenuItem.setIcon(R.drawable.ic_action_setting)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);		
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void gotoPOIListWithKeyword(String keyword) {
		String url = "dplocal://search.poi.list?keyword=" + Uri.encode(keyword);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("" + url));
		// Without a location no search screen is started.
		if (mLocation != null) {
			intent.putExtra("from", mLocation);
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by their title text, so these titles must stay equal to the strings
		// used in onCreateOptionsMenu.
		if(item.getTitle().equals(getString(R.string.tip_action_setting))){
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("dplocal://about")));
			statisticsEvent("nearby", "nearby_setting", "", 0);
		}else if (item.getTitle().equals(getString(R.string.tip_action_search))) {
			if (mLocation == null) {
				if (locationService().status() == LocationService.STATUS_FAILED) {
					locationService().refresh();
				}
				showProgressDialog(getString(R.string.prompt_location_now));
				mWaitForLocate = true;
				mWaitView = searchView;
			}
			statisticsEvent("nearby", "nearby_search", "", 0);
		}
			return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onLocationChanged(LocationService sender) {
		
		// Ignored entirely while a manually chosen location is active.
		if (mIsMyLocation) {
			mLocation = sender.location();
			// Losing the location removes the search box from the menu so no search can start
			// without coordinates.
			if(mLocation==null&&mSearchMenuItem!=null)mSearchMenuItem.setActionView(null);
			if(sender.status()==LocationService.STATUS_FAILED){
				dismissDialog();
				AlertDialog dialog=createDialog(getString(R.string.tip_prompt), getString(R.string.prompt_location_unenable_toset));
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.prompt_toset), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Clicking the location bar opens the location switch screen through
						// onClick, letting the user pick a place by hand.
						mLocalBar.performClick();
						statisticsEvent("nearby", "nearby_dialog_region", getString(R.string.prompt_toset), 0);
					}
				});
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.tip_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						statisticsEvent("nearby", "nearby_dialog_region", getString(R.string.tip_cancel), 0);
					}
				});
				dialog.show();
			}else if(sender.hasLocation()){
				double lat = sender.location().getDouble("OffsetLat");
				double lng = sender.location().getDouble("OffsetLng");
				setLocation(lat, lng);
				// Replays the stored tap once: the search item is expanded if the wait came from
				// search, or else the saved list click is performed again, which now takes the
				// located branch of onItemClick.
				if (mWaitForLocate) {
					mWaitForLocate = false;
					if (mWaitView == searchView) {
						mSearchMenuItem.expandActionView();
					} else {
						getListView().performItemClick(mWaitView, mWaitPosition, mWaitId);
					}
					dismissDialog();
				}
			}
			mLocalBar.setSender(sender);
		}
	}
	
	private void setLocation(double lat, double lng){
		// A View can have only one parent, so the search view is detached from any earlier parent
		// before being attached again to the menu item.
		if (mSearchMenuItem != null && mSearchMenuItem.getActionView() == null) {
			mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			if (searchView.getParent() != null) {
				((ViewGroup) searchView.getParent()).removeView(searchView);
				}
			mSearchMenuItem.setActionView(searchView);
		}
		
		// Suggestions, announcements and categories all move to the new coordinates together.
		mSuggestionAdapter.setLocation(lat, lng);
		requestAnnounces(lat, lng);
		requestCategoryList(lat, lng);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-applies the current location so the search view is attached again and both requests
		// are re-sent.
		if (mLocation != null) {
			setLocation(mLocation.getDouble("OffsetLat"), mLocation.getDouble("OffsetLng"));
		}
	}

	public void onConfigChange(String key, Object from, Object to) {
		if ("version".equals(key)) {
			if (hasNewVersion()) {
				showUpdateDialog((String) to);
				if (settingMenuItem != null) {
					settingMenuItem.setIcon(R.drawable.ic_action_setting_notice);
				}
			}
		}
	}

	/**
	 * True when the package versionCode is at or below the converted "expiredVersion" or strictly
	 * below the converted "version"; with versionCode 230, "2.3" (230) as expiredVersion gives
	 * true and as version gives false. A non-numeric part makes Integer.valueOf throw, and the
	 * catch returns false.
	 */
	private boolean hasNewVersion() {
		try {
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			int vCode = info.versionCode;
			return (transVersionCode(configService().getRootString("expiredVersion", "0")) >= vCode || transVersionCode(configService().getRootString("version", "0")) > vCode);
		} catch (Exception e) {
			return false;
		}
	}

	// Converts "x.y.z" into x*100 + y*10 + z
	private int transVersionCode(String codeString){
		// Examples: "2.3.1" gives 231, "2.3" gives 230, "2" gives 200, and four or more parts give
		// 0.
		int result = 0;
		String[] strs = codeString.split("\\.");
		switch(strs.length){
		case 1:
			result = Integer.valueOf(strs[0])*100;
			break;
		case 2:
			result = Integer.valueOf(strs[0])*100+Integer.valueOf(strs[1])*10;
			break;
		case 3:
			result = Integer.valueOf(strs[0])*100+Integer.valueOf(strs[1])*10+Integer.valueOf(strs[2]);
			break;
		default:
			break;
		}
		return result;
	}
	
	private void showUpdateDialog(String newVersionCode) {
	}
	
	private void requestAnnounces(double lat, double lng) {
		// The previous request is aborted so only the newest one can finish; onRequestFinish tells
		// requests apart by reference.
		if (mAnnouncesReq != null) {
			mapiService().abort(mAnnouncesReq, this, true);
		}
		String url = "http://api.shopguide.example/announcement.yp?lat=" + lat + "&lng=" + lng;
		mAnnouncesReq = BasicMApiRequest.mapiGet(url, CacheType.NORMAL);
		mapiService().exec(mAnnouncesReq, HomeFragment.this);
	}

	private void requestCategoryList(double lat, double lng) {
		if (mBackUpdateReq != null) {
			mapiService().abort(mBackUpdateReq, this, true);
		}
		String url = "http://api.shopguide.example/getcategories.yp?lat=" + lat + "&lng=" + lng;
		mBackUpdateReq = BasicMApiRequest.mapiGet(url, CacheType.PERSISTENT);
		mapiService().exec(mBackUpdateReq, this);
		// Stores the category URL for Adapter.createRequest and makes Adapter.getCount stop
		// returning 0; commit writes it synchronously before returning.
		preferences().edit().putString("home_cache_url", url).commit();
	}

	@Override
	protected BasicAdapter creatAdapter() {
		return new Adapter();
	}

	/**
	 * Non-paged list adapter loading the category array from the stored URL, with a history row
	 * appended after the data.
	 */
	class Adapter extends BasicLoadAdapter {

		/**
		 * A synthetic row built locally; it is never fetched and is recognised in onItemClick by
		 * reference.
		 */
		final DPObject HISTORY = new DPObject().edit().putString("FavIcon", "/history.png")
				.putString("Name", getString(R.string.tip_history)).generate();

		@Override
		public int getCount() {
			// Before any location has produced a category request, the list stays empty even if
			// the superclass holds data.
			if (preferences().getString("home_cache_url", null) == null) {
				return 0;
			}
			// Once ended, one extra row is counted for HISTORY: with 5 categories the count is 6,
			// and getItem(5) returns HISTORY.
			return mIsEnd ? super.getCount() + 1 : super.getCount();
		}

		@Override
		public Object getItem(int position) {
			if (mIsEnd && position == getCount() - 1) {
				return HISTORY;
			}
			return super.getItem(position);
		}

		@Override
		protected View itemViewWithData(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled view is reused only when it is a HomeListItem; anything else is inflated
			// fresh.
			if (view == null || !(view instanceof HomeListItem)) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_home, parent, false);
			}
			((HomeListItem) view).setCategory((DPObject) getItem(position));
			return view;
		}

		protected boolean isPaging() {
			return false;
		}

		public MApiRequest createRequest() {
			// Reads the URL saved by requestCategoryList and uses the persistent cache, so the
			// last category list can be served again from cache.
			String url = preferences().getString("home_cache_url", null);
			return BasicMApiRequest.mapiGet(url, CacheType.PERSISTENT);
		}

	}

	public void onClick(View view) {
		if (view == mLocalBar) {
			String msg = "dplocal://locationswitch";
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(msg));
			// The current location is passed as selLocation when known; the chosen place returns
			// with REQUEST_CODE_SEITCH_LOCATION.
			if(mLocation!=null)it.putExtra("selLocation", mLocation);
			startActivityForResult(it, REQUEST_CODE_SEITCH_LOCATION);
			statisticsEvent("nearby", "nearby_region", "", 0);
		}
	}

	@Override
	public void onRequestStart(MApiRequest r) {
	}

	@Override
	public void onRequestProgress(MApiRequest req, int count, int total) {
	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		if (req == mAnnouncesReq) {
			// Results that are not DPObject arrays are ignored, leaving the current announcements
			// and list in place.
			if (resp.result() instanceof DPObject[]) {
				mAnnouncement.setAnnouncements((DPObject[]) resp.result(),preferences());
			}
		} else if (req == mBackUpdateReq) {
			// setIsEnd is called before setData because the category list arrives in one response
			// and isPaging is false.
			if (resp.result() instanceof DPObject[]) {
				((BasicLoadAdapter) getAdapter()).setIsEnd();
				((BasicLoadAdapter) getAdapter()).setData((DPObject[]) resp.result());
			}
		}
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse response) {
		// Failures are only logged; the list and announcements keep their earlier content.
		Log.e(response.message().content());
	}

	private class RefrshlocationTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {

			// Loops every 6000 ms, refreshing only while the service reports STATUS_LOCATED, and
			// stops when the sleep is interrupted.
			while (true) {
				if (locationService().status() == LocationService.STATUS_LOCATED) {
					locationService().refresh();
				}
				try {
					Thread.sleep(6000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
			return null;
		}
	}
}

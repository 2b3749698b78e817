/*
 * Shows shops near a latitude/longitude as a paged, pull-to-refresh list that can flip to a
 * Tencent map, narrowed by keyword, category and filter tags. initData reads the starting query
 * from the launching intent, requestForShops builds the searchshopv2 URL for one page, and
 * onRequestFinish appends each new page to mShopsTotal, which feeds both the list adapter and a
 * fixed pool of map markers. Scrolling near the list's end or pressing the map's prev/next buttons
 * changes mPageNumber and requests a page; mMaxPageNumber records the highest page appended so no
 * page is added twice. Manual relocation and a new search reset the accumulated list and request
 * from page 0, and a location fix requests page 0 when an earlier request was deferred for lack of
 * coordinates. An orientation sensor rotates the user's position marker, and a metro-line bar with
 * its own city request appears only for the metro category.
 */
package com.dianping.am.activity;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.am.R;
import com.dianping.am.base.CommonData;
import com.dianping.am.searchshop.Filter;
import com.dianping.am.searchshop.Filter.FilterChoice;
import com.dianping.am.searchshop.POIListItemView;
import com.dianping.am.searchshop.SearchShopFilterBar;
import com.dianping.am.searchshop.SearchShopListFilterDialog;
import com.dianping.am.searchshop.ShopAdapter;
import com.dianping.app.TencentMapBasicActivity;
import com.dianping.app.TitleBar;
import com.dianping.archive.ArchiveException;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.model.Location;
import com.dianping.util.Log;
import com.dianping.util.Utils;
import com.dianping.widget.ButtonSearchBar;
import com.dianping.widget.CustomImageButton;
import com.dianping.widget.FilterBar;
import com.dianping.widget.FilterDialog;
import com.dianping.widget.FilterDialog.OnFilterListener;
import com.dianping.widget.FlipAnimator;
import com.dianping.widget.InfoBar;
import com.dianping.widget.LocalBar;
import com.dianping.widget.pulltorefresh.ILoadingLayout;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;
import com.dianping.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the handler for every callback it registers: mapi responses for both requests,
 * orientation sensor events, map marker and info-window clicks, the prev/next page buttons,
 * local-bar relocation requests and location updates.
 */
public class SearchShopActivity extends TencentMapBasicActivity implements MApiRequestHandler, SensorEventListener,
        TencentMap.OnInfoWindowClickListener, TencentMap.OnMarkerClickListener, OnClickListener,
        LocalBar.OnStartRelocateListener, LocationListener {
    private static final String TAG = SearchShopActivity.class.getSimpleName();

    /**
     * Integer keys passed to the DPObject getters to read the shop array, the end-of-results flag,
     * the city name and the filter array out of server responses.
     */
    private static final int SHOP_LIST = 9615;
    private static final int IS_END = 3851;
    private static final int CITY_NAME = 37291;
    private static final int FILTER_LIST = 43038;

    /**
     * Request codes that onActivityResult uses to tell a manual-location result from a
     * keyword-search result.
     */
    private static final int REQ_CODE_MANUAL_LOCATE = 101;
    private static final int REQ_CODE_SEARCH = 102;
    
    /**
     * Field names read from each shop DPObject to place its map marker.
     */
    private static final String K_LNG = "Lng";
    private static final String K_LAT = "Lat";

    /**
     * Shops per page; also the number of markers initMarker creates and the multiplier for page
     * offsets, so page 2 starts at index 30 of mShopsTotal.
     */
    private static final int mPageSize = 15;

    // page elements
    private PullToRefreshListView mListView;
    private LinearLayout mLocalLayout;
    private LocalBar mLocalBar;
    private InfoBar mMetroLineBar;

    // this mShopRequest is for getting shop list
    private MApiRequest mShopRequest;
    // this mCityRequest is for getting metro line list
    private MApiRequest mCityRequest;
    // there is a mShopRequest for every page
    private DPObject[] mShopsCurrentPage;
    /**
     * Every loaded shop in page order, so the shop at position p of page n sits at index n * 15 +
     * p; shared by the list adapter, the markers, getShop and item clicks.
     */
    private ArrayList<DPObject> mShopsTotal = new ArrayList<DPObject>();

    // filter bar
    private SearchShopFilterBar mFilterBar;
    // request parameters
    private String mKeyword;
    /**
     * A value of 0.0 in either coordinate means no location yet: requestForShops defers and
     * updatePositionMarker starts the location service instead.
     */
    private double mLat;
    private double mLng;
    private String mCategoryId;
    private String mCategoryName;
    /**
     * Filter selections sent as the tags parameter; FilterListener writes choice names at the
     * index of their filter bar child and clears an entry to null for a choice whose count is 0.
     */
    private String[] mTags;
    /**
     * While true, onLocationChanged ignores automatic location updates so a user-chosen address is
     * not overwritten.
     */
    private boolean mManualLocateFlag = false;
    /**
     * Set when requestForShops runs without coordinates; onLocationChanged then requests page 0
     * once both coordinates are non-zero and clears it.
     */
    private boolean requestAfterLocate = false;

    // page turn buttons
    private ImageButton mPrevPageBtn;
    private ImageButton mNextPageBtn;

    /**
     * mPageNumber is the page in view or being requested, changed by list scrolling, the map
     * buttons and resets; mMaxPageNumber is the highest page already appended to mShopsTotal.
     */
    private int mPageNumber = 0;
    private int mMaxPageNumber = 0;
    private ShopAdapter mListAdapter;

    // marker is added to indicate customer's current position
    private Marker mPositionMarker;
    private SensorManager mSensorManager;

    // the result of city metro which is for metro activity
    private DPObject mCityResult;
    /**
     * Latest shop-list response, kept so initFilterBar can read its filter array.
     */
    private DPObject mCurrentPageResult;

    /**
     * Coordinates the camera must cover, rebuilt by adaptMapMarker on each call.
     */
    private List<LatLng> mPlaceEndList = new ArrayList<LatLng>();
    /**
     * Fixed pool of mPageSize shop markers, each titled with its pool index, reused for whatever
     * page is shown.
     */
    private List<Marker> mPlaceMarkerList = new ArrayList<Marker>();

    /**
     * End-of-results flag from the last shop response; stops both scroll loading and the next-page
     * button.
     */
    private boolean mIsEnd = false;
    /**
     * True while the list is showing, false while the map is showing.
     */
    private boolean mIsList = true;
    /**
     * Set once initMapView has finished its setup.
     */
    private boolean mMapInitialized = false;
    private LinearLayout mMapMode;
    private RelativeLayout mListMode;
    
    private ImageView mListMapButton;
    private ButtonSearchBar mBtnSearchBar;

    private View mListMapContainer;

    /**
     * Main-thread handler used to run initMapView after setupView returns.
     */
    private Handler handler = new Handler();
    /**
     * Shop marker currently drawn with the selected pin, restored to the normal pin when another
     * marker is chosen.
     */
    private Marker mLastClickMarker = null;

    public String getCategoryId() {
        return mCategoryId;
    }

    public double getLat() {
        return mLat;
    }

    public double getLng() {
        return mLng;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    /**
     * Replaces the filter tags sent with the next shop request.
     */
    public void setTags(String[] tags) {
        this.mTags = tags;
    }

    /**
     * The sensor manager is fetched before setupView, which already sends the first shop request;
     * listening itself starts in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSensorManager = (SensorManager) getSystemService(Service.SENSOR_SERVICE);

        setupView();

    }

    /**
     * Aborting both pending requests keeps their callbacks from touching views after the activity
     * is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mShopRequest != null) {
            mapiService().abort(mShopRequest, this, true);
            mShopRequest = null;
        }
        if (mCityRequest != null) {
            mapiService().abort(mCityRequest, this, true);
            mCityRequest = null;
        }
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume and unregistered in onStop, so orientation events arrive only
        // while the screen is visible.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_NORMAL);

    }

    @Override
    public void onStop() {
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    /**
     * Saves the query state that onRestoreInstanceState reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("keyword", mKeyword);
        outState.putString("categoryid", mCategoryId);
        outState.putDouble("lat", mLat);
        outState.putDouble("lng", mLng);
        outState.putStringArray("tags", mTags);
        outState.putInt("pagenumber", mPageNumber);
    }

    /**
     * Runs after onCreate, so the first request was already built from the intent; the restored
     * values take effect on later requests.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mKeyword = savedInstanceState.getString("keyword");
        mCategoryId = savedInstanceState.getString("categoryid");
        mLat = savedInstanceState.getDouble("lat", 0.0);
        mLng = savedInstanceState.getDouble("lng", 0.0);
        mTags = savedInstanceState.getStringArray("tags");
        mPageNumber = savedInstanceState.getInt("pagenumber");
    }

    @Override
    public void onRequestStart(MApiRequest req) {

    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int total) {

    }

    @Override
    public boolean onScroll(float distanceX, float distanceY) {
        return super.onScroll(distanceX, distanceY);
    }

    /**
     * A single handler serves both requests, telling them apart by identity with the stored
     * request fields; the progress dialog opened by the page buttons is closed here.
     */
    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        dismissDialog();
        if (mShopRequest == req) {
            // Clearing the field means later aborts skip a request that has already finished.
            mShopRequest = null;
            if (resp.result() instanceof DPObject) {
                mCurrentPageResult = ((DPObject) resp.result());
                mShopsCurrentPage = mCurrentPageResult.getArray(SHOP_LIST);
                mIsEnd = mCurrentPageResult.getBoolean(IS_END);

                // Only page 0 into an empty list (after resetShopList or initData) or a page
                // beyond any loaded so far is appended, so revisiting an earlier page, page 0
                // included, from the map's prev/next buttons does not duplicate shops in
                // mShopsTotal.
                if ((mPageNumber == 0 && mShopsTotal.isEmpty()) || mPageNumber > mMaxPageNumber) {
                    addShops(mShopsCurrentPage);
                    // Example: with pages 0 and 1 loaded, mMaxPageNumber is 1; a scroll request
                    // for page 2 passes 2 > 1 and is appended, while a later prev-button request
                    // for page 1 fails the test and leaves the list unchanged.
                    mMaxPageNumber = mPageNumber;
                }
                // filters
                boolean addShop = initFilterBar();

                if (addShop == true) {
                    // Markers are refreshed only while the map is visible; switchMapListView
                    // refreshes them when the map is opened.
                    if (!mIsList) {
                        adaptMapMarker();
                    }
                    // shopListView
                    mListAdapter.setData(mShopsTotal, mIsEnd, false);
                }
                mListView.onRefreshComplete();

                // The metro bar stays up only when this page returned shops and the category is
                // the metro category.
                if (mShopsCurrentPage.length > 0 && !TextUtils.isEmpty(mCategoryId)
                        && mCategoryId.equals(getResources().getString(R.string.category_metro))) {
                    mMetroLineBar.setVisibility(View.VISIBLE);
                } else {
                    mMetroLineBar.setVisibility(View.GONE);
                }
            }
        } else if (mCityRequest == req) {
            // The city result is kept for the metro-graph click handler installed below.
            mCityRequest = null;
            if (resp.result() instanceof DPObject) {
                mCityResult = (DPObject) resp.result();
                TextView message = (TextView) mMetroLineBar.findViewById(R.id.message);
                message.setText(getString(R.string.metro_graph));
                // Opens the metro graph with the whole city result and a title made of the city
                // name followed by the metro-graph label.
                message.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://metro_graph"));
                        intent.putExtra("city_metro", mCityResult);
                        intent.putExtra("title", mCityResult.getString(CITY_NAME) + getString(R.string.metro_graph));
                        startActivity(intent);
                    }
                });

            }
        }
    }

    /**
     * Builds the filter bar only on the first response that carries filters, since mFilterBar is
     * null only until then; later filter lists leave the bar as it is. Without a filter array the
     * bar is hidden and the page is always shown.
     */
    private boolean initFilterBar() {
        DPObject[] filterObjs = mCurrentPageResult.getArray(FILTER_LIST);

        boolean addShop = true;
        if (filterObjs != null) {
            // filter_bar
            if (mFilterBar == null) {
                ArrayList<Filter> filters = getFilters(filterObjs);

                addShop = addFiltersToFilterBar(filters);

                mFilterBar.setVisibility(View.VISIBLE);

                // Pushes the list content down by the filter bar's declared height so the bar does
                // not cover the first rows.
                int filterHeight = mFilterBar.getLayoutParams().height;
                RelativeLayout content = (RelativeLayout) findViewById(R.id.fragment_search_shop);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                lp.setMargins(0, filterHeight, 0, 0);
                lp.gravity = Gravity.TOP;
                content.setLayoutParams(lp);
            }
            
        } else {
            // Looked up by id because mFilterBar may not have been assigned yet.
            FilterBar fb = (FilterBar) findViewById(R.id.fragment_search_shop_filter_bar);
            fb.setVisibility(View.GONE);
        }
        return addShop;
    }

    /**
     * Logs the status code, content and flag of the failed response before deciding which request
     * it was.
     */
    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        dismissDialog();
        Log.e(TAG, "SearchShopActivity statusCode=" + resp.message().statusCode() + " content="
                + resp.message().content() + " flag=" + resp.message().flag());
        if (mShopRequest == req) {
            mShopRequest = null;
            if (mShopsTotal == null) {
                // Re-sets the adapter with whatever shops are already loaded, so earlier pages
                // remain visible after a page fails.
                mListAdapter.setData(new ArrayList<DPObject>(), true, true);
            } else {
                mListAdapter.setData(mShopsTotal, true, true);
            }

            Toast.makeText(this, getResources().getString(R.string.prompt_network_error), Toast.LENGTH_SHORT).show();
            mListView.onRefreshComplete();
        } else if (mCityRequest == req) {
            mCityRequest = null;
            // A failed city request hides the metro bar.
            mMetroLineBar.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the list/map toggle to the title bar; called from initMapView, so the toggle exists
     * only after map setup has run.
     */
    private void initMapButton() {
        TitleBar mTitleBar = getTitleBar();
        mListMapButton = (ImageView) mTitleBar.addRightViewItem("map_navi", R.drawable.category_map, new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMapListView();
                
                // Checked after the switch, so the empty-result toast shows in either direction
                // when the current page holds no shops.
                if (mShopsCurrentPage == null || mShopsCurrentPage.length == 0) {
                    Toast.makeText(SearchShopActivity.this, getResources().getString(R.string.prompt_find_nothing), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Flips between list and map with an animation centred on the map view, reversed when the list
     * is hidden so the flip follows the view that is currently showing.
     */
    private void switchMapListView() {
        FlipAnimator animator = new FlipAnimator(mListMode, mMapMode, mMapMode.getWidth() / 2, mMapMode.getHeight() / 2);
        if (mListMode.getVisibility() == View.GONE) {
            animator = animator.reverse();
        }
        mListMapContainer.startAnimation(animator);
        if (mIsList) {
            statisticsEvent("list", "list_map", "", 0);
            
            mIsList = false;
            adaptMapMarker();
            switchTitle(getResources().getString(R.string.title_map));
            mListMapButton.setImageDrawable(getResources().getDrawable(R.drawable.list_view));
            // In map mode the title bar's left button returns to the list instead of leaving the
            // screen.
            getTitleBar().setLeftView(onBackToListListener);
        } else {
            mIsList = true;
            switchTitle(getResources().getString(R.string.title_list));
            mListMapButton.setImageDrawable(getResources().getDrawable(R.drawable.category_map));
            getTitleBar().setLeftView(onBackPressListener);
            // Scrolls the list to the first row of the page seen on the map: page 2 gives position
            // 30.
            int pos = mPageNumber * mPageSize;
            Log.d("debug_PageNo_1", "pos=" + pos + " page=" + mPageNumber);
            mListView.getRefreshableView().setSelection(pos);
            
        }

    }

    /**
     * Left title button in list mode: leaves the screen.
     */
    View.OnClickListener onBackPressListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Left title button in map mode: flips back to the list.
     */
    View.OnClickListener onBackToListListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switchMapListView();
        }
    };
    
    /**
     * Title priority is the keyword, then the category name, then the given default.
     */
    private void switchTitle(String defaultTitle) {
        if (!TextUtils.isEmpty(mKeyword)) {
            setTitle(mKeyword);
        } else if (!TextUtils.isEmpty(mCategoryName)) {
            setTitle(mCategoryName);
        } else {
            setTitle(defaultTitle);
        }
    }

    /**
     * Appends in response order, which keeps the page * 15 + position indexing used by getShop and
     * adaptMapMarker.
     */
    private void addShops(DPObject[] shopObjs) {
        if (mShopsTotal == null) {
            mShopsTotal = new ArrayList<DPObject>();
        }
        Collections.addAll(mShopsTotal, shopObjs);

    }

    /**
     * Assigns mFilterBar and adds one item per filter. Preset tags are read at even indices, so
     * the first three filters take mTags[0], mTags[2] and mTags[4].
     */
    private boolean addFiltersToFilterBar(ArrayList<Filter> filters) {
        mFilterBar = (SearchShopFilterBar) findViewById(R.id.fragment_search_shop_filter_bar);
        mFilterBar.setOnItemClickListener(new FilterBarItemClickListener());

        boolean addShop = true;
        int i = 0;
        for (Filter filter : filters) {
            if (mTags != null) {
                filter.setSelectedItem(mTags[i]);
            }
            i += 2;

            mFilterBar.addItem(filter);
            continue;
        }
        // With preset tags the first unfiltered page is not shown; the list is set refreshing
        // instead.
        if (mTags != null) {
            // not add to list view when initialize
            addShop = false;
            // refresh
            mListView.setRefreshing();
        }
        return addShop;
    }

    /**
     * Wraps each filter DPObject in a Filter, keeping server order.
     */
    private ArrayList<Filter> getFilters(DPObject[] filterObjs) {
        ArrayList<Filter> filters = new ArrayList<Filter>();
        for (DPObject o : filterObjs) {
            Filter filter = new Filter(o);
            filters.add(filter);
        }
        return filters;
    }

    /**
     * Uses the default adapter created in initListView.
     */
    protected void setupView() {
        this.setupView(null);
    }

    private void initLocalBar() {
        mLocalLayout = (LinearLayout) findViewById(R.id.address_bar);
        mLocalBar = (LocalBar) findViewById(R.id.localbar);
        mLocalBar.setOnStartRelocateListener(this);
    }

    /**
     * Replaces any pending city request with one for the current coordinates.
     */
    private void requestCityMetro() {
        if (mCityRequest != null) {
            mapiService().abort(mCityRequest, this, true);
        }
        mCityRequest = BasicMApiRequest.mapiGet(getString(R.string.host) + "getmetrostation.yp?lat=" + String.valueOf(mLat)
                + "&lng=" + String.valueOf(mLng), CacheType.NORMAL);
        mapiService().exec(mCityRequest, this);
    }

    /**
     * Requests one page of shops, or defers via requestAfterLocate when either coordinate is 0.0.
     * Aborting the previous request means only the newest one matches mShopRequest in
     * onRequestFinish.
     */
    private void requestForShops(int page) {
        if (mLat != 0.0 && mLng != 0.0) {
            if (mShopRequest != null) {
                mapiService().abort(mShopRequest, this, true);
            }

            StringBuilder getSearchShopUrl = new StringBuilder();

            // Example for page 1: host +
            // "searchshopv2.yp?pageNumber=1&pageSize=15&lat=<lat>&lng=<lng>&maptype=1", followed
            // by the optional keyword, categoryId and tags parameters.
            getSearchShopUrl.append(getString(R.string.host)).append("searchshopv2.yp")
                    // param for getting shop list
                    .append("?pageNumber=").append("" + page).append("&pageSize=").append(String.valueOf(mPageSize))
                    .append("&lat=").append(String.valueOf(mLat)).append("&lng=").append(String.valueOf(mLng))
                    .append("&maptype=").append("1");

            if (mKeyword != null) {
                try {
                    getSearchShopUrl.append("&keyword=").append(URLEncoder.encode(mKeyword, "utf8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            if (mCategoryId != null) {
                getSearchShopUrl.append("&categoryId=").append(mCategoryId);
            }

            // Tags are sent only when at least one entry is non-empty after encodeUrl joins them.
            if (mTags != null && mTags.length > 0) {
                String urlTags = encodeUrl(mTags);
                if (!TextUtils.isEmpty(urlTags)) {
                    getSearchShopUrl.append("&tags=").append(urlTags);
                }
            }
            Log.d("debug_request", getSearchShopUrl.toString());

            mShopRequest = BasicMApiRequest.mapiGet(getSearchShopUrl.toString(), CacheType.NORMAL);
            mapiService().exec(mShopRequest, this);
        } else {
            requestAfterLocate = true;
        }
    }

    /**
     * Order matters: initLocalBar assigns mLocalBar before initData writes to it, initData sets
     * the category and coordinates read by initMetroGraphBar and the new adapter, and mListView
     * must exist before the first response arrives.
     */
    protected void setupView(ShopAdapter listAdapter) {
        initLocalBar();
        initData();
        initMetroGraphBar();
        initListView(listAdapter);

        requestForShops(0);

        mListMode = (RelativeLayout) findViewById(R.id.fragment_search_shop);
        mMapMode = (LinearLayout) findViewById(R.id.map_tencent);
        mListMapContainer = findViewById(R.id.list_map_container);
        // init map asynchronously
        handler.post(new Runnable() {
            @Override
            public void run() {
                initMapView();
            }
        });
    }

    /**
     * The metro bar and its city request are used only when the category is the metro category.
     */
    private void initMetroGraphBar() {
        mMetroLineBar = (InfoBar) findViewById(R.id.info_bar);

        if (!TextUtils.isEmpty(mCategoryId)
                && mCategoryId.equals(getResources().getString(R.string.category_metro))) {
            mMetroLineBar.setMode(InfoBar.METRO_MODE);
            mMetroLineBar.setVisibility(View.VISIBLE);
            TextView metroBarTitle = (TextView) mMetroLineBar.findViewById(R.id.message);
            metroBarTitle.setText(getResources().getString(R.string.metro_graph));
            requestCityMetro();
        } else {
            mMetroLineBar.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the supplied adapter or creates one from the starting coordinates, and allows pulling
     * only from the top.
     */
    private void initListView(ShopAdapter listAdapter) {
        // ShopListView
        mListView = (PullToRefreshListView) findViewById(R.id.shop_search_list_view);
        if (listAdapter == null) {
            mListAdapter = new ShopAdapter(getApplicationContext(), mLat, mLng);
        } else {
            mListAdapter = listAdapter;
        }

        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new ItemClickListener());

        mListView.getRefreshableView().setFastScrollEnabled(true);
        mListView.getRefreshableView().setDivider(
                getResources().getDrawable(R.drawable.gray_horizontal_line));
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        ILoadingLayout headerLoadingLayout = mListView.getLoadingLayoutProxy(true, false);
        headerLoadingLayout.setPullLabel(getResources().getString(R.string.pull_to_refresh_tap_label));
        headerLoadingLayout.setRefreshingLabel(getResources().getString(R.string.pull_to_refresh_refreshing_label));
        headerLoadingLayout.setReleaseLabel(getResources().getString(R.string.pull_to_refresh_tap_label));
        headerLoadingLayout.setTextTypeface(Typeface.DEFAULT);
        LinearLayout refreshTextLayout = (LinearLayout) findViewById(R.id.pull_to_refresh_text_layout);
        TextView text = (TextView) refreshTextLayout.findViewById(R.id.pull_to_refresh_text);
        text.setTextColor(getResources().getColor(R.color.am_deep_gray));
        refreshTextLayout.setVisibility(View.VISIBLE);
        FrameLayout imageLayout = (FrameLayout) findViewById(R.id.pull_to_refresh_image_layout);
        imageLayout.setVisibility(View.GONE);

        // Infinite scroll: onScroll tracks the page in view and the near-last row, and
        // onScrollStateChanged loads the next page once scrolling stops near the end.
        mListView.setOnScrollListener(new OnScrollListener() {
            private int lastItemIndex;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 当不滚动时
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    // 判断是否滚动到底部
                    if (lastItemIndex >= mListAdapter.getCount() - 3 && !mIsEnd) {
                        // Example: with 30 rows in the adapter, the check passes once
                        // lastItemIndex reaches 27 and more results exist. The page requested is
                        // always mMaxPageNumber + 1, the next page not yet loaded, whatever page
                        // is in view.
                        if (mShopRequest != null) {
                            mapiService().abort(mShopRequest, SearchShopActivity.this, true);
                            mShopRequest = null;
                        }
                        mPageNumber = mMaxPageNumber + 1;
                        requestForShops(mPageNumber);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Example: firstVisibleItem 25 with 8 visible rows gives (25 + 8) / 15 = page 2,
                // and lastItemIndex = 25 + 8 - 2 = 31.
                mPageNumber = (firstVisibleItem + visibleItemCount) / mPageSize;
                Log.d("debug_pageNo", "pageNum=" + mPageNumber);
                lastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
            }

        });
        // Pulling down clears the list and, since resetShopList zeroes mPageNumber, reloads from
        // page 0.
        mListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Do work to refresh the list here.
                resetShopList();

                requestForShops(mPageNumber);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
        mListView.setAdapter(mListAdapter);
    }

    /**
     * Drops null and empty tags, joins the rest with "|" and URL-encodes the whole string, so
     * {"a", null, "b"} becomes "a|b" and then "a%7Cb". Returns "" when no tag remains or encoding
     * fails.
     */
    private String encodeUrl(String[] tags) {
        ArrayList<String> tagWithoutEmpty = new ArrayList<String>();
        for (String tag : tags) {
            if (tag != null && !tag.equals("")) {
                tagWithoutEmpty.add(tag);
            }
        }
        if (tagWithoutEmpty.size() == 0) {
            return "";
        }

        StringBuffer tagString = new StringBuffer(tagWithoutEmpty.get(0));

        for (int i = 1; i < tagWithoutEmpty.size(); i++) {
            tagString.append("|").append(tagWithoutEmpty.get(i));
        }

        try {
            return URLEncoder.encode(tagString.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Reads the starting query from the intent extras and picks the title mode: a search bar for a
     * keyword, the category name, or a default list title.
     */
    private void initData() {
        // Intent
        Intent intent = getIntent();


        Bundle bundle = intent.getExtras();
        mCategoryId = bundle.getString("categoryId");
        mLat = bundle.getDouble("lat");
        mLng = bundle.getDouble("lng");
        mKeyword = bundle.getString("keyword");
        mCategoryName = bundle.getString("categoryName");
        mManualLocateFlag = bundle.getBoolean("manualLocate");
        mLocalBar.setValue(bundle.getString("address"));

        // Preset tags come from the "tag" extra only when that key is present; otherwise none are
        // sent.
        if (bundle.containsKey("tag")) {
            mTags = bundle.getStringArray("tag");
        } else {
            mTags = null;
        }
        if (!TextUtils.isEmpty(mKeyword)) {
            setTitle(mKeyword);
            hideTitleBar();
            findViewById(R.id.search_title_bar).setVisibility(View.VISIBLE);
            setLeftSearchButton();
            setRightSearchButton();
            setButtonSearchBar();
        } else if (!TextUtils.isEmpty(mCategoryName)) {
            showTitleBar();
            findViewById(R.id.search_title_bar).setVisibility(View.GONE);
            setTitle(mCategoryName);
        } else {
            showTitleBar();
            findViewById(R.id.search_title_bar).setVisibility(View.GONE);
            setTitle("列表");
        }
        mShopsTotal = new ArrayList<DPObject>();
    }

    /**
     * Shows the current keyword; tapping opens the keyword search for REQ_CODE_SEARCH, passing the
     * current coordinates.
     */
    private void setButtonSearchBar() {
        mBtnSearchBar = (ButtonSearchBar) findViewById(R.id.button_search_bar);
        mBtnSearchBar.setKeyworColor(getResources().getColor(R.color.white));
        mBtnSearchBar.setKeyword(mKeyword);
        mBtnSearchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://search_keyword"));
                intent.putExtra("lat", mLat);
                intent.putExtra("lng", mLng);
                intent.putExtra("keyword", mKeyword);
                intent.putExtra("fromList", true);
                startActivityForResult(intent, REQ_CODE_SEARCH);
            }
        });
    }

    /**
     * In search-title mode the right button toggles between list and map.
     */
    private void setRightSearchButton(){
        CustomImageButton rightButton = (CustomImageButton) findViewById(R.id.right_search_title_button);
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMapListView();
            }
        });
    }

    /**
     * In search-title mode the left button leaves from the list or returns to the list from the
     * map.
     */
    private void setLeftSearchButton(){
        CustomImageButton leftButton =  (CustomImageButton) findViewById(R.id.left_search_title_button);
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIsList)
                    onBackPressed();
                else
                    switchMapListView();
            }
        });
    }
    

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * The orientation reading is passed to POIListItemView for list rows. The position marker
     * shows a rotated direction icon when accuracy is above LOW, and the plain dot otherwise.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        float degree = event.values[0];
        switch (sensorType) {
        case Sensor.TYPE_ORIENTATION:
            POIListItemView.dispatchOrientationChanged(degree);
            break;
        }
        if (mPositionMarker != null) {
            if (event.accuracy > SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
                mPositionMarker.setAnchor(0.5f, 0.5f);
                mPositionMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.direction));
                mPositionMarker.setRotateAngle(normalizeDegree(degree));
            } else {
                mPositionMarker.setAnchor(0.5f, 0.5f);
                mPositionMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.blue_dot));
            }
        }
    }

    /**
     * Adding 720 keeps the result non-negative for readings down to -720: -30 becomes 330 and 370
     * becomes 10.
     */
    private float normalizeDegree(float degree) {
        return (degree + 720) % 360;
    }

    /**
     * Without coordinates it starts the location service and returns. Otherwise it creates the
     * position marker once, with its info window disabled, and only moves it on later calls.
     */
    public void updatePositionMarker() {

        if (mLat == 0.0 || mLng == 0.0) {
            locationService().start();
            return;
        }

        if (mPositionMarker == null) {
            mPositionMarker = getMap().addMarker(
                    new MarkerOptions().position(new LatLng(mLat, mLng)).anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_dot)));
            mPositionMarker.setInfoWindowEnable(false);
        } else {
            mPositionMarker.setPosition(new LatLng(mLat, mLng));
        }
    }

    /**
     * The my-location button goes to the device position when no coordinates are known, otherwise
     * to the search point. Markers exist before the first camera move, and the list/map toggle is
     * added last.
     */
    private void initMapView() {
        findViewById(R.id.my_location).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mLat == 0.0 || mLng == 0.0) {
                    gotoMyLocation();
                } else {
                    moveToLatLng(new LatLng(mLat, mLng));
                }
                statisticsEvent("list", "list_map_myposition", "", 0);
            }
        });

        initPageButton();
        initMarker();
        updatePositionMarker();

        moveToLatLng(getMyPostion(), false);
        initMapButton();
        mMapInitialized = true;
    }

    /**
     * Both page buttons are handled by this activity's onClick.
     */
    private void initPageButton() {
        mPrevPageBtn = (ImageButton) findViewById(R.id.prev_page);
        mNextPageBtn = (ImageButton) findViewById(R.id.next_page);
        mPrevPageBtn.setOnClickListener(this);
        mNextPageBtn.setOnClickListener(this);
    }

    /**
     * Installs the shop info-window adapter and routes marker and info-window clicks to this
     * activity.
     */
    @Override
    protected void setUpMap() {
        getMap().setInfoWindowAdapter(new CustomShopInfoWindowAdapter());
        getMap().setOnInfoWindowClickListener(this);
        getMap().setOnMarkerClickListener(this);
     }

    @Override
    protected int getContentViewResId() {
        return R.layout.activity_search_shop;
    }

    /**
     * Prev stops at page 0 and next stops when the last response reported the end; both show a
     * progress dialog that the request callbacks dismiss, then request the new page.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.prev_page) {
            Log.d("debug_page", "pagenum=" + mPageNumber);
            if (mPageNumber == 0) {
                Toast.makeText(this, getResources().getString(R.string.tip_first_page), Toast.LENGTH_SHORT).show();
                return;
            }
            statisticsEvent("list", "list_map_before", "", 0);
            showProgressDialog(getResources().getString(R.string.tip_loading));
            mPageNumber--;
        } else if (v.getId() == R.id.next_page) {
            Log.d("debug_page", "isend=" + mIsEnd);
            if (mIsEnd) {
                Toast.makeText(this, getResources().getString(R.string.tip_last_page), Toast.LENGTH_SHORT).show();
                return;
            }
            statisticsEvent("list", "list_map_next", "", 0);
            showProgressDialog(getResources().getString(R.string.tip_loading));
            mPageNumber++;
        }
        requestForShops(mPageNumber);
    }

    /**
     * 设置markerclick事件
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // 显示地址标签

        if (marker.equals(mPositionMarker) || marker.equals(getMyPostionmMarker())
                || marker.equals(mLastClickMarker)) {
            // The position markers and the marker that is already selected are not selected again.
            return false;
        }

        // The previous selection goes back to the normal pin before the new marker gets the
        // selected pin.
        if (mLastClickMarker != null) {
            mLastClickMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_normal));
        }

        if (!marker.equals(getMyPostionmMarker())) {
            mLastClickMarker = marker;
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_selected));
        }

        // Centres the map on the chosen marker.
        moveToLatLng(marker.getPosition());
        return false;
    }

    /**
     * 设置infoclick事件
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        // Opens the route map from the search point to the shop behind the tapped shop marker.
        if (!marker.equals(getMyPostionmMarker())) {
            DPObject shop = getShop(marker);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://routemap"));
            intent.putExtra("shop", shop);
            intent.putExtra("lat", mLat);
            intent.putExtra("lng", mLng);
            Log.d("my_pos", "map tencent " + mLat + ":" + mLng);

            startActivity(intent);
        }
    }

    @Override
    public void onInfoWindowClickLocation(int x, int y, int width, int height) {

    }

    /**
     * The marker title holds its pool index, so the shop is at title + mPageNumber * 15: marker
     * "4" on page 2 maps to index 34.
     */
    public DPObject getShop(Marker marker) {
        int currentPage = mPageNumber;
        int offset = currentPage * mPageSize;
        return mShopsTotal.get(Integer.valueOf(marker.getTitle()) + offset);
    }

    /**
     * Points the marker pool at the shops of mPageNumber and hides the markers past the last
     * loaded shop; on a page with 7 shops, markers 7 to 14 are hidden. The search point is added
     * to the span so the camera frame includes the user.
     */
    private void adaptMapMarker() {
        mPlaceEndList.clear();

        int currentPage = mPageNumber;
        int offset = currentPage * mPageSize;

        DPObject mShopObj;
        for (int i = 0; i < mPageSize; i++) {
            Marker marker = mPlaceMarkerList.get(i);
            int pos = offset + i;
            if (pos < mShopsTotal.size()) {
                mShopObj = mShopsTotal.get(pos);
                LatLng mPlaceEnd = new LatLng(mShopObj.getDouble(K_LAT), mShopObj.getDouble(K_LNG));
                mPlaceEndList.add(mPlaceEnd);
                marker.setPosition(mPlaceEnd);
                marker.hideInfoWindow();
                marker.setVisible(true);
            } else {
                marker.setVisible(false);
            }
        }
        if (mLat != 0.0 && mLng != 0.0) {
            mPlaceEndList.add(new LatLng(mLat, mLng));
        }

        updatePositionMarker();

        zoomToSpan(mPlaceEndList, false);
    }

    /**
     * Creates the mPageSize reusable markers titled "0" upward, anchored at the bottom centre so
     * the pin tip marks the spot; adaptMapMarker sets their real positions.
     */
    private void initMarker() {
        for (int i = 0; i < mPageSize; i++) {
            Marker mPlaceMarker = getMap().addMarker(
                    new MarkerOptions().position(new LatLng(121.48, 31.23)).anchor(0.5f, 1)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_normal)).title(String.valueOf(i)));
            mPlaceMarkerList.add(mPlaceMarker);
        }
    }

    /**
     * Hands the shop marker pool to the base activity.
     */
    @Override
    protected List<Marker> getShowInfoWindowsMarkerList() {
        return mPlaceMarkerList;
    }

    /**
     * A manual location updates the local bar, the coordinates and the shared CommonData values,
     * re-enables pulling (the location-failure dialog may have disabled it), then reloads shops
     * and metro data from page 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQ_CODE_MANUAL_LOCATE && resultCode == RESULT_OK) {
            statisticsEvent("index", "index_modify_address_submit", "", 0);
            mLocalBar.setVisibility(View.VISIBLE);
            mManualLocateFlag = true;
            mLocalBar.setValue(intent.getStringExtra("address"));
            mLat = intent.getDoubleExtra("lat", 0);
            mLng = intent.getDoubleExtra("lng", 0);
            CommonData.mManualLocateFlag = true;
            CommonData.mAddress = intent.getStringExtra("address");
            CommonData.mLat = mLat;
            CommonData.mLng = mLng;
            mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            resetShopList();
            requestForShops(mPageNumber);
            requestCityMetro();
        } else if (requestCode == REQ_CODE_SEARCH && resultCode == RESULT_OK) {
            // A new search replaces the keyword and coordinates, using fixed coordinates if the
            // extras are absent, then reloads from page 0.
            mKeyword = intent.getStringExtra("keyword");
            mLat = intent.getDoubleExtra("lat", 31.23);
            mLng = intent.getDoubleExtra("lng", 121.48);
            mBtnSearchBar.setKeyword(mKeyword);
            
            resetShopList();
            requestForShops(mPageNumber);
            requestCityMetro();
            
        }
    }

    @Override
    protected boolean needTitleBarShadow() {
        return false;
    }

    @Override
    protected TitleBar initCustomTitle() {
        return TitleBar.build(this, TitleBar.STYLE_MAP);
    }

    /**
     * With a manual address set, the user must confirm before manual mode is cleared and the
     * location refreshed; otherwise it refreshes straight away.
     */
    @Override
    public void onStartRelocate() {
        if (mManualLocateFlag) {
            new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.tip_location_manual))
                    .setMessage(getResources().getString(R.string.tip_location_relocate))
                    .setPositiveButton(getResources().getString(R.string.tip_confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mManualLocateFlag = false;
                            CommonData.mManualLocateFlag = false;
                            mLocalBar.setOnLocating();
                            locationService().refresh();
                        }
                    }).setNegativeButton(getResources().getString(R.string.tip_cancel), null).show();
        } else {
            locationService().refresh();
        }
    }

    /**
     * Opens the custom location list; its result comes back to onActivityResult as
     * REQ_CODE_MANUAL_LOCATE.
     */
    @Override
    public void onManualRelocate() {

        statisticsEvent("index", "index_modify_address", "", 0);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://customlocationlist"));
        startActivityForResult(intent, REQ_CODE_MANUAL_LOCATE);
    }

    /**
     * Ignored entirely while a manual address is set. A fix updates the coordinates with the
     * offset latitude and longitude and moves the position marker; a negative status offers manual
     * location instead.
     */
    @Override
    public void onLocationChanged(LocationService sender) {
        super.onLocationChanged(sender);

        if (!mManualLocateFlag) {
            if (sender.hasLocation()) {
                try {
                    Location location = sender.location().decodeToObject(Location.DECODER);
                    mLat = location.offsetLatitude();
                    mLng = location.offsetLongitude();
                    
                    updatePositionMarker();
                    
                    mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                } catch (ArchiveException e) {
                    Log.e(TAG, "location decode Error!");
                }
            } else {
                if (sender.status() < 0) {
                    new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.tip_location_fail))
                            .setMessage(getResources().getString(R.string.tip_choose_my_location))
                            .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    onManualRelocate();
                                }
                            }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining manual location empties the list, shows it without
                                    // results and disables pulling.
                                    resetShopList();
                                    mListAdapter.setData(mShopsTotal, false, true);
                                    mListView.onRefreshComplete();
                                    mListView.setMode(PullToRefreshBase.Mode.DISABLED);
                                }
                            }).show();
                }
            }

            mLocalBar.setvalue(sender);
            // Sends the request that requestForShops deferred for lack of coordinates, once both
            // coordinates are non-zero.
            if (requestAfterLocate) {
                if (mLat != 0.0 && mLng != 0.0) {
                    mListView.setRefreshing();
                    requestForShops(0);
                    requestAfterLocate = false;
                }
            }
        }
    }

    /**
     * Zeroing both page counters lets the next page-0 response pass the append check in
     * onRequestFinish.
     */
    private void resetShopList() {
        mMaxPageNumber = 0;
        mPageNumber = 0;
        if (mShopsTotal == null) {
            mShopsTotal = new ArrayList<DPObject>();
        } else {
            mShopsTotal.clear();
        }
    }

    /**
     * Rows tagged "list_item" or "metro_item" open the route map for the shop at index rowid of
     * mShopsTotal; any other row opens the add-shop page at the current coordinates.
     */
    private class ItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
            if (((String) view.getTag()).equalsIgnoreCase("list_item")
                    || ((String) view.getTag()).equalsIgnoreCase("metro_item")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://routemap"));
                intent.putExtra("shop", mShopsTotal.get((int) rowid));
                intent.putExtra("lat", mLat);
                intent.putExtra("lng", mLng);
                Log.d("my_pos", " search shop " + mLat + ":" + mLng);
                startActivity(intent);
            } else {
                statisticsEvent("setting", "setting_addpoi", "", 0);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://addshop"));
                intent.putExtra("lat", mLat);
                intent.putExtra("lng", mLng);
                startActivity(intent);
            }
        }
    }

    /**
     * Flips the item's arrow up while its filter dialog is open; cancelling restores the text
     * colour and the down arrow.
     */
    private class FilterBarItemClickListener implements FilterBar.OnItemClickListener {

        @Override
        public void onClickItem(Object tag, final View view) {
            // filter btn changes
            ImageView iv = (ImageView) view.findViewById(R.id.btn_filter_img);
            iv.setImageResource(R.drawable.ic_arrow_up_black);
            Filter filter = (Filter) tag;

            SearchShopListFilterDialog dlg = new SearchShopListFilterDialog(SearchShopActivity.this, filter);
            dlg.setItems();
            dlg.setSelectedItem(filter.getSelectedItem());
            dlg.setOnFilterListener(new FilterListener(filter));
            // show dialog
            dlg.show(view);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // filter params & filter btn changes
                    TextView tv = (TextView) view.findViewById(android.R.id.text1);
                    tv.setTextColor(-10197916);
                    ImageView iv = (ImageView) view.findViewById(R.id.btn_filter_img);
                    iv.setImageResource(R.drawable.ic_arrow_down_black);
                }
            });

        }
    }

    /**
     * Applies a chosen filter value. It updates the filter and the bar child whose tag is that
     * filter, and records the choice name at that child's index in mTags, or null when the choice
     * count is 0. It then clears the list and sets it refreshing.
     */
    private class FilterListener implements OnFilterListener {

        private Filter filter;

        public FilterListener(Filter filter) {
            this.filter = filter;
        }

        @Override
        public void onFilter(FilterDialog dlg, Object selectedItem) {

            dlg.dismiss();
            filter.setSelectedItem(((FilterChoice) selectedItem).getChoiceName());

            int filterCount = mFilterBar.getChildCount();
            Log.d("debug_filter", "filter_count=" + filterCount);
            // mTags is sized to the current number of bar children the first time a filter is
            // chosen without preset tags.
            if (mTags == null) {
                mTags = new String[filterCount];
            }

            for (int i = 0; i < filterCount; i++) {
                View view = mFilterBar.getChildAt(i);

                if (view.getTag() == filter) {
                    TextView tv = (TextView) view.findViewById(android.R.id.text1);
                    tv.setText(((FilterChoice) selectedItem).getChoiceName());
                    tv.setTextColor(-10197916);
                    ImageView iv = (ImageView) view.findViewById(R.id.btn_filter_img);
                    iv.setImageResource(R.drawable.ic_arrow_down_black);

                    if (((FilterChoice) selectedItem).getChoiceCount() > 0) {
                        mTags[i] = ((FilterChoice) selectedItem).getChoiceName();
                    } else {
                        mTags[i] = null;
                    }
                }
            }

            // do filter
            resetShopList();
            mListAdapter.setData(mShopsTotal, false, false);
            mListView.setRefreshing();

        }
    };

    /**
     * Reuses one inflated view for every shop marker's info window; the device-position marker is
     * drawn by the base adapter's render.
     */
    class CustomShopInfoWindowAdapter extends CustomInfoWindowAdapter {

        private View mShopWindow = getLayoutInflater().inflate(R.layout.tip_map_shop_custom_info_window, null);
        private TextView mAddress;
        private TextView mShopName;

        protected CustomShopInfoWindowAdapter() {
            super();
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Returning null here leaves the whole window to getInfoWindow.
            return null;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            if (marker.equals(getMyPostionmMarker())) {
                return render(marker);
            }
            renderShopView(marker, mShopWindow);
            return mShopWindow;
        }

        private void renderShopView(Marker marker, View view) {
            mShopName = (TextView) view.findViewById(R.id.tip_shop_name);

            mAddress = (TextView) view.findViewById(R.id.address);

            DPObject shop = getShop(marker);

            mShopName.setText(Utils.getShopFullName(shop));
            mAddress.setText(shop.getString("Address"));

        }
    }
    /**
     * In map mode, back returns to the list instead of finishing.
     */
    @Override
    public void onBackPressed(){
        if(mIsList)
            finish();
        else
            switchMapListView();
    }

}

/*
 * Shows paged shop search results either as a list or as map pins and lets an options-menu item
 * flip between the two views. onCreate reads the origin record and category from the launching
 * intent. The inner adapter builds each page request from the category, the next page number and,
 * if present, the origin's offset coordinates. Each page it appends is also pinned on the map, but
 * only while mIsInMapMode is true. A location fix while isNeedReLoad is set replaces the origin
 * and reloads, and isReLoadPage gives that reload one retry after an error.
 */
package com.dianping.am.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.dianping.am.R;
import com.dianping.app.TencentMapBasicFragment;
import com.dianping.archive.DPObject;
import com.dianping.am.base.BasicLoadAdapter;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.locationservice.LocationService;
import com.dianping.widget.FlipAnimator;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class MapListFragment extends TencentMapBasicFragment
                             implements View.OnClickListener {

    ///////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////

    private static final String K_CITY = "city";
    /**
     * Keys read from each shop record to place its map marker.
     */
    private static final String K_LAT = "Latitude";
    private static final String K_LNG = "Longitude";
    /**
     * Statistics category used when a new page is requested.
     */
    private static final String K_SHOP_LIST = "shoplist";

    ///////////////////////////////////////////////////////////////////////////
    // Protected/Private members
    ///////////////////////////////////////////////////////////////////////////

    protected boolean mIsInMapMode;
    /**
     * Root view rotated by the flip animation; mMapMode and mListMode are its two faces.
     */
    protected View mContainer;
    protected View mMapMode;
    protected View mListMode;
    protected View mPreGroup;
    protected View mNextGroup;
    protected View mMyPosition;

    /**
     * One adapter feeds the list view, and its appended pages also feed the map markers.
     */
    protected POIListAdapter mAdapter;
    /**
     * Origin whose OffsetLat/OffsetLng go into each request; replaced by the device location on a
     * reload.
     */
    DPObject mFrom;
    /**
     * Falls back to 10 when the intent has no "categoryid".
     */
    private int mCategoryId;

    /**
     * Only read by setPreNextButton, where page 0 disables the previous button.
     */
    private int mCurrentPage;
    private ListView mListView;
    private FrameLayout mEmptyView;

    /**
     * When true, the next location fix triggers a reload and clears it.
     */
    private boolean isNeedReLoad;
    /**
     * Marks a location-triggered reload so that its first error retries once.
     */
    private boolean isReLoadPage;

    /**
     * Parallel lists: each pinned shop adds one coordinate here and one marker below.
     */
    private List<LatLng> mPlaceEndList = new ArrayList<>();
    private List<Marker> mPlaceMarkerList = new ArrayList<>();

    ///////////////////////////////////////////////////////////////////////////
    // Override / Event Handler
    ///////////////////////////////////////////////////////////////////////////

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getActivity().getIntent();
        mFrom = (DPObject) intent.getParcelableExtra("from");
        mCategoryId = intent.getIntExtra("categoryid", 10);
        // The host string is the prefix of every search URL the adapter builds.
        mAdapter = new POIListAdapter(getResources().getString(R.string.host));
    }

    protected int getContentViewResId() {
        return R.layout.fragment_list_map;
    }

    protected void setUpMap() {
        // Starts two zoom levels below the map's maximum.
        zoomTo(getMap().getMaxZoomLevel() - 2);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    protected void addItemsToMap(DPObject[] pois) {
        // Refreshes the user's own marker before the shop pins are added.
        updateMyLocationMarker();
        for (DPObject mShopObj : pois) {
            // 为每个商户在地图上添加标记
            LatLng mPlaceEnd = new LatLng(mShopObj.getDouble(K_LAT), mShopObj
                    .getDouble(K_LNG));
            mPlaceEndList.add(mPlaceEnd);
            // Anchor (0.5, 1) puts the pin's bottom centre on the shop, and the snippet carries
            // its address.
            Marker mPlaceMarker = getMap().addMarker(
                    new MarkerOptions().position(mPlaceEnd)
                            .anchor(0.5f, 1)
                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.pin_red))
                            .snippet(mShopObj.getString("Address")));
            mPlaceMarkerList.add(mPlaceMarker);
        }
        // Recentres on the user's position, not on the shops just added.
        moveToLatLng(getMyPostion());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The views found here are stored in fields used by the menu and button logic, so those
        // depend on this having run.
        View view = inflater.inflate(R.layout.fragment_list_map, container,
                false);
        mContainer = view.findViewById(R.id.container);
        mMapMode = view.findViewById(R.id.map_mode);
        mListMode = view.findViewById(R.id.list_mode);
        mListView = (ListView) view.findViewById(R.id.list);
        mPreGroup = view.findViewById(R.id.poi_list_pre_group);
        mNextGroup = view.findViewById(R.id.poi_list_next_group);
        mMyPosition = view.findViewById(R.id.poi_list_my_location);
        mPreGroup.setOnClickListener(this);
        mNextGroup.setOnClickListener(this);
        mMyPosition.setOnClickListener(this);
        mEmptyView = (FrameLayout) view.findViewById(R.id.empty_list);
        // The empty view shows whenever the adapter has no rows.
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(mAdapter);
        return view;
    }

    ///////////////////////////////////////////////////////////////////////////
    // UI Events
    ///////////////////////////////////////////////////////////////////////////

    public void onClick(View v) {
        if (v.getId() == R.id.poi_list_pre_group) {
            // pre
        } else if (v.getId() == R.id.poi_list_next_group) {
            // next
        } else if (v.getId() == R.id.poi_list_my_location) {
            // my position
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // method of class:Fragment ( Option Menu )
    ///////////////////////////////////////////////////////////////////////////

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // The toggle has no item id and starts with the map title; onOptionsItemSelected
        // recognises it only by title.
        menu.add(
                getResources()
                        .getString(R.string.tip_model_map)
                ).setIcon(R.drawable.ic_action_map)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Either title identifies the toggle item; other items go straight to super.
        if (getResources().getString(R.string.tip_model_list).equals(
                item.getTitle())
                || getResources().getString(R.string.tip_model_map).equals(
                        item.getTitle())) {
            // Flips around the centre of the map view.
            FlipAnimator animator = new FlipAnimator(mListMode, mMapMode,
                    mMapMode.getWidth() / 2, mMapMode.getHeight() / 2);
            // With the list hidden the map is showing, so the animation is reversed to flip back.
            if (mListMode.getVisibility() == View.GONE) {
                animator.reverse();
            }
            mContainer.startAnimation(animator);
            // A "list" title means the map was showing: the title switches to "map" and
            // mIsInMapMode turns false; otherwise the reverse happens.
            if (getResources().getString(R.string.tip_model_list).equals(
                    item.getTitle())) {
                item.setTitle(getResources()
                        .getString(R.string.tip_model_map));
                item.setIcon(R.drawable.ic_action_map);
                mIsInMapMode = false;
            } else {
                item.setTitle(getResources().getString(
                        R.string.tip_model_list));
                item.setIcon(R.drawable.ic_action_list);
                mIsInMapMode = true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Business logic
    ///////////////////////////////////////////////////////////////////////////

    protected void setPreNextButton() {
        // Page 0 is tested first, so even an empty first page leaves Next enabled; e.g. page 0
        // with no data gives Pre off and Next on.
        if (mCurrentPage == 0) {
            mPreGroup.setEnabled(false);
            mNextGroup.setEnabled(true);
        } else if (mAdapter.isEmpty()) {
            mPreGroup.setEnabled(false);
            mNextGroup.setEnabled(false);
        } else if (mAdapter.isEnd()) {
            mPreGroup.setEnabled(true);
            mNextGroup.setEnabled(false);
        } else {
            mPreGroup.setEnabled(true);
            mNextGroup.setEnabled(true);
        }
    }

    @Override
    public void onLocationChanged(LocationService sender) {
        super.onLocationChanged(sender);
        // Both a fix and the flag are needed, and the flag is cleared afterwards, so one fix
        // causes one reload.
        if (sender.hasLocation() && isNeedReLoad) {
            dismissDialog();
            // The request reads this new origin's offset coordinates.
            mFrom = sender.location();
            mAdapter.loadNewPage();
            isNeedReLoad = false;
            // Arms a single retry in setErrorMsg.
            isReLoadPage = true;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Inner Class
    ///////////////////////////////////////////////////////////////////////////

    class POIListAdapter extends BasicLoadAdapter {
        /**
         * Sentinel returned for the extra trailing row once the last page has loaded.
         */
        public final Object ADD_POI = new Object();
        String host;

        public POIListAdapter(String host) {
            super();
            this.host = host;
        }

        public int getCount() {
            // Once the end is reached, a non-empty list gets one extra row; e.g. 15 items gives 16
            // and 0 items gives 0.
            return mIsEnd ? (super.getCount() > 0 ? super.getCount() + 1 : 0) : super
                    .getCount();
        }

        public Object getItem(int position) {
            // Only the row that getCount adds maps to ADD_POI, and only when data exists and the
            // end is reached.
            return (mData.size() > 0 && position == getCount() - 1 && mIsEnd) ? ADD_POI
                    : super.getItem(position);
        }

        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        protected View itemViewWithData(int position, View convertView,
                                        ViewGroup parent) {
            getItem(position);
            return super.getView(position, convertView, parent);
        }

        @Override
        protected boolean isPaging(){
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            return super.getView(position, convertView, parent);
        }

        @Override
        public MApiRequest createRequest() {
            // E.g. category 10 and a next page of 1 give
            // "searchshopv2.yp?keyword=&categoryId=10&pageNumber=1&pageSize=15&maptype=1" after
            // the host.
            StringBuilder getSearchShopUrl = new StringBuilder(this.host
                                                                       + "searchshopv2.yp").append("?keyword=")
                    .append("")
                    .append("&categoryId=")
                    .append(mCategoryId)
                    .append("&pageNumber=")
                    .append(getNextPage() + "")
                    .append("&pageSize=")
                    .append("15")
                    .append("&maptype=")
                    .append("1");

            // Coordinates are added only when an origin exists.
            if (mFrom != null) {
                getSearchShopUrl.append("&lat=")
                        .append(mFrom.getDouble("OffsetLat") + "")
                        .append("&lng=")
                        .append(mFrom.getDouble("OffsetLng") + "");
            }
            return BasicMApiRequest.mapiGet(getSearchShopUrl.toString(),
                                            CacheType.NORMAL);
        }

        @Override
        public void setErrorMsg(String msg) {
            super.setErrorMsg(msg);
            // Retries once after the first error of a location reload; the flag is cleared so that
            // a second error does not reload again.
            if (isReLoadPage) {
                loadNewPage();
                isReLoadPage = false;
            }
        }

        @Override
        protected void appendDataToList(DPObject[] data) {
            super.appendDataToList(data);
            // Pages that arrive in list mode get no pins, even if the user switches to the map
            // later.
            if (mIsInMapMode) {
                addItemsToMap(data);
            }
        }

        @Override
        protected void appendData(DPObject list) {
            super.appendData(list);
            if (mIsInMapMode) {
            }
        }

        /**
         * The last page for which an event was logged, so repeated loads of the same page log only
         * once.
         */
        int statisticsPage;

        @Override
        protected boolean loadNewPage() {
            // E.g. if mNextPage is 2 and the last logged page is 1, one event is logged and
            // statisticsPage becomes 2.
            if (statisticsPage != mNextPage) {
                statisticsEvent(K_SHOP_LIST, "shoplist_next", mIsInMapMode ? "map" : "list", 0);
                statisticsPage = mNextPage;
            }

            return super.loadNewPage();
        }
    }
}

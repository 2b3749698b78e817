/*
 * Shows one page of shop search results as pins on a Tencent map, with previous and next page
 * buttons. The search parameters come from the launching intent or from saved state. initData then
 * sends the page request through requestForShops, and onRequestFinish stores the shop array,
 * updates the page buttons and places the markers in initPlace. Each marker's title holds its
 * index into mShopList, which getShop, the info window adapter and onInfoWindowClick use to find
 * the shop, so the markers and mShopList must stay in step. A null or empty shop list, or a failed
 * request, shows a toast and finishes the activity.
 */
package com.dianping.am.map;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.am.R;
import com.dianping.app.TencentMapBasicActivity;
import com.dianping.app.TitleBar;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.util.Log;
import com.dianping.util.Utils;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MapTencentActivity extends TencentMapBasicActivity implements
        TencentMap.OnInfoWindowClickListener, TencentMap.OnMarkerClickListener, MApiRequestHandler,
        View.OnClickListener {

    private static final String TAG = MapTencentActivity.class.getSimpleName();

    private String mKeyword;
    private String mCategoryId;
    private double mLat;
    private double mLng;
    private String[] mTags;
    /**
     * Zero-based page index sent as pageNumber; the previous button never takes it below 0.
     */
    private int mPageNumber;
    private ImageButton mPrevPageBtn;
    private ImageButton mNextPageBtn;

    /**
     * Positions of the current page's shops plus the user's position, rebuilt by initPlace and
     * passed to zoomToSpan.
     */
    private List<LatLng> mPlaceEndList = new ArrayList<LatLng>();

    private static final String K_LAT = "Lat";
    private static final String K_LNG = "Lng";

    /**
     * Shops per request; it is also the bound of the marker reuse loop in initPlace.
     */
    private final int mPageSize = 15;

    /**
     * Key passed to getBoolean on the search result; the flag it reads disables the next page
     * button.
     */
    private static final int IS_END = 3851;
    private boolean mIsEnd = false;

    private DPObject mSearchShopResult;
    private DPObject[] mShopList;
    /**
     * Kept so onRequestFinish handles only this request and onDestroy can abort it.
     */
    private MApiRequest mGetSearchShopRequest;
    private static final int SHOP_LIST = 9615;

    /**
     * Marker i is titled i and stands for mShopList[i].
     */
    private List<Marker> mPlaceMarkerList = new ArrayList<Marker>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initData starts the shop request before initView looks up the page buttons that
        // adjustPageBtn later uses when the response comes back.
        initData(savedInstanceState);
        initView();

        updateMyLocationMarker();
        // Centres on the user until results arrive; initPlace then zooms out to fit the shops.
        moveToLatLng(getMyPostion(), false);

        statisticsEvent("list", "list_map", "", 0);
    }

    @Override
    protected void onDestroy() {
        if (mGetSearchShopRequest != null) {
            // Aborting here means no response for this request reaches the activity after it is
            // destroyed.
            mapiService().abort(mGetSearchShopRequest, this, true);
            mGetSearchShopRequest = null;
        }
        super.onDestroy();
    }

    private void initData(Bundle savedInstanceState) {

        // A fresh launch reads the intent, whose page key is "pageNumber"; a recreation reads the
        // lowercase "pagenumber" written by onSaveInstanceState.
        if (savedInstanceState == null) {

            Intent intent = this.getIntent();
            mKeyword = intent.getStringExtra("keyword");
            mCategoryId = intent.getStringExtra("categoryid");
            // Coordinates default to 0 when the extra is absent and are sent as the search origin.
            mLat = intent.getDoubleExtra("lat", 0);
            mLng = intent.getDoubleExtra("lng", 0);
            mTags = intent.getStringArrayExtra("tags");
            mPageNumber = intent.getIntExtra("pageNumber", 0);
        } else {
            mKeyword = savedInstanceState.getString("keyword");
            mCategoryId = savedInstanceState.getString("categoryid");
            mLat = savedInstanceState.getDouble("lat", 0);
            mLng = savedInstanceState.getDouble("lng", 0);
            mTags = savedInstanceState.getStringArray("tags");
            mPageNumber = savedInstanceState.getInt("pagenumber", 0);
        }

        // A request is sent on every create, including recreation after a configuration change.
        requestForShops();
    }

    @Override
    protected int getContentViewResId() {
        return R.layout.map_tencent;
    }

    @Override
    protected void setUpMap() {
        getMap().setInfoWindowAdapter(new CustomShopInfoWindowAdapter());
        getMap().setOnInfoWindowClickListener(this);
        getMap().setOnMarkerClickListener(this);
    }

    @Override
    protected List<Marker> getShowInfoWindowsMarkerList() {
        // Hands back the live list itself, so markers added later by initPlace are included.
        return mPlaceMarkerList;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * The my-position marker uses the base render, while every shop marker shares one inflated
     * view that is refilled on each call.
     */
    class CustomShopInfoWindowAdapter extends CustomInfoWindowAdapter {

        private TextView mShopName;
        private TextView mAddress;
        private View mShopWindow;

        protected CustomShopInfoWindowAdapter() {
            mShopWindow = getLayoutInflater().inflate(
                    R.layout.tip_map_shop_custom_info_window, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            View view = null;
            if (marker.equals(getMyPostionmMarker())) { // marker is myposition
                view = render(marker);
            } else {
                // The shared view shows the shop of whichever marker asked last.
                renderShopView(marker, mShopWindow);
                view = mShopWindow;
            }
            return view;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        private void renderShopView(Marker marker, View view) {
            mShopName = (TextView) view.findViewById(R.id.tip_shop_name);
            mAddress = (TextView) view.findViewById(R.id.address);

            DPObject shop = getShop(marker);

            mShopName.setText(Utils.getShopFullName(shop));
            mAddress.setText(shop.getString("Address"));
        }

    }

    /** A shop's pin, titled with its index in mShopList. */
    private Marker addPlaceMarker(LatLng position, int index) {
        // Anchor (0.5, 1) sets the icon's bottom centre on the position, so the pin's tip marks
        // the shop.
        return getMap().addMarker(new MarkerOptions().position(position).anchor(0.5f, 1f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.category_pin))
                .title(String.valueOf(index)));
    }

    private void initPlace() {
        // Cleared so that only this page's points and the user's position decide the zoom.
        mPlaceEndList.clear();
        // Markers are created only on the first fill, or when page 0 holds fewer than mPageSize
        // shops. Otherwise the existing markers are reused: the first mShopList.length are moved
        // and shown and the rest are hidden. The reuse branch adds any marker that a shop needs
        // but the list does not yet hold.
        if (mPlaceMarkerList.size() == 0 || (mShopList.length < mPageSize && mPageNumber == 0)) {
            for (int i = 0; i < mShopList.length; i++) {
                DPObject mShopObj = mShopList[i];
                LatLng mPlaceEnd = new LatLng(mShopObj.getDouble(K_LAT), mShopObj.getDouble(K_LNG));
                mPlaceEndList.add(mPlaceEnd);
                // Titling with i lets getShop map the marker back to mShopList[i].
                mPlaceMarkerList.add(addPlaceMarker(mPlaceEnd, i));
            }
        } else {
            // Example: 15 markers held and a page of 9 shops means markers 0 to 8 are moved and
            // shown and 9 to 14 are hidden.
            for (int i = 0; i < mPageSize; i++) {
                if (i == mPlaceMarkerList.size() && i < mShopList.length) {
                    mPlaceMarkerList.add(addPlaceMarker(new LatLng(mShopList[i].getDouble(K_LAT),
                            mShopList[i].getDouble(K_LNG)), i));
                }
                // Stops once i has passed both the held markers and the shops, since no marker
                // exists to show or hide.
                if (i >= mPlaceMarkerList.size()) {
                    break;
                }
                Marker marker = mPlaceMarkerList.get(i);
                if (i < mShopList.length) {
                    DPObject mShopObj = mShopList[i];
                    LatLng mPlaceEnd = new LatLng(mShopObj.getDouble(K_LAT),
                            mShopObj.getDouble(K_LNG));
                    mPlaceEndList.add(mPlaceEnd);
                    marker.setPosition(mPlaceEnd);
                    // Closes a window opened for the marker's previous shop, whose contents would
                    // now be stale.
                    marker.hideInfoWindow();
                    marker.setVisible(true);
                } else {
                    marker.setVisible(false);
                }
            }

        }

        // The user's position is included so the zoom keeps both the user and the shops on screen.
        mPlaceEndList.add(getMyPostion());
        updateMyLocationMarker();

        zoomToSpan(mPlaceEndList, false);
    }

    private void initView() {

        initTitle();

        ImageButton gotoMyLocation = ((ImageButton) findViewById(R.id.my_location));
        gotoMyLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                statisticsEvent("list", "list_map_my_location", "", 0);
                gotoMyLocation();
            }
        });

        initPageButton();
    }

    private void initPageButton() {
        mPrevPageBtn = (ImageButton) findViewById(R.id.prev_page);
        mNextPageBtn = (ImageButton) findViewById(R.id.next_page);

        mPrevPageBtn.setOnClickListener(this);
        mNextPageBtn.setOnClickListener(this);
    }

    @Override
    protected boolean needTitleBarShadow() {
        return false;
    }

    @Override
    protected TitleBar initCustomTitle() {
        return TitleBar.build(this, TitleBar.STYLE_MAP);
    }

    private void initTitle() {
        // The left title bar view acts as back.
        setTitle("地图");
        getTitleBar().setLeftView(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match those read back in initData and onRestoreInstanceState.
        outState.putString("keyword", mKeyword);
        outState.putString("categoryid", mCategoryId);
        outState.putDouble("lat", mLat);
        outState.putDouble("lng", mLng);
        outState.putStringArray("tags", mTags);
        outState.putInt("pagenumber", mPageNumber);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mKeyword = savedInstanceState.getString("keyword");
        mCategoryId = savedInstanceState.getString("categoryid");
        mLat = savedInstanceState.getDouble("lat", 0);
        mLng = savedInstanceState.getDouble("lng", 0);
        mTags = savedInstanceState.getStringArray("tags");
        mPageNumber = savedInstanceState.getInt("pagenumber");
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Clicking the info window of the user's own position marker does nothing.
        if (marker.equals(getMyPostionmMarker())) { // myposition

        } else {
            DPObject shop = getShop(marker);
            // Opens the route map through its URI, passing the shop and the search origin (mLat,
            // mLng), not the live device position.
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

    public DPObject getShop(Marker marker) {
        // Parses the marker title back to an index, so it is valid only while mShopList is the
        // array the markers were titled from.
        return mShopList[Integer.valueOf(marker.getTitle())];
    }

    private void requestForShops() {
        StringBuilder getSearchShopUrl = new StringBuilder();
        // Example: page 0 with origin 31.2, 121.4 gives
        // "searchshopv2.yp?pageNumber=0&pageSize=15&lat=31.2&lng=121.4&maptype=1" after the host.
        getSearchShopUrl.append(getString(R.string.host)).append("searchshopv2.yp")
                .append("?pageNumber=").append("" + mPageNumber).append("&pageSize=")
                .append("" + mPageSize).append("&lat=").append("" + mLat).append("&lng=")
                .append("" + mLng).append("&maptype=").append("1");

        if (mKeyword != null) {
            String keyword = mKeyword;
            try {
                // If encoding throws, the raw keyword is appended; UTF-8 is a charset every Java
                // platform must support.
                keyword = URLEncoder.encode(mKeyword, "UTF-8");
            } catch (UnsupportedEncodingException e) {

            }
            getSearchShopUrl.append("&keyword=").append(keyword);

        }

        if (mCategoryId != null) {
            // The category id is appended as given, without URL encoding.
            getSearchShopUrl.append("&categoryId=").append(mCategoryId);
        }

        if (mTags != null && mTags.length > 0) {
            String urlTags = encodeUrl(mTags);
            // encodeUrl returns "" when every tag is null or empty, and then the tags parameter is
            // left out.
            if (!urlTags.equals("")) {
                getSearchShopUrl.append("&tags=").append(urlTags);
            }
        }

        mGetSearchShopRequest = BasicMApiRequest.mapiGet(getSearchShopUrl.toString(),
                CacheType.NORMAL);

        mapiService().exec(mGetSearchShopRequest, this);
    }

    @Override
    public void onRequestStart(MApiRequest req) {
        // Each request shows this dialog, and onRequestFinish dismisses it.
        showProgressDialog("加载中...");
    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int total) {
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        dismissDialog();
        // Responses to any other request are ignored apart from dismissing the dialog.
        if (req == mGetSearchShopRequest) {
            if (resp.result() instanceof DPObject) {
                mSearchShopResult = (DPObject) resp.result();
                mShopList = mSearchShopResult.getArray(SHOP_LIST);
                mIsEnd = mSearchShopResult.getBoolean(IS_END);
            }

            // An empty page ends the screen even after paging, so stepping past the last page
            // closes the map.
            if (mShopList != null && mShopList.length != 0) {
                adjustPageBtn();
                initPlace();
            } else {
                Toast.makeText(this, "什么也找不到~", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        // A failed request logs its status and closes the screen rather than keeping the previous
        // page.
        Log.w(TAG, "request failed! status=" + resp.statusCode() + " req=" + req.toString());
        Toast.makeText(this, "什么也找不到~", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        moveToLatLng(marker.getPosition());
        // Returning false reports the click as not consumed after the map recentres on the pin.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.prev_page) {
            // At page 0 the number stays 0, but page 0 is still requested again below.
            if (mPageNumber > 0) {
                mPageNumber--;
                statisticsEvent("list", "list_map_before", "", 0);
            }
        } else if (v.getId() == R.id.next_page) {
            mPageNumber++;
            statisticsEvent("list", "list_map_next", "", 0);
        }

        // Every page button click sends a new request; the markers change only when it finishes.
        requestForShops();
    }

    /**
     * Previous is enabled only past page 0, and next only while the end flag is false; for
     * example, page 0 with the flag false gives previous off and next on.
     */
    private void adjustPageBtn() {
        if (mPageNumber == 0) {
            mPrevPageBtn.setEnabled(false);
            if (mIsEnd) {
                mNextPageBtn.setEnabled(false);
            } else {
                mNextPageBtn.setEnabled(true);
            }
        } else {
            if (mIsEnd) {
                mPrevPageBtn.setEnabled(true);
                mNextPageBtn.setEnabled(false);
            } else {
                mPrevPageBtn.setEnabled(true);
                mNextPageBtn.setEnabled(true);
            }
        }
    }

    /**
     * Drops null and empty tags, joins the rest with "|" and URL-encodes the result, so {"a", "",
     * "b"} becomes "a|b" and then "a%7Cb".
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
        } else {
            StringBuffer tagString = new StringBuffer(tagWithoutEmpty.get(0));
            for (int i = 1; i < tagWithoutEmpty.size(); ++i) {
                tagString.append("|").append(tagWithoutEmpty.get(i));
            }

            String encodeTagString = "";
            try {
                encodeTagString = URLEncoder.encode(tagString.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {

            }

            return encodeTagString;
        }
    }
}

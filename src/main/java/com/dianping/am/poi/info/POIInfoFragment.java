/*
 * Shows one shop's details: name, address, phone, opening hours, extra key/value rows, a map pin
 * and a walking route, plus menu actions for directions, error reports and sharing. The shop
 * arrives either ready-made in the inherited mTo field or as a "shopid" query parameter in the
 * activity's URI. In the second case it is fetched with readData, and onRequestFinish fills the
 * views once the reply is a DPObject. The inherited mFrom holds the user's position and is used
 * for routes and reports. Error reports are posted to a feedback endpoint through
 * mErrorReportRequest, and their replies also return through onRequestFinish.
 */
package com.dianping.am.poi.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.dianping.am.R;
import com.dianping.am.poi.line.PinStyleItemizedOverlay;
import com.dianping.am.poi.line.RouteMapFragment;
import com.dianping.am.poi.list.HistoryPOIListDBHelper;
import com.dianping.am.util.Utils;
import com.dianping.am.widget.NetworkImageView;
import com.dianping.app.Environment;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.map.IGeoPoint;
import com.dianping.map.IOverlayItem;
import com.dianping.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class POIInfoFragment extends RouteMapFragment implements MApiRequestHandler, View.OnClickListener,
        LocationListener {
    /**
     * Request code for the position-editing screen started from reportError case 2;
     * onActivityResult acts only on this code with RESULT_OK.
     */
    private static final int REQUEST_CODE_SEL_POS = 1;
    private static final String LOG_TAG = POIInfoFragment.class.getSimpleName();

    /**
     * Pending shop-detail request, compared by identity in onRequestFinish; readData aborts it
     * before replacing it, so only one is ever in flight.
     */
    private MApiRequest mRequest;
    /**
     * Single slot shared by all three feedback reports: each report aborts the previous one before
     * assigning a new request.
     */
    private MApiRequest mErrorReportRequest;

    private TextView mName;
    private TextView mAddress;
    private ViewGroup mTitleLay;
    private POIInfoItem mTelphone;
    private POIInfoItem mOpenTime;
    private POIInfoItem mGotoWap;
    private ViewGroup mExtralLay;
    /**
     * Either a dial intent or the report-screen intent when the shop has no phone; onClick tells
     * the two apart by the "tel" prefix of its data string.
     */
    private Intent mTelphoneIntent;
    private Intent mOpentimeIntent;
    private ShareActionProvider mShareActionProvider;

    /**
     * Right edge of the visible window frame in pixels, used as the full width when sizing the
     * shop name beside its icons.
     */
    private int mWindowWidth;
    /**
     * Shop id from the launch URI; zero means none was given or it failed to parse, so the shop
     * must come through mTo.
     */
    private int mId = 0;
    /**
     * False only when an id-launched screen had no location yet; onLocationChanged then takes the
     * first fix as the route start and sets it back to true.
     */
    private boolean isGetFrom = true;
    /**
     * Forwarded to the report screen only when both this and mCName are non-null.
     */
    private String mCID;
    private String mCName;

    @Override
    public int layoutResId() {
        return R.layout.fragment_poi_info;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the launch URI once; with no URI data, mId stays 0 and the cid/cname fields stay
        // null.
        Uri uri = getActivity().getIntent().getData();
        if(uri != null) {
            mCID = uri.getQueryParameter("cid");
            mCName = uri.getQueryParameter("cname");
            try {
                // A missing parameter gives null, which makes parseInt throw; that case, like any
                // non-numeric value, falls back to 0.
                mId = Integer.parseInt(uri.getQueryParameter("shopid"));
            } catch(Exception e) {
                mId = 0;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, savedInstanceState);

        // Sizes the map before the views are returned, and also records mWindowWidth, which
        // setDataToView needs later for the name width.
        resetMapViewHeight(view);
        mTitleLay = (LinearLayout)view.findViewById(R.id.poi_info_title_lay);
        mName = (TextView)view.findViewById(R.id.poi_info_name);
        mAddress = (TextView)view.findViewById(R.id.poi_info_address);

        //dian hua
        mTelphone = (POIInfoItem)view.findViewById(R.id.poi_info_item_telphone);
        mOpenTime = (POIInfoItem)view.findViewById(R.id.poi_info_item_opentime);
        mGotoWap = (POIInfoItem)view.findViewById(R.id.poi_info_item_gotowap);
        mExtralLay = (ViewGroup)view.findViewById(R.id.poi_info_extral_lay);

        mTelphone.setOnClickListener(this);
        mOpenTime.setOnClickListener(this);
        mGotoWap.setOnClickListener(this);

        view.findViewById(R.id.map_container).setOnClickListener(this);
        return view;
    }

    private void resetMapViewHeight(View view){
        // Map height is the screen height minus the status bar, a fixed 44 pixels and two small
        // list items. For example, 1280 − 50 − 44 = 1186, then 1186 − 2·96 = 994 pixels.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        Rect frame = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        // The frame's top edge is taken as the status bar height, and its right edge as the window
        // width.
        mWindowWidth = frame.right;

        int contentHeight = dm.heightPixels - statusBarHeight - 44;

        View mapView = view.findViewById(R.id.poi_info_map_lay);
        ViewGroup.LayoutParams lp = mapView.getLayoutParams();

        lp.height = contentHeight-getResources().getDimensionPixelSize(R.dimen.list_item_small)*2;
        mapView.setLayoutParams(lp);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getResources().getString(R.string.tip_poi_detailinfo));

        mapView().setBuiltInZoomControls(false);
        mapView().setClickable(false);

        // Three start paths: a shop already in mTo is shown at once; an id alone triggers a fetch;
        // with neither, the activity closes.
        if(mTo != null) {
            setDataToView(mTo);
            
            // Even with mTo present, the shop is fetched again by its ID; the reply only refreshes
            // the views, because mId is 0 on this path.
            readData(mTo.getInt("ID"));
            readRouteData("walking");

            // Records the shop in the history database; the helper is closed right after the
            // single insert.
            HistoryPOIListDBHelper dbHelper = new HistoryPOIListDBHelper(getActivity());
            dbHelper.insert(mTo);
            dbHelper.close();
        } else if (mId != 0) {
            readData(mId);
            // Without a known location the route cannot start yet, so a loading dialog is shown
            // and onLocationChanged finishes the work.
            if(locationService().hasLocation()) {
                mFrom = locationService().location();
            }else{
                isGetFrom = false;
                showProgressDialog(getActivity().getString(R.string.tip_loading));
            }
        } else {
            Log.e(LOG_TAG, "'mTo' should not be null && mId == 0");
            getActivity().finish();
        }
    }

    @Override public void onResume() {
        super.onResume();
        // Refits the map to the route points held by the superclass each time the screen returns
        // to the foreground.
        adjustMapView(mAllPolyPoints);
    }

    @Override
    public void onDestroy() {

        // Pending requests are aborted with this handler before teardown so no callback reaches a
        // destroyed fragment.
        if (mRequest != null) {
            mapiService().abort(mRequest, this, true);
        }
        if(mErrorReportRequest != null) {
            mapiService().abort(mErrorReportRequest, this, true);
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SEL_POS) {
            // The position editor returns the corrected coordinates as "lat" and "lng" extras; a
            // missing extra becomes 0.
            reportPOIPosError(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0));
        }
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With a hardware menu key all three actions are forced into the action bar; otherwise
        // they appear only if there is room.
        boolean hasPermanentMenyKey = Environment.hasPermanentMenuKey();

        menu.add(getResources().getString(R.string.tip_menu_router)).setIcon(
                R.drawable.ic_action_route).setShowAsAction(
                hasPermanentMenyKey ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(getResources().getString(R.string.tip_menu_report)).setIcon(R.drawable.ic_action_warning)
                .setShowAsAction(hasPermanentMenyKey ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_IF_ROOM);

        mShareActionProvider = new ShareActionProvider(getSupportActionBar().getThemedContext());
        // With no id the shop came through mTo, so the share text can be built now. An id-launched
        // shop gets its share intent in onRequestFinish once loaded, unless mTo is already set
        // here.
        if (mId == 0) {
            mShareActionProvider.setShareIntent(createShareIntent());
        }else if(mTo != null){
            mShareActionProvider.setShareIntent(createShareIntent());
        }
        // Starts the chosen share target itself and logs the share event, then returns true.
        mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(com.actionbarsherlock.widget.ShareActionProvider source, Intent intent) {
                startActivity(intent);
                statisticsEvent("shopinfo", "shopinfo_share", "", 0);
                return true;
            }
        });
        com.actionbarsherlock.view.MenuItem actionItem = menu.add(getResources().getString(R.string.tip_menu_transmit))
                .setActionProvider(mShareActionProvider);
        actionItem.setShowAsAction(!hasPermanentMenyKey ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    private Intent createShareIntent() {
        //setShareIntent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.tip_location_share));

        StringBuilder sb = new StringBuilder().append(mTo.getString("Name"));
        String address = mTo.getString("Address");
        if(!TextUtils.isEmpty(address)){
            sb.append("，"+address);
        }
        String phone = mTo.getString("PhoneNo");
        if(!TextUtils.isEmpty(phone)){
            sb.append("，"+phone);
        }
        sb.append("，"+getResources().getString(R.string.tip_detail_more)+": http://dpurl.cn/m/s"+mTo.getInt("ID"));
        shareIntent.putExtra(Intent.EXTRA_TEXT,sb.toString());
        return shareIntent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Items are matched by their title text, not by id, so these strings must stay the same as
        // the ones used in onCreateOptionsMenu. Until the shop is loaded they do nothing.
        if(mTo == null) return super.onOptionsItemSelected(item);
        // The route action uses the in-app directions when a supported maps package is installed;
        // otherwise it hands a geo: URI with the shop name as query to any map app.
        if(getResources().getString(R.string.tip_menu_router).equals(item.getTitle())) {
            if(isRouteEnable()) {
                startRoute();
            } else {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" +
                            mTo.getDouble("Latitude") + "," + mTo.getDouble("Longitude") + "?q=" +Uri.encode(mTo.getString("Name"))));
                    startActivity(i);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.tip_no_mapAPP), Toast.LENGTH_LONG).show();
                }
            }
            statisticsEvent("shopinfo", "shopinfo_navigate", "", 0);
        } else if(getResources().getString(R.string.tip_menu_report).equals(item.getTitle())) {
            showReportErrorDialog();
            statisticsEvent("shopinfo", "shopinfo_feedback", "", 0);
        } else if(getResources().getString(R.string.tip_menu_transmit).equals(item.getTitle())) {
            startActivity(createShareIntent());
            statisticsEvent("shopinfo", "shopinfo_share", "", 0);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Tapping the phone row either dials or opens the report screen, as chosen in
        // setDataToView; nothing happens before the shop is loaded.
        if(v.getId() == R.id.poi_info_item_telphone) {
            if(mTelphoneIntent != null){
                startActivity(mTelphoneIntent);
                if(mTelphoneIntent.getDataString().startsWith("tel")){
                    statisticsEvent("shopinfo", "shopinfo_tel", "", 0);
                }else{
                    statisticsEvent("shopinfo", "shopinfo_feedback_tel", "", 0);
                }
            }
        }else if(v.getId() == R.id.poi_info_item_opentime) {
            if(mOpentimeIntent != null) {
                startActivity(mOpentimeIntent);
                statisticsEvent("shopinfo", "shopinfo_feedback_time", "", 0);
            }
        }else if(v.getId() == R.id.poi_info_item_gotowap) {
            // The web page needs the shop ID, so the tap is ignored until mTo is set.
            if(mTo == null) return;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("dplocal://web?url=http://m.dianping.com/shop/yp/"+ mTo.getInt("ID")+"&openexternal=false&titlestatic=true&title="+getResources().getString(R.string.tip_wap_title))));
            statisticsEvent("shopinfo", "shopinfo_m", "", 0);
        }else if(v.getId() == R.id.map_container) {
            // The full route screen needs both ends. The statistics event below is logged even
            // when the screen is not opened.
            if(mTo != null && mFrom != null) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dplocal://poiline?"));
                i.putExtra("from", mFrom);
                i.putExtra("to", mTo);
                startActivity(i);
            }
            statisticsEvent("shopinfo", "shopinfo_route", "", 0);
        }
    }

    private void startRoute() {
        // Coordinates are written with at most six decimals, e.g. 31.23041678 becomes 31.230417.
        DecimalFormat df = new DecimalFormat("###.######");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Builds a walking-directions URI whose destination is the shop's coordinates, with its
        // UTF-8-encoded name in parentheses.
        StringBuilder sb = new StringBuilder("http://maps.google.com/?myl=saddr");
        // walking mode
        sb.append("&dirflg=w");
        sb.append("&f=d");
        sb.append("&daddr=");
        sb.append(df.format(mTo.getDouble("Latitude")));
        sb.append(",");
        sb.append(df.format(mTo.getDouble("Longitude")));
        try {
            // If encoding fails, the name part is left out and only the coordinates remain.
            sb.append("(").append(URLEncoder.encode(mTo.getString("Name"), "utf-8")).append(")");
        } catch (UnsupportedEncodingException e) {
        }
        Uri uri = Uri.parse(sb.toString());
        
        PackageManager pm = getActivity().getPackageManager();
        intent.setData(uri);
        // Tries the first maps package, then the second; if neither is installed or starting
        // fails, nothing happens.
        try {
            pm.getPackageInfo("com.google.android.apps.maps", PackageManager.GET_GIDS);
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            startActivity(intent);
        } catch (Exception e1) {
            try {
                pm.getPackageInfo("brut.googlemaps", PackageManager.GET_GIDS);
                intent.setClassName("brut.googlemaps", "com.google.android.maps.MapsActivity");
                startActivity(intent);
            } catch (Exception e2) {
            }
        }
    }

    private void showReportErrorDialog() {
        // The order of these four items decides the index passed to reportError: closed,
        // duplicate, location error, other information.
        String[] items = new String[] {getResources().getString(R.string.tip_poi_close),getResources().getString(R.string.tip_poi_duplicate),
                getResources().getString(R.string.tip_poi_location_error), getResources().getString(R.string.tip_poi_info_error)};
        new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.tip_feedback_type)).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportError(which);
            }
            
        }).setPositiveButton(getResources().getString(R.string.tip_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
            
        }).create().show();
    }

    /**
     * The index comes from the dialog item order. Cases 0 and 1 post feedback at once, case 2
     * opens the position editor for a result, and case 3 opens the general report screen.
     */
    private void reportError(int which) {
        switch(which) {
        /**关闭*/
        case 0:
            reportPOIHasClosed();
            statisticsEvent("shopinfo", "shopinfo_feedback_close", "", 0);
            break;
        /**重复*/
        case 1:
            reportPOIDuplicate();
            statisticsEvent("shopinfo", "shopinfo_feedback_repeat", "", 0);
            break;
        /**位置错误*/
        case 2:
            // With a known user position the editor also gets the user's offset coordinates and
            // address; otherwise only the shop's position and address are sent.
            String url = null;
            if(mFrom != null) {
                url = "dplocal://editpos?" +
                        "fromlat="+mFrom.getDouble("OffsetLat") + "&" +
                        "fromlng="+mFrom.getDouble("OffsetLng") + "&" +
                        "fromaddress="+Uri.encode(mFrom.getString("Address")) + "&" +
                        "shoplat="+mTo.getDouble("Latitude") + "&" +
                        "shoplng="+mTo.getDouble("Longitude") + "&" +
                        "shopaddress="+Uri.encode(mTo.getString("Address")) + "&" +
                        "action=addresserror";
            } else {
                url = "dplocal://editpos?" +
                        "shoplat="+mTo.getDouble("Latitude") + "&" +
                        "shoplng="+mTo.getDouble("Longitude") + "&" +
                        "shopaddress="+Uri.encode(mTo.getString("Address")) + "&" +
                        "action=addresserror";
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivityForResult(i, REQUEST_CODE_SEL_POS);
            statisticsEvent("shopinfo", "shopinfo_feedback_address", "", 0);
            break;
        /**其他信息*/
        case 3:
            // Same report URI as the one built in setDataToView; the current mFrom and mTo are
            // attached as extras.
            StringBuilder sb = new StringBuilder("dplocal://poireport?action=error");
            if(mCID != null && mCName != null){
                sb.append("&cid="+Uri.encode(mCID));
                sb.append("&cname="+Uri.encode(mCName));
            }
            Intent reportIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
            reportIntent.putExtra("from", mFrom);
            reportIntent.putExtra("poi", mTo);
            startActivity(reportIntent);
            statisticsEvent("shopinfo", "shopinfo_feedback_modify", "", 0);
            break;
        default:
        }
    }

    private void reportPOIHasClosed() {
        // Any earlier report is aborted first, so only the newest one reaches onRequestFinish.
        if(mErrorReportRequest != null) {
            mapiService().abort(mErrorReportRequest, this, true);
        }
        dismissDialog();
        showProgressDialog(getResources().getString(R.string.promp_submit_now));

        String url = "http://yp.api.dianping.com/addshopfeedback.yp?";
        // Parameters are alternating name/value pairs; the device id is sent under the name
        // "email".
        ArrayList<String> params = new ArrayList<String>();
        params.add("flag");//1——门店已关闭2——位置错误
        params.add(String.valueOf(1));
        params.add("shopid");
        params.add(String.valueOf(mTo.getInt("ID")));
        params.add("email");
        params.add(Utils.getDeviceId(getActivity()));

        String[] arrays = params.toArray(new String[params.size()]);
        mErrorReportRequest =  BasicMApiRequest.mapiPost(url, arrays);
        mapiService().exec(mErrorReportRequest, this);
    }

    private void reportPOIDuplicate() {
        if(mErrorReportRequest != null) {
            mapiService().abort(mErrorReportRequest, this, true);
        }
        dismissDialog();
        showProgressDialog(getResources().getString(R.string.promp_submit_now));

        String url = "http://yp.api.dianping.com/addshopfeedback.yp?";
        ArrayList<String> params = new ArrayList<String>();
        params.add("flag");//1——门店已关闭2——位置错误
        // Same request as the closed report except for flag value 5.
        params.add(String.valueOf(5));
        params.add("shopid");
        params.add(String.valueOf(mTo.getInt("ID")));
        params.add("email");
        params.add(Utils.getDeviceId(getActivity()));

        String[] arrays = params.toArray(new String[params.size()]);
        mErrorReportRequest =  BasicMApiRequest.mapiPost(url, arrays);
        mapiService().exec(mErrorReportRequest, this);
    }

    /**
     * Sends flag 2 with the corrected coordinates from the editor. Unlike the two other reports,
     * it opens no progress dialog, although the reply still calls dismissDialog.
     */
    private void reportPOIPosError(double lat, double lng) {
        if(mErrorReportRequest != null) {
            mapiService().abort(mErrorReportRequest, this, true);
        }
        
        String url = "http://yp.api.dianping.com/addshopfeedback.yp?";
        ArrayList<String> params = new ArrayList<String>();
        params.add("flag");//1——门店已关闭2——位置错误
        params.add(String.valueOf(2));
        params.add("shopid");
        params.add(String.valueOf(mTo.getInt("ID")));
        params.add("email");
        params.add(Utils.getDeviceId(getActivity()));
        params.add("lat");
        params.add(String.valueOf(lat));
        params.add("lng");
        params.add(String.valueOf(lng));
        
        String[] arrays = params.toArray(new String[params.size()]);
        mErrorReportRequest =  BasicMApiRequest.mapiPost(url, arrays);
        mapiService().exec(mErrorReportRequest, this);
    }

    @Override 
    protected void onProgressDialogCancel() {
        if(mErrorReportRequest != null) {
            mapiService().abort(mErrorReportRequest, this, true);
        }
    }  

    /**
     * Both package checks always run; a NameNotFoundException simply leaves that flag false.
     */
    private boolean isRouteEnable() {
        boolean hasGoogleMap = false, hasBrutGoogleMap = false;
        PackageManager pm = getActivity().getPackageManager();
        try {
            pm.getPackageInfo("com.google.android.apps.maps", PackageManager.GET_GIDS);
            hasGoogleMap = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            pm.getPackageInfo("brut.googlemaps", PackageManager.GET_GIDS);
            hasBrutGoogleMap = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return hasGoogleMap || hasBrutGoogleMap;
    }

    /**
     * Replaces any pending fetch with a cached GET for the given shop id; the result comes back
     * through onRequestFinish.
     */
    private void readData(int id) {
        if(mRequest != null){
            mapiService().abort(mRequest, this, true);
        }
        
        String url = "http://yp.api.dianping.com/getshop.yp?shopid="+id;
        mRequest = BasicMApiRequest.mapiGet(url, CacheType.NORMAL);
        mapiService().exec(mRequest, this);
    }

    /**
     * Fills every view from the shop object, and may run again for the same views when a refreshed
     * copy arrives, so it clears what it added before. The branch name, if any, is shown in
     * parentheses after the name.
     */
    private void setDataToView(DPObject poi) {
        StringBuilder name = new StringBuilder(poi.getString("Name"));
        if(!TextUtils.isEmpty(poi.getString("BranchName"))){
            name.append("("+poi.getString("BranchName")+")");
        }
        mName.setText(name.toString());
        mAddress.setText(poi.getString("Address"));

        // One report intent serves as the tap target for both an empty phone and an empty
        // opening-hours row; it holds mFrom and mTo as they are at this moment.
        StringBuilder sb = new StringBuilder("dplocal://poireport?action=error");
        if(mCID != null && mCName != null){
            sb.append("&cid="+Uri.encode(mCID));
            sb.append("&cname="+Uri.encode(mCName));
        }
        Intent reportIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
        reportIntent.putExtra("from", mFrom);
        reportIntent.putExtra("poi", mTo);

        String telphone = poi.getString("PhoneNo");
        // An empty phone shows a prompt in light gray and opens the report screen on tap; a real
        // number shows in deep gray and opens the dialer.
        if(TextUtils.isEmpty(telphone)) {
            mTelphoneIntent = reportIntent;
            mTelphone.getContent().setTextColor(getResources().getColor(R.color.light_gray));
        }else{
            mTelphoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" +poi.getString("PhoneNo")));
            mTelphone.getContent().setTextColor(getResources().getColor(R.color.deep_gray));
        }
        mTelphone.setData(R.drawable.ic_phone, null, TextUtils.isEmpty(telphone) ? getResources().getString(R.string.tip_poi_add_phonenumber) : telphone, true);
        String opentime = poi.getString("BusinessHour");
        mOpenTime.setData(R.drawable.ic_opentime, null, TextUtils.isEmpty(opentime) ? getResources().getString(R.string.tip_poi_add_businesstime) : opentime,TextUtils.isEmpty(opentime));
        mGotoWap.setData(R.drawable.ic_logo, null, getActivity().getString(R.string.tip_goto_wap), true);
        // mOpentimeIntent is only set when the hours are empty; with hours present it keeps
        // whatever value it had before.
        if(TextUtils.isEmpty(poi.getString("BusinessHour"))){
            mOpentimeIntent = reportIntent;
            mOpenTime.getContent().setTextColor(getResources().getColor(R.color.light_gray));
        }else{
            mOpenTime.getContent().setTextColor(getResources().getColor(R.color.deep_gray));
        }
        
        // Walks backwards so that removing a child does not shift the indexes still to be visited;
        // only icon views from an earlier fill are removed.
        for(int i = mTitleLay.getChildCount() - 1; i >= 0; i--) {
            if(mTitleLay.getChildAt(i) instanceof NetworkImageView) {
                mTitleLay.removeViewAt(i);
            }
        }
        if(poi.getString("DetailIcons") != null) {
            // Each '|'-separated icon takes 20dp and the name width shrinks by that much. At width
            // 720, padding 16 and density 2, two icons leave 720 − 32 − 80 = 608 pixels.
            int nameWidth = mWindowWidth-getResources().getDimensionPixelSize(R.dimen.layout_padding)*2;
            String[] detailIcons = poi.getString("DetailIcons").split("\\|");
            for(String icon : detailIcons) {
                NetworkImageView image = new NetworkImageView(getActivity());
                image.setLayoutParams(new LinearLayout.LayoutParams(Utils.dip2px(getActivity(), 20), Utils.dip2px(getActivity(), 20)));
                image.setPadding(0, 0, 5, 0);
                image.setImage(icon);
                nameWidth -= Utils.dip2px(getActivity(), 20);
                mTitleLay.addView(image);
            }
            mName.setMaxWidth(nameWidth);
        }

        // ExtraInfo is a JSON array of objects with "key" and "value"; each becomes a row preceded
        // by a divider.
        String extraInfo = poi.getString("ExtraInfo");
        if(extraInfo != null) {
            try {
                JSONArray array = new JSONArray(extraInfo);
                if(array != null) {
                    // Cleared before adding so a refresh does not duplicate rows. If parsing fails
                    // partway, the rows added before the failure stay, and the raw text is logged.
                    mExtralLay.removeAllViews();
                    for(int i = 0; i < array.length();i++){
                        View split = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dividing_gray, null);

                        JSONObject object = array.getJSONObject(i);
                        POIInfoItem item = new POIInfoItem(getActivity());
                        item.setData(0, object.getString("key"), 
                                object.getString("value"), false);
                        mExtralLay.addView(split);
                        mExtralLay.addView(item);
                    }
                }
            } catch (JSONException e) {
                Log.w(LOG_TAG, "json parse error",e);
                Log.d(LOG_TAG, poi.getString("ExtraInfo"));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        Rect frame = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // Recomputes the window width after rotation and applies it to the name width.
        mWindowWidth = frame.right;
        
        // Takes 20dp for every title child beyond the first, matching the per-icon reduction in
        // setDataToView.
        int nameWidth = mWindowWidth
                - getResources().getDimensionPixelSize(R.dimen.layout_padding) * 2
                - (mTitleLay.getChildCount() - 1) * Utils.dip2px(getActivity(), 20);
        mName.setMaxWidth(nameWidth);
    }
    
    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int total) {
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        // Replies are routed by request identity. A shop reply that is not a DPObject is ignored
        // and leaves any loading dialog open.
        if(req == mRequest) {
            if (resp.result() instanceof DPObject) {
                dismissDialog();
                mTo = (DPObject)resp.result();
                setDataToView(mTo);

                // Pin, route, share text and history are handled here only for id-launched
                // screens; on the mTo path onActivityCreated has already started the route and
                // recorded the history.
                if(mId != 0){
                    showPin(mTo);

                    // If no location exists yet, mFrom stays unset and onLocationChanged supplies
                    // it, since isGetFrom was cleared at start.
                    if(locationService().hasLocation()) {
                        mFrom = locationService().location();
                    }

                    readRouteData("walking");
                    if (mShareActionProvider != null) {
                        mShareActionProvider.setShareIntent(createShareIntent());
                    }
                    
                    HistoryPOIListDBHelper dbHelper = new HistoryPOIListDBHelper(getActivity());
                    dbHelper.insert(mTo);
                    dbHelper.close();
                }
            }
        }else if(req == mErrorReportRequest) {
            // Any finished report, whatever its content, shows the same confirmation toast.
            dismissDialog();
            Toast.makeText(getActivity(), getResources().getString(R.string.tip_feedback_checkin), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        // Shared by every request; shows the server's message if it has one, or else a generic
        // error text.
        dismissDialog();
        Toast.makeText(getActivity(), resp.message() == null ? getResources().getString(R.string.prompt_request_error) : resp.message().content(), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void routeResult(boolean isSucess, Object result) {
        addPinOverlay();
    }
    
    @Override
    public void onLocationChanged(LocationService sender) {
        super.onLocationChanged(sender);
        // Acts once only: the first fix after an id launch without a location becomes the route
        // start, and later updates change nothing here.
        if(sender.hasLocation() && !isGetFrom){
            mFrom = sender.location();
            readRouteData("walking");
            isGetFrom = true;
        }
    }

    /**
     * Shows a single selected-style pin at the shop, centres the map on it with animation and sets
     * zoom level 21.
     */
    public void showPin(DPObject DPshop){
        double Lat = DPshop.getDouble("Latitude");
        double Lng = DPshop.getDouble("Longitude");
        // Degrees are scaled to millionths and truncated, e.g. 31.2304 becomes 31230400.
        IGeoPoint geoPoint = createGeoPoint((int)(Lat * 1E6), (int)(Lng * 1E6));
        List<IOverlayItem> mOverlayItemList = new ArrayList<IOverlayItem>();
        mOverlayItemList.add(createOverlayItem(geoPoint, "title","snippet").setMarker(getActivity().getResources().getDrawable(R.drawable.ic_loc_selected)));
        PinStyleItemizedOverlay pinOverlay = new PinStyleItemizedOverlay(this,getActivity().getResources().getDrawable(R.drawable.ic_loc_normal),mOverlayItemList);
        mapView().addOverlay(pinOverlay);
        mapView().getController().animateTo(geoPoint);
        mapView().getController().setZoom(21);
    }
}

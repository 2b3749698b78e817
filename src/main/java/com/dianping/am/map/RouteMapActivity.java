/*
 * Shows a walking or driving route from a start coordinate to a shop on a map, with a list of the
 * route's steps. onCreate reads the shop and the start lat/lng from the intent, builds the views
 * and sends a route request. onRequestStart empties the shared point lists and shows a loading
 * row; onRequestFinish fills the adapter, turns the first path's steps into points with
 * prepareRouteData and draws them with drawRoute. While the screen is resumed, a handler loop
 * refreshes the location every 10 seconds, onLocationChanged moves the position marker and compass
 * events rotate it. An info bar and a menu offer calling, metro or parking details, the shop page,
 * error reporting and other map apps.
 */
package com.dianping.am.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.am.R;
import com.dianping.app.TencentMapBasicActivity;
import com.dianping.app.TitleBar;
import com.dianping.archive.ArchiveException;
import com.dianping.archive.DPObject;
import com.dianping.base.BasicAdapter;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.error.report.ShopErrorReportHelper;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.model.Location;
import com.dianping.util.Log;
import com.dianping.widget.InfoBar;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class RouteMapActivity extends TencentMapBasicActivity implements MApiRequestHandler, View.OnClickListener,
        SensorEventListener, LocationListener {

    /**
     * Dial intent, set only in the phone branch of setupInfoBar when the number is non-empty;
     * onClick checks it for null to choose the call dialog over the metro and parking actions.
     */
    private Intent mPhoneIntent;

    private TextView mDetailBtn;
    private TextView mMessage;
    private TextView mMessageSpan;
    private ImageButton mSteerBtn;
    private ImageButton mWalkerBtn;

    private InfoBar infoBar;
    private Adapter adapter;
    private DPObject shop;
    private DPObject routePath;

    /**
     * Read by prapareSwitchData, which builds turn markers only when this equals 1;
     * onRequestFinish assigns it before preparing route data.
     */
    private int navType;
    private static final int MAX_WALK_DISTANCE = 1000;

    private static final String TAG = RouteMapActivity.class.getSimpleName();

    /**
     * CategoryID value that puts the info bar in parking mode and makes message clicks open the
     * parking web page.
     */
    private static final int PARKING_CATEGORY_ID = 180;
    /**
     * CategoryID value that puts the info bar in metro mode and makes message clicks open the
     * metro detail screen.
     */
    private static final int METRO_CATEGORY_ID = 640;
    /**
     * The request currently awaited. Each requestRoute call replaces it and a finished response
     * clears it, so onRequestStart and onRequestFinish ignore any other request object.
     */
    private MApiRequest routeRequest;
    private Context context;
    /**
     * Start of the route, taken from the intent extras; used for the request, the error report
     * bundle and the metro and parking links.
     */
    private LatLng mStartPosition;
    private LatLng mMyPosition;
    private ShopErrorReportHelper mErrorHelper;

    // 罗盘
    private SensorManager mSensorManager;

    /**
     * Marker for the device position, created by drawMyPosition or by the first location update,
     * and rotated by compass events.
     */
    private Marker myPosMarker;
    /**
     * navitype values sent with the route request.
     */
    private static final int TYPE_STEER = 2;
    private static final int TYPE_WALKER = 3;

    /**
     * Every route vertex as a "lat,lng" string in step order; cleared when a request starts and
     * drawn as one polyline.
     */
    LinkedList<String> allRoutePoint = new LinkedList<String>();
    /**
     * Turn markers built while preparing the route and added to the map after the route line.
     */
    List<MarkerOptions> switchItems = new LinkedList<MarkerOptions>();
    /**
     * First vertex of each step plus the final vertex of the last step, used to fit the camera.
     */
    LinkedList<LatLng> turnPoints = new LinkedList<LatLng>();
    /**
     * Steps of the current path, kept so drawRoute can take the first and last step for the start
     * and end markers.
     */
    private DPObject[] arrStep = null;

    protected View routeSummary;

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the 10-second location refresh loop, which runs while the screen is visible.
        startRelocate();

        // 注册罗盘事件
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRelocate();

        // 反注册罗盘事件
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop and onDestroy both stop the loop and unregister the compass listener that
        // onResume registered; onPause only stops the loop.
        stopRelocate();

        // 反注册罗盘事件
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopRelocate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first because onResume, which runs after onCreate, registers the compass
        // listener with it.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        context = getBaseContext();

        // The shop is required: later calls read its category, name, address and destination
        // coordinates without null checks.
        shop = getIntent().<DPObject> getParcelableExtra("shop");

        double lat = getIntent().getDoubleExtra("lat", 0);
        double lng = getIntent().getDoubleExtra("lng", 0);
        // Missing extras default to 0, so an absent or zero coordinate closes the screen before
        // any view or request is set up.
        if (lat == 0 || lng == 0) {
            Toast.makeText(context, "无法确定起点位置，不能导航。", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mStartPosition = new LatLng(lat, lng);

        // Centres the map on the start before the route arrives.
        moveToLatLng(mStartPosition, false);

        // setupView must run before requestRoute, because onRequestStart writes to the adapter it
        // creates; setupView also reads mStartPosition for the error report bundle.
        setupView();
        setupIntent();

        // 判断是否是停车场
        String shopCategory = shop.getString("CategoryName");
        // Category names containing the parking or fuel-station words default to a driving route;
        // every other category starts with a walking route.
        if (shopCategory.contains("停车") || shopCategory.contains("加油")) { // 停车场 加油站默认开车
            statisticsEvent("route", "route_drive", "", 0);
            mWalkerBtn.setSelected(false);
            mSteerBtn.setSelected(true);

            requestRoute(TYPE_STEER);
        } else { // 其他默认走路
            statisticsEvent("route", "route_walk", "", 0);
            mWalkerBtn.setSelected(true);
            mSteerBtn.setSelected(false);

            requestRoute(TYPE_WALKER);
        }

        RouteFrameLayout routeFramLayout = (RouteFrameLayout) findViewById(R.id.route_framlayout);
        routeFramLayout.updateFramLayout(1);

    }

    /**
     * Wires up the info bar and the walk/drive toggle buttons; onCreate sets which button is
     * selected right after this.
     */
    private void setupIntent() {
        setupInfoBar();

        mWalkerBtn = (ImageButton) findViewById(R.id.btn_walker);
        mSteerBtn = (ImageButton) findViewById(R.id.btn_steer);

        mWalkerBtn.setOnClickListener(this);
        mSteerBtn.setOnClickListener(this);
    }

    private void setupInfoBar() {
        infoBar = (InfoBar) findViewById(R.id.info_bar);
        mMessage = (TextView) findViewById(R.id.message);
        mMessageSpan = (TextView) findViewById(R.id.message_span);
        mDetailBtn = (TextView) findViewById(R.id.detail_btn);

        // The detail button is disabled when the category name is exactly the toilet category
        // text.
        if (shop.getString("CategoryName").equals("厕所")) {
        	 mDetailBtn.setEnabled(false);
        }

        String phoneNo = shop.getString("PhoneNo");
        // The category ID picks one of three info bar layouts: parking price, metro timetable, or
        // the phone number for any other shop.
        if (shop.getInt("CategoryID") == PARKING_CATEGORY_ID) {
            // 停车场
            statisticsEvent("route", "route_tele_show", "", 0);
            String price = shop.getString("ParkingPrice");
            if (!TextUtils.isEmpty(price)) {
                infoBar.setMode(InfoBar.PARKING_MODE);
                // Spaces are stripped from the price, so "10 / h" is shown as "10/h".
                mMessage.setText("价格: " + price.replaceAll(" ", ""));
                mMessageSpan.setText("实时车位等信息");

                infoBar.setOnMessageViewClickListener(this);
            } else {
                infoBar.setMode(InfoBar.PARKING_MODE_NULL);
                mMessage.setText("价格: " + "暂无");
                mMessage.setTextColor(getResources().getColor(R.color.light_gray));
                mMessage.setClickable(false);
            }
        } else if (shop.getInt("CategoryID") == METRO_CATEGORY_ID) {
        	// 公交地铁
            infoBar.setMode(InfoBar.METRO_MODE);
            mMessage.setText("首末班车时间");

            // The timetable link is live only when the shop has a SourceShopId; otherwise the text
            // is greyed out and made unclickable.
            if (!TextUtils.isEmpty(shop.getString("SourceShopId"))) {
                mMessage.setOnClickListener(this);
            } else {
                mMessage.setTextColor(getResources().getColor(R.color.light_gray));
                mMessage.setClickable(false);
            }
        } else {
            if (!TextUtils.isEmpty(phoneNo)) {
                // 显示电话
                infoBar.setMode(InfoBar.PHONE_MODE);
                statisticsEvent("route", "route_tele_show", "", 0);
                mMessage.setText(phoneNo);
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call; onClick still asks for confirmation before starting it.
                mPhoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNo));
                mMessage.setOnClickListener(this);
            } else {
                infoBar.setMode(InfoBar.PHONE_MODE_NULL);

                mMessage.setText("暂无电话");
                mMessage.setTextColor(getResources().getColor(R.color.light_gray));
                mMessage.setEnabled(false);
            }
        }

        mDetailBtn.setOnClickListener(this);
    }

    @Override
    protected TitleBar initCustomTitle() {
        return TitleBar.build(this, TitleBar.STYLE_MAP);
    }

    @Override
    protected int getContentViewResId() {
        return R.layout.route_map_layout;
    }

    /**
     * No map setup is done here; overlays are added once a route or a location arrives.
     */
    @Override
    protected void setUpMap() {
    }

    /**
     * Each step's Polyline is a ";"-separated list of "lat,lng" pairs. For steps A "1,2;3,4" and B
     * "3,4;5,6", allRoutePoint becomes 1,2 3,4 3,4 5,6 and turnPoints gets (1,2), (3,4) and then
     * (5,6). The lists are appended to and never reset here, so onRequestStart must have cleared
     * them.
     */
    private void prepareRouteData(DPObject routePath) {
        arrStep = routePath.getArray("Steps");

        for (int i = 0; i < arrStep.length; i++) {
            boolean isSwitch = true;

            // The first step begins at the origin, which gets its own start marker, so it is never
            // treated as a turn.
            if (i == 0) {
                isSwitch = false;
            }

            String[] arrLatLng = arrStep[i].getString("Polyline").split(";");

            for (int j = 0; j < arrLatLng.length; j++) {
                allRoutePoint.add(arrLatLng[j]);
            }

            int type = arrStep[i].getInt("Type");
            String tip = arrStep[i].getString("Tips");
            String title = arrStep[i].getString("Instruction");

            prapareSwitchData(arrLatLng, isSwitch, type, tip, title, switchItems);

            String[] latLng = arrLatLng[0].split(",");
            LatLng p = new LatLng(StringLatLng(latLng[0]), StringLatLng(latLng[1]));
            turnPoints.add(p);
        }

        // After the loop, the last vertex of the final step is added so that the fitted camera
        // also covers the destination.
        String[] arrLatLng = arrStep[arrStep.length - 1].getString("Polyline").split(";");
        String[] latLng = arrLatLng[arrLatLng.length - 1].split(",");
        LatLng p = new LatLng(StringLatLng(latLng[0]), StringLatLng(latLng[1]));
        turnPoints.add(p);
    }

    private void setupView() {
    	
    	setTitle(shop.getString("Name"));
        setSubtitle(shop.getString("Address"));
        this.getTitleBar().addRightViewItem("menu", R.drawable.more_options, this);

        adapter = new Adapter();
        ((ListView) findViewById(R.id.route_step)).setAdapter(adapter);

        Bundle bundle = new Bundle();
        bundle.putParcelable("shop", shop);
        bundle.putDouble("lat", mStartPosition.latitude);
        bundle.putDouble("lng", mStartPosition.longitude);
        bundle.putString("gacategory", "route");
        bundle.putString("gaaction", "route_error");

        // The bundle carries the shop and the start position so a report can be started from the
        // menu; its result comes back through onActivityResult.
        mErrorHelper = new ShopErrorReportHelper(this, bundle);
    }

    /**
     * Redraws from scratch. Clearing the map removes the old line and markers, then the polyline,
     * start/end markers, position marker and turn markers are added in that order. arrStep and the
     * point lists must already be filled by prepareRouteData.
     */
    private void drawRoute() {

        getMap().clear();

        drawRouteLine(allRoutePoint);
        
        drawStartEnd(arrStep[0], arrStep[arrStep.length-1]);
        
        drawMyPosition();

        drawSwitch(switchItems);

        // Measured sizes exist only after layout has run; they bound the area the camera fits.
        int width = findViewById(R.id.map).getMeasuredWidth();
        int height = findViewById(R.id.map).getMeasuredHeight();
        
        Log.d("debug_route", "turnPoints=" + turnPoints);

        // Only 7/12 of the map height is used for fitting: on a 1080×1200 map the turn points are
        // fitted into 1080×700.
        zoomToSpan(turnPoints, width, height*7/12, true);

        statisticsEvent("route", "route_show", "", 0);
    }
    
    private void drawMyPosition() {
        
    	// If getMyPostion returns null, no marker is added here; onLocationChanged creates one on
    	// the next fix.
    	mMyPosition = getMyPostion();

    	if(mMyPosition != null) {
    		// The (0.5, 0.5) anchor centres the direction icon on the position, so rotating it
    		// turns it in place.
    		myPosMarker = getMap().addMarker(new MarkerOptions().
    				position(mMyPosition).
    			    anchor(0.5f, 0.5f).
    			    icon(BitmapDescriptorFactory.fromResource(R.drawable.direction)));
    		myPosMarker.setInfoWindowEnable(false);
    	}
    }
	
	private void drawSwitch(List<MarkerOptions> arrStep) {
    	
    	for(MarkerOptions markerOptions : arrStep) {
    		getMap().addMarker(markerOptions);
    	}
    }
	
    /**
     * Parses each "lat,lng" string into a LatLng and draws all of them in route order as one
     * polyline.
     */
    private void drawRouteLine(LinkedList<String> list) {
        
    	List<LatLng> routeNodeList = new LinkedList<LatLng>();
    	
    	for (String s : list) {
            String[] latLng = s.split(",");

            LatLng p = new LatLng(StringLatLng(latLng[0]), StringLatLng(latLng[1]));
            routeNodeList.add(p);
        }

    	PolylineOptions p = new PolylineOptions();
    	p.setLatLngs(routeNodeList);
    	p.color(getResources().getColor(R.color.blue_light));
    	getMap().addPolyline(p);
    }
    
    /**
     * Adds a marker at a step's first vertex only for steps after the first and only when navType
     * is 1. The instruction becomes the snippet and the tip the title. An icon is set only for a
     * non-zero resource id; otherwise the marker keeps the default icon.
     */
    private void prapareSwitchData(String[] arrLatLng, boolean isSwitch, int type, String tip, String title, List<MarkerOptions> switchItems) {
        if (isSwitch) {
            if (navType == 1) {
                String[] latLng = arrLatLng[0].split(",");
                LatLng p = new LatLng(StringLatLng(latLng[0]), StringLatLng(latLng[1]));
                
                MarkerOptions markerOptions = new MarkerOptions();
            	markerOptions.position(p).anchor(0.5f, 1).snippet(title).title(tip);
                int icon = createTipBitmap(type, tip);
                if(icon != 0) {
                	markerOptions.icon(BitmapDescriptorFactory.fromResource(icon));    		
                }
                switchItems.add(markerOptions);
            }
        }
    }
    
    private int createTipBitmap(int type, String tip) {
    	
		return 0;
	}
    
    /**
     * The start marker goes on the first vertex of the first step and the end marker on the last
     * vertex of the last step. The (0.5, 1) anchor puts the bottom centre of the pin on the
     * coordinate, and disabling the info windows means a tap opens no popup.
     */
    private void drawStartEnd(DPObject start, DPObject end) {
        String[] arrStartLatLng = start.getString("Polyline").split(";");
        String[] arrEndLatLng = end.getString("Polyline").split(";");
        
        String[] latLng = arrStartLatLng[0].split(",");
        LatLng startPosion = new LatLng(StringLatLng(latLng[0]), StringLatLng(latLng[1]));
        
        Marker startMarker = getMap().addMarker(new MarkerOptions().
        		                       			position(startPosion).
        		                       			anchor(0.5f, 1).
        		                       			icon(BitmapDescriptorFactory.fromResource(R.drawable.map_map_start)));
        startMarker.setInfoWindowEnable(false);

        latLng = arrEndLatLng[arrEndLatLng.length - 1].split(",");
        LatLng endPosion = new LatLng(StringLatLng(latLng[0]), StringLatLng(latLng[1]));
        Marker endMarker = getMap().addMarker(new MarkerOptions().
        								position(endPosion).
        								anchor(0.5f, 1).
        								icon(BitmapDescriptorFactory.fromResource(R.drawable.map_map_end)));
        endMarker.setInfoWindowEnable(false);
    }

    /**
     * Builds a GET for a route from mStartPosition to the shop's Lat/Lng with the chosen navitype
     * (2 drive, 3 walk). Storing it in routeRequest lets a later tap replace an earlier request,
     * because the callbacks compare against this field.
     */
    private void requestRoute(int naviType) {
        routeRequest = BasicMApiRequest.mapiGet("http://m.api.maps-service.example/direction.bin?srclat="
                + mStartPosition.latitude + "&srclng=" + mStartPosition.longitude + "&destlat="
                + shop.getDouble("Lat") + "&destlng=" + shop.getDouble("Lng") + "&maptype=1"
                + "&navitype=" + naviType, CacheType.NORMAL);
        mapiService().exec(routeRequest, this);
    }

    @Override
    public void onRequestStart(MApiRequest req) {
        // A new route empties the shared point lists and shows one Type -1 step, which the adapter
        // draws as a loading row.
        if (req == routeRequest) {
            allRoutePoint.clear();
            turnPoints.clear();
            switchItems.clear();

            // insert special step
            DPObject[] loadObj = new DPObject[1];
            loadObj[0] = new DPObject().edit().putInt("Type", -1).generate();
            adapter.setSteps(loadObj);

        }
    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int total) {
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        if (req == routeRequest) {
            DPObject result = (DPObject) resp.result();
            // A missing result or an empty Paths array is handled the same way as a network
            // failure.
            if (result == null || result.getArray("Paths") == null
                    || result.getArray("Paths").length == 0) {
                onRequestFailed(req, resp);
                return;
            }

            // Only the first returned path is shown.
            routePath = result.getArray("Paths")[0];
            navType = 2;
            
            adapter.setSteps(routePath.getArray("Steps"));
            adapter.notifyDataSetChanged();

            prepareRouteData(routePath);

            // Drawing errors are caught, so a malformed polyline shows a toast and the activity
            // keeps running.
            try {
                drawRoute();
            } catch (Exception e) {
                Toast.makeText(this, "显示路线信息出错", Toast.LENGTH_SHORT).show();
            }

            // Clearing the field makes any further callback for this same request be ignored.
            routeRequest = null;
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        // Runs for every failed request and also for empty responses, without checking which
        // request it was.
        Log.e(TAG, "request failed. req=" + req.toString() + ", resp=" + resp.statusCode());
        Toast.makeText(context, "请求失败，请检查网络", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {

        Log.d("debug_click", "" + v.getId());

        // All parts of the info bar's message area share one action, tried in this order: the
        // phone dialog if a dial intent exists, then the metro detail screen, then the parking web
        // page.
        if (v.getId() == R.id.message || v.getId() == R.id.icon
                || v.getId() == R.id.message_span || v.getId() == R.id.right_arrow) {
            if (mPhoneIntent != null) {
                statisticsEvent("route", "route_tele", "", 0);
                new AlertDialog.Builder(RouteMapActivity.this).setTitle("拨打电话")
                        .setMessage(shop.getString("PhoneNo"))
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(mPhoneIntent);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            } else if (shop.getInt("CategoryID") == METRO_CATEGORY_ID) {
                // 公交地铁
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://metro_detail"));
                i.putExtra("shop", shop);
                i.putExtra("lat", mStartPosition.latitude);
                i.putExtra("lng", mStartPosition.longitude);

                startActivity(i);
            } else if (shop.getInt("CategoryID") == PARKING_CATEGORY_ID) {
                try {
                    statisticsEvent("route", "route_detail", "", 0);
                    // The whole parking page address is URL-encoded because it is passed as the
                    // url parameter of the in-app web link; unencoded, its own query string would
                    // be split off.
                    String url = URLEncoder.encode("http://m.shop-guide.example/park/" + shop.getInt("ID")
                            + "?latitude=" + mStartPosition.latitude + "&longitude="
                            + mStartPosition.longitude + "&from=zbkc", "utf-8");

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://web?url=" + url + "&openexternal=false&titlestatic=true&title="
                            + getResources().getString(R.string.tip_wap_title))));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else if (v.getId() == R.id.detail_btn) {
        	statisticsEvent("route", "route_detail", "", 0);
            // The shop page address has no query string, so it is passed without encoding.
            String mainUrl = "http://m.shop-guide.example/shop/" + shop.getInt("ID");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://web?url=" + mainUrl + "&openexternal=false&titlestatic=true&title="
                    + getResources().getString(R.string.tip_wap_title))));
        } else if (v.getId() == R.id.btn_walker) {
            statisticsEvent("route", "route_walk_click", "", 0);
            mWalkerBtn.setSelected(true);
            mSteerBtn.setSelected(false);

            // Each toggle tap sends a new request, even when that mode is already selected.
            requestRoute(TYPE_WALKER);
        } else if (v.getId() == R.id.btn_steer) {
            statisticsEvent("route", "route_drive_click", "", 0);
            mWalkerBtn.setSelected(false);
            mSteerBtn.setSelected(true);

            requestRoute(TYPE_STEER);
        } else if (v.getTag(Integer.MAX_VALUE) != null && v.getTag(Integer.MAX_VALUE).equals("menu")) {
            showMenu();
        }
    }

    private void showMenu() {
        new AlertDialog.Builder(this).setItems(new String[] { "报错", "使用其他地图导航" },
                new MenuClickListener()).setNegativeButton("取消", null).show();
    }

    class MenuClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The indexes follow the array built in showMenu: 0 starts an error report and 1 hands
            // the shop to another map app.
            switch (which) {

            case 0:
                mErrorHelper.report();
                break;
            case 1:
                statisticsEvent("route", "route_other_map", "", 0);
                AddressAgent.launchMap(RouteMapActivity.this, shop);
                break;
            default:
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on so the error report helper can finish a flow it started.
        mErrorHelper.onActivityResult(requestCode, resultCode, data);
    }

    /************************************* Sensor -start *****************************************/
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Compass events that arrive before any position marker exists are dropped.
        if(myPosMarker == null) {
        	return;
        }

        // Only readings better than low accuracy rotate the marker. Negating twice gives back
        // values[0], so an azimuth of 90 becomes an angle of 90.
        if(event.accuracy > SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
    		float x = -event.values[0];
    		
    		myPosMarker.setRotateAngle(normalizeDegree(-x));    		
        }
    }

    private float normalizeDegree(float degree) {
		// Adding 720 before the modulo keeps results non-negative for inputs down to -720: -30
		// gives 690 % 360 = 330, and 400 gives 1120 % 360 = 40.
		return ((720 + degree) % 360);
	}
    
    @Override
    public void onLocationChanged(LocationService sender) {
        if (sender.hasLocation()) {
            try {
            	// If decoding fails, the error is printed and the marker stays where it was.
            	Location location = sender.location().decodeToObject(Location.DECODER);
                LatLng latLng = new LatLng(location.offsetLatitude(), location.offsetLongitude());
            
                // The first fix creates the marker if drawMyPosition did not; later fixes only
                // move it.
                if(myPosMarker == null) {
                	myPosMarker = getMap().addMarker(new MarkerOptions().
        								     		position(latLng).
        								     		anchor(0.5f, 0.5f).
        								     		icon(BitmapDescriptorFactory.fromResource(R.drawable.direction)));
                	myPosMarker.setInfoWindowEnable(false);
                } else {
                	myPosMarker.setPosition(latLng);
                }
            } catch (ArchiveException e) {
                e.printStackTrace();
            }
        }
    }

    /************************************* Sensor -stop *****************************************/

    private Handler relocateHandler = new Handler();
    /**
     * Set by stopRelocate; the runnable reads it after each refresh to decide whether to schedule
     * the next one.
     */
    private boolean stop = false;
    /**
     * Refreshes the location, then reposts itself 10 seconds later unless stop is set.
     */
    private Runnable reloate = new Runnable() {

        @Override
        public void run() {
            locationService().refresh();
            Log.d("debug_relocate", "time=" + System.currentTimeMillis() / 1000);

            if (!stop) {
                relocateHandler.postDelayed(this, 10000L);
            }
        }

    };

    public void stopRelocate() {
        // Only sets the flag: a run that is already queued still refreshes once and then ends the
        // loop.
        stop = true;
    }

    public void startRelocate() {
        stop = false;

        // drop a still pending refresh so only one loop runs
        relocateHandler.removeCallbacks(reloate);
        // Posts at once, so a refresh happens as soon as the screen resumes.
        relocateHandler.post(reloate);
    }

    /**
     * Backs the step ListView; holds either the real steps or a single Type -1 loading
     * placeholder.
     */
    class Adapter extends BasicAdapter {

        ArrayList<DPObject> steps = new ArrayList<DPObject>();

        @Override
        public int getCount() {
            return steps.size();
        }

        @Override
        public boolean isEnabled(int position) {
            // No row is clickable.
            return false;
        }

        @Override
        public Object getItem(int position) {
            return position < steps.size() ? steps.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            Object obj = getItem(position);
            // Rows past the end of the list have no item and get Integer.MIN_VALUE as their id.
            return obj instanceof DPObject ? position : Integer.MIN_VALUE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = null;

            Object obj = getItem(position);

            DPObject step = (DPObject) obj;

            // loading placeholder for Type -1, step row otherwise
            if (step.getInt("Type") == -1) {
                TextView textView = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple,
                        parent, false);

                item = textView;
                textView.setText("加载中");
            } else {
                // A recycled view is reused only when it is a StepItem, so a loading row's
                // TextView is never reused for a step.
                item = convertView instanceof StepItem ? convertView : null;
                if (item == null) {
                    item = (StepItem) LayoutInflater.from(parent.getContext()).inflate(R.layout.step_item, parent, false);
                }
                ((StepItem) item).setDirectionStep(step.getString("Direction"),
                        step.getString("Instruction"), position == getCount() - 1);
            }

            return item;
        }

        public void setSteps(DPObject[] steps) {
            // Replaces the rows instead of appending, then notifies so the ListView redraws.
            if (this.steps.size() > 0) {
                this.steps.clear();
            }

            this.steps.addAll(Arrays.asList(steps));

            this.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens the same dialog as the title-bar item and the key is consumed; other
        // keys get the default handling.
        boolean feedback = true;

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenu();
        } else {
            feedback = super.onKeyDown(keyCode, event);
        }

        return feedback;
    }

}

package com.dianping.error.report;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dianping.am.R;
import com.dianping.app.TencentMapBasicActivity;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.Location;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;

/**
 * Picks a point on the map. The map opens at the extras "lastlat"/"lastlng" (else my position,
 * else the city); a tap on the map picks that point, the "my location" button picks my position.
 * The picked point's address comes from rgc.bin. Submitting returns RESULT_OK with the doubles
 * "lat", "lng" and the String "addressStr". With the extra "enableSelect" false the point is only
 * shown.
 */
public class CustomLocationBasicActivity extends TencentMapBasicActivity implements MApiRequestHandler,
        TencentMap.OnMapClickListener, View.OnClickListener {

    private static final String RGC_URL = "https://l.api.example/rgc.bin?";

    protected TextView mInfoTextView;
    /** The picked point's address, null until rgc.bin answers. */
    protected String address;
    /** How far the address lies from the picked point ("120米"), null until rgc.bin answers. */
    protected String rangeStr;

    private LatLng mPicked;
    private Marker mPickedMarker;
    private MApiRequest mRgcRequest;
    private View mProgress;
    private View mSubmit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupView();
        pick(getMapCenter());
    }

    @Override
    protected int getContentViewResId() {
        return R.layout.customloction_mapbar;
    }

    public void setupView() {
        mInfoTextView = (TextView) findViewById(R.id.current_map_address);
        mProgress = findViewById(R.id.progress);
        mSubmit = findViewById(R.id.btn_submit);
        mSubmit.setOnClickListener(this);
        findViewById(R.id.my_location).setOnClickListener(this);
        if (!getIntent().getBooleanExtra("enableSelect", true)) {
            mSubmit.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setUpMap() {
        getMap().setOnMapClickListener(this);
        updateMyLocationMarker();
        initFirstLocation();
    }

    /**
     * Centres the map on the extras "lastlat"/"lastlng" when given (neither 0 nor the add-shop
     * form's -1 for "no point marked yet"), else on my position, else on the current city.
     */
    protected void initFirstLocation() {
        double lat = getIntent().getDoubleExtra("lastlat", 0);
        double lng = getIntent().getDoubleExtra("lastlng", 0);
        if (lat != 0 && lng != 0 && lat != -1 && lng != -1) {
            moveToLatLng(new LatLng(lat, lng), false);
        } else if (getMyPostion() != null) {
            moveToLatLng(getMyPostion(), false);
        } else {
            moveToLatLng(new LatLng(city().latitude(), city().longitude()), false);
        }
    }

    @Override
    public void onMapClick(LatLng point) {
        if (getIntent().getBooleanExtra("enableSelect", true)) {
            moveToLatLng(point);
            pick(point);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit) {
            finishWithGPS();
        } else if (v.getId() == R.id.my_location) {
            LatLng my = gotoMyLocation();
            if (my != null) {
                pick(my);
            }
        }
    }

    /** Marks the point and asks rgc.bin for its address. */
    private void pick(LatLng point) {
        mPicked = point;
        if (mPickedMarker == null) {
            mPickedMarker = getMap().addMarker(new MarkerOptions().position(point).anchor(0.5f, 1)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_selected)));
            mPickedMarker.setInfoWindowEnable(false);
        } else {
            mPickedMarker.setPosition(point);
        }
        address = null;
        rangeStr = null;
        mInfoTextView.setText(R.string.tip_loading);
        mProgress.setVisibility(View.VISIBLE);
        if (mRgcRequest != null) {
            mapiService().abort(mRgcRequest, this, true);
        }
        mRgcRequest = BasicMApiRequest.mapiGet(RGC_URL + "lat=" + Location.FMT.format(point.latitude)
                + "&lng=" + Location.FMT.format(point.longitude), CacheType.NORMAL);
        mapiService().exec(mRgcRequest, this);
    }

    /** Returns the picked point and its address to the caller. */
    protected void finishWithGPS() {
        Intent data = new Intent();
        data.putExtra("lat", mPicked.latitude);
        data.putExtra("lng", mPicked.longitude);
        data.putExtra("addressStr", address);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /** Leaves without a pick. */
    protected void onExitActivity() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        onExitActivity();
    }

    @Override
    protected void onDestroy() {
        if (mRgcRequest != null) {
            mapiService().abort(mRgcRequest, this, true);
            mRgcRequest = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int total) {
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        if (req != mRgcRequest) {
            return;
        }
        mRgcRequest = null;
        mProgress.setVisibility(View.GONE);
        if (resp.result() instanceof DPObject && ((DPObject) resp.result()).isClass("Location")) {
            DPObject location = (DPObject) resp.result();
            address = location.getString("Address");
            rangeStr = location.getInt("Accuracy") + "米";
            mInfoTextView.setText(address);
        } else {
            mInfoTextView.setText("无法获取地址");
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        if (req == mRgcRequest) {
            mRgcRequest = null;
            mProgress.setVisibility(View.GONE);
            mInfoTextView.setText("无法获取地址");
        }
    }
}

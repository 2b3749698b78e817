/*
 * Shows a map centred on a start point taken from the launching intent's URI, or on the device
 * position, and draws the device position as an overlay that follows location updates. The
 * fragment registers as a location listener in onActivityCreated and unregisters in onDestroy.
 * mHasAddMyLoc records whether the overlay has been added, whether at startup when a location
 * already exists or on the first update. The my-location button animates the map to the last known
 * position, or shows a toast that depends on the location service's status.
 */
package com.dianping.am.location;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.Toast;

import com.dianping.am.R;
import com.dianping.am.widget.MyLocationOverlay;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.map.IGeoPoint;

public class CustomLocationMapFragment extends selectLocationFragment implements OnTouchListener, OnClickListener, MApiRequestHandler,
        LocationListener {

    private static final String LOG_TAG = CustomLocationMapFragment.class
            .getSimpleName();

    private ImageView mGotoMyLoc;
    private MyLocationOverlay mMyLocOverlay;
    private DPObject mMyLocation;
    /**
     * Set once the overlay is on the map, so onLocationChanged adds it only if startup did not.
     */
    private boolean mHasAddMyLoc = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.tip_locationchanged_searchinmap));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater,savedInstanceState);
        mGotoMyLoc = (ImageView) root.findViewById(R.id.mylocation);
        return root;
    }

    @Override
    public int layoutResId() {
        return R.layout.fragment_custom_location_map;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mGotoMyLoc.setOnClickListener(this);
        mMyLocOverlay = new MyLocationOverlay(this);
        // The overlay is created first because the listener callback calls
        // mMyLocOverlay.onLocationChanged and would fail on a null field.
        locationService().addListener(this);
        if (locationService().hasLocation()) {
            mMyLocation = locationService().location();
            mMyLocOverlay.onLocationChanged(locationService().location());
            mapView().addOverlay(mMyLocOverlay);
            mHasAddMyLoc = true;
        } else if (locationService().status() == LocationService.STATUS_FAILED) {
            // Only a failed service is refreshed; the result arrives later through
            // onLocationChanged.
            locationService().refresh();
        }

        Uri uri = getActivity().getIntent().getData();
        if (uri != null) {
            String lat = uri.getQueryParameter("fromlat");
            String lng = uri.getQueryParameter("fromlng");
            String address = uri.getQueryParameter("fromaddress");
            // map points are given in microdegrees
            if (lat != null && lng != null) {
                // For example, fromlat=31.5 becomes 31500000. The int cast truncates toward zero,
                // and a non-numeric value makes Double.valueOf throw NumberFormatException.
                IGeoPoint gp = createGeoPoint((int) (Double.valueOf(lat) * 1E6), (int) (Double.valueOf(lng) * 1E6));
                mapView().getController().setCenter(gp);
            } else if (mMyLocation != null) {
                IGeoPoint gp = createGeoPoint((int) (mMyLocation.getDouble("OffsetLat") * 1E6),
                        (int) (mMyLocation.getDouble("OffsetLng") * 1E6));
                mapView().getController().setCenter(gp);
            }
            mAddress.setText(address);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so no location callback reaches a destroyed
        // fragment.
        locationService().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(LocationService sender) {
        if (sender.hasLocation()) {
            mMyLocation = sender.location();
            mMyLocOverlay.onLocationChanged(locationService().location());
            if (!mHasAddMyLoc) {
                mapView().addOverlay(mMyLocOverlay);
                mHasAddMyLoc = true;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own views first; only the my-location button is handled here.
        super.onClick(v);
        if (v.getId() == R.id.mylocation) {
            if (mMyLocation != null) {
                // Uses the same OffsetLat/OffsetLng microdegree conversion as the startup
                // centring.
                mapView().getController()
                        .animateTo(
                                createGeoPoint((int) (mMyLocation
                                        .getDouble("OffsetLat") * 1E6),
                                        (int) (mMyLocation
                                                .getDouble("OffsetLng") * 1E6)));
            } else if (locationService().status() == LocationService.STATUS_LOCATING) {
                Toast.makeText(getActivity(), getResources().getString(R.string.prompt_location_now),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.tip_location_fail),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}

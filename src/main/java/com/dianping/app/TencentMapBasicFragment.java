/*
 * Fragment counterpart of the map base activity. It looks up the map fragment under R.id.map in
 * the host activity's fragment manager, configures it once, and offers subclasses helpers for
 * camera moves, bounds fitting and a "my position" marker. setUpMapIfNeeded runs from onCreate and
 * onResume, calling initMap and then the subclass's setUpMap once a map exists. Between onResume
 * and onPause the orientation sensor swaps and rotates the position marker, and single taps hide
 * the info windows of the markers a subclass lists.
 */
package com.dianping.app;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.am.R;
import com.dianping.locationservice.LocationService;
import com.dianping.model.Location;
import com.dianping.util.DPUtils;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.SupportMapFragment;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.maps.model.TencentMapGestureListener;

import java.util.List;

public abstract class TencentMapBasicFragment extends NovaFragment implements TencentMapGestureListener, SensorEventListener {

    /**
     * Null until the host activity's map fragment yields a map. The helpers call getMap()
     * unchecked, so they belong after setup.
     */
    private TencentMap mMap;

    // 我的位置
    private Marker mMyPosition;

    protected abstract void setUpMap();

    protected abstract int getContentViewResId();

    private SensorManager mSensorManager;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the host activity, which is already attached by the time a fragment's onCreate
        // runs.
        mSensorManager = (SensorManager) getActivity().getSystemService(MApiFragmentActivity.SENSOR_SERVICE);
        // The lookup goes through the activity's layout, so it succeeds only once R.id.map is
        // present there; if it fails, onResume tries again.
        setUpMapIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpMapIfNeeded();
        
        // The listener is unregistered in onPause.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

    private void setUpMapIfNeeded() {
        // The guard limits initMap and setUpMap to a single run per fragment instance.
        if (mMap == null) {
            mMap = ((SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            if (mMap != null) {
                initMap();
                setUpMap();

            }
        }
    }

    private void initMap() {

        getMap().getUiSettings().setZoomControlsEnabled(false);
        getMap().getUiSettings().setMyLocationButtonEnabled(false);

        getMap().setTencentMapGestureListener(this);

        getMap().setLogoMarginRate(0, 0.0f);
        getMap().setLogoMarginRate(1, 0.8f);
        getMap().setLogoMarginRate(2, 0.0f);

        // The adapter is not kept in a field; this one instance renders every marker's info
        // window.
        getMap().setInfoWindowAdapter(new CustomInfoWindowAdapter());

    }

    public TencentMap getMap() {
        return mMap;
    }

    /**
     * Null is ignored, and only the centre changes while the zoom stays.
     */
    protected void moveToLatLng(LatLng latlng, boolean animate) {
        if (latlng != null) {
            if (animate) {
                getMap().animateCamera(CameraUpdateFactory.newLatLng(latlng));
            } else {
                getMap().moveCamera(CameraUpdateFactory.newLatLng(latlng));
            }
        }
    }

    protected void moveToLatLng(LatLng mylatlng) {
       moveToLatLng(mylatlng, true);
      }
    protected double StringLatLng(String string) {
       // A null or non-numeric string makes Double.valueOf throw.
       return Double.valueOf(string);
    }
    
    protected LatLng getMapCenter() {
        return getMap().getCameraPosition().target;
    }

    /**
     * Returns null when the service has no fix or location() returns null; otherwise it builds the
     * point from the offset coordinates.
     */
    protected LatLng getMyPostion() {
        if (locationService().hasLocation()) {
            Location location = location();
            if (location != null) {
            	return  new LatLng(location.offsetLatitude(), location
                        .offsetLongitude()) ;
            }
        }
        return null;
    }

    /**
     * Returns a point only for STATUS_LOCATED, after an animated pan to it. The locating and
     * failed states show a long toast and return null.
     */
    protected LatLng gotoMyLocation() {

        LatLng mylatlng = null;
        LocationService ls = locationService();
        if (ls.status() == LocationService.STATUS_LOCATING) {
            Toast.makeText(getActivity(), "正在定位，请稍候...", Toast.LENGTH_LONG).show();
        } else if (ls.status() == LocationService.STATUS_FAILED) {
            Toast.makeText(getActivity(), "暂时无法定位，请检查您手机的系统定位开关是否打开", Toast.LENGTH_LONG).show();
        } else if (ls.status() == LocationService.STATUS_LOCATED) {
            mylatlng = getMyPostion();
           moveToLatLng(mylatlng);
        }
        return mylatlng;
    }

    protected void updateMyLocationMarker() {

        LatLng mylatlng = getMyPostion();
        if (mylatlng != null) {
            if (mMyPosition != null) {
                // Later calls change only the position, so whichever icon onSensorChanged last set
                // stays in place.
                mMyPosition.setPosition(mylatlng);
            } else {
                // Created centred on the point, with the circle icon and no info window.
                mMyPosition = getMap().addMarker(
                        new MarkerOptions().position(mylatlng).anchor(0.5f, 0.5f).icon(
                                BitmapDescriptorFactory.fromResource(R.drawable.map_my_location_circle)));
                mMyPosition.setInfoWindowEnable(false);
            }
        }
    }
    
    // 获取"我的位置" Marker
    protected Marker getMyPostionmMarker() {
         return mMyPosition;
        }
    protected void zoomTo(float zoomlevel) {
        // Instant zoom that keeps the current centre.
        getMap().moveCamera(CameraUpdateFactory.zoomTo(zoomlevel));
    }

    // 完全显示地图上所有覆盖物
    protected void zoomToSpan(List<LatLng> listpt) {
        // Always animated, with the padding from DPUtils.dip2px(getActivity(), 5). Null entries
        // are skipped, and a null or empty list does nothing.
        if (listpt == null)
            return;
        int count = listpt.size();
        if (count > 0) {

            LatLngBounds.Builder boundbuilder = new LatLngBounds.Builder();
            for (int i = 0; i < count; i++) {
                LatLng pt = listpt.get(i);
                if (pt != null) {
                    boundbuilder.include(pt);
                }

            }
            LatLngBounds bound = boundbuilder.build();

            getMap().animateCamera(
                    CameraUpdateFactory.newLatLngBounds(bound, DPUtils.dip2px(getActivity(), 5)));
        }

    }

    protected List<Marker> getShowInfoWindowsMarkerList() {
        // A null default means single taps hide nothing unless a subclass overrides this.
        return null;
    }

    private List<Marker> mShowingInfoWindowMarkerList;

    @Override
    public boolean onDoubleTap(float x, float y) {

        return false;
    }

    @Override
    public boolean onDown(float x, float y) {

        return false;
    }

    @Override
    public boolean onFling(float x, float y) {

        return false;
    }

    @Override
    public boolean onLongPress(float x, float y) {

        return false;
    }

    @Override
    public boolean onScroll(float x, float y) {

        return false;
    }

    @Override
    public boolean onSingleTap(float x, float y) {

        // Every marker the subclass lists gets hideInfoWindow, and the tap still returns false.
        mShowingInfoWindowMarkerList = getShowInfoWindowsMarkerList();
        if (mShowingInfoWindowMarkerList != null) {
            for (Marker item : mShowingInfoWindowMarkerList) {
                item.hideInfoWindow();
            }
        }

        return false;
    }

    @Override
    public boolean onUp(float x, float y) {

        return false;
    }
    
    // 将角度规范到 0~360
    private float normalizeDegree(float degrees) {
    	// Adding 720 keeps the remainder non-negative for inputs above -720. For example, -30
    	// gives 690 % 360 = 330.
    	return (720 + degrees) % 360;
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		// Skipped until updateMyLocationMarker has created the marker.
		if (getMyPostionmMarker() != null) {
			
			// Above low accuracy the marker shows the self-location icon rotated by the heading;
			// otherwise it returns to the circle icon.
			if(event.accuracy > SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
				
				float x = event.values[0];
				// Here the sign flip reaches normalizeDegree unchanged, so the rotation is the
				// negated heading: values[0] = 30 gives x = -30, and normalizeDegree(-30) = 330.
				x *= -1;
				getMyPostionmMarker().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_location_self));
				getMyPostionmMarker().setRotateAngle(normalizeDegree(x));
				
			}else{
				getMyPostionmMarker().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_my_location_circle));
				
				
			}
			
			
		}
		
		
	}

    // 自定义InfoWindow，我们可以灵活的调整显示效果
    public class CustomInfoWindowAdapter implements TencentMap.InfoWindowAdapter {

        /**
         * Built with the host activity's inflater once per adapter, then reused for every marker,
         * so getActivity() must be non-null when the adapter is created.
         */
        private final View mWindow = getActivity().getLayoutInflater().inflate(
                R.layout.tip_map_normal_custom_info_window, null);

        protected CustomInfoWindowAdapter() {
        }

        public View getInfoContents(Marker m) {
            return null;
        }

        public View getInfoWindow(Marker marker) {

            render(marker);
            return mWindow;
        }

        private TextView titleView;
        private TextView subtitleTextView;

        /**
         * Renders the infowindow, applying styles for a "title" and a "snippet" - if they exist.
         */
        protected View render(Marker marker) {
            // Both text views are refreshed on every call. An empty or null title or snippet hides
            // its view instead of leaving text from the previous marker.
            titleView = ((TextView) mWindow.findViewById(R.id.title));
            subtitleTextView = ((TextView) mWindow.findViewById(R.id.subtitle));

            if (TextUtils.isEmpty(marker.getTitle())) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(marker.getTitle());
                titleView.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(marker.getSnippet())) {
                subtitleTextView.setVisibility(View.GONE);
            } else {
                subtitleTextView.setText(marker.getSnippet());
                subtitleTextView.setVisibility(View.VISIBLE);
            }

            return mWindow;
        }
    }

}

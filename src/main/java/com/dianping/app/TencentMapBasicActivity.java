/*
 * Base activity that hosts a map fragment found under R.id.map, configures it once, and gives
 * subclasses helpers for camera moves, fitting points on screen and a "my position" marker.
 * onCreate sets the layout from getContentViewResId before the map is looked up. setUpMapIfNeeded
 * then runs initMap and the subclass's setUpMap once a map is obtained, and onResume retries if it
 * was not. Between onResume and onPause the orientation sensor swaps and rotates the marker made
 * by updateMyLocationMarker. Single taps hide the info windows of the markers a subclass lists.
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
import com.dianping.util.Log;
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

public abstract class TencentMapBasicActivity extends NovaActivity implements
        TencentMapGestureListener, SensorEventListener {

    /**
     * Null until the map fragment yields a map. The helpers below call getMap() without a null
     * check, so they belong after setup has reached setUpMap.
     */
    private TencentMap mMap;
    /**
     * Created in initMap and exposed through getCustomInfoWindowAdapter; it stays null until the
     * map is set up.
     */
    private CustomInfoWindowAdapter mCustomInfoWindowAdapter;

    // 我的位置
    private Marker mMyPosition;



    /**
     * Subclass hook, called once right after initMap, so the gesture listener and info window
     * adapter are already installed when it runs.
     */
    protected abstract void setUpMap();

    protected abstract int getContentViewResId();

    private SensorManager mSensorManager;

    public Marker getmMyPosition() {
        return mMyPosition;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be in place first, because setUpMapIfNeeded looks up the map fragment
        // inside it.
        setContentView(getContentViewResId());
        mSensorManager = (SensorManager) getSystemService(MApiFragmentActivity.SENSOR_SERVICE);
        setUpMapIfNeeded();
    }

    @Override
    protected void onDestroy() {
        // Releases the map view before the activity itself is torn down; this is skipped when no
        // map was ever obtained.
        if (mMap != null) {
            mMap.getMapView().onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Retries map setup in case the map was not ready during onCreate.
        setUpMapIfNeeded();
        // The listener is removed in onPause, so heading updates stop while the screen is hidden.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(
                Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

    private void setUpMapIfNeeded() {
        // The null check limits initMap and setUpMap to one run per activity instance, even though
        // this method is called from both onCreate and onResume.
        if (mMap == null) {
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            if (mMap != null) {
                initMap();
                setUpMap();
            }
        }
    }

    private void initMap() {

        // 隐藏默认的缩放按钮
        getMap().getUiSettings().setZoomControlsEnabled(false);
        // 隐藏默认的我的位置按钮
        getMap().getUiSettings().setMyLocationButtonEnabled(false);

        // Routes map gestures to the callbacks below, which is how onSingleTap gets to hide info
        // windows.
        getMap().setTencentMapGestureListener(this);

        getMap().setLogoMarginRate(0, 0.0f);
        getMap().setLogoMarginRate(1, 0.8f);
        getMap().setLogoMarginRate(2, 0.0f);
        // A single adapter instance renders the info window of every marker.
        mCustomInfoWindowAdapter = new CustomInfoWindowAdapter();
        getMap().setInfoWindowAdapter(mCustomInfoWindowAdapter);

    }

    public CustomInfoWindowAdapter getCustomInfoWindowAdapter() {
        return mCustomInfoWindowAdapter;
    }

    public TencentMap getMap() {
        return mMap;
    }

    /**
     * Null positions are ignored. The animate flag picks a smooth pan or an instant jump, and the
     * zoom level is left unchanged.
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
    
 // 默认动画
    protected void moveToLatLng(LatLng latLng) {
         moveToLatLng(latLng, true);
       }

    
  // String转double，经纬度用
	protected double StringLatLng(String string) {
        // Parses with Double.valueOf and unboxes the result; a null or non-numeric string throws
        // instead of yielding a default.
        return Double.valueOf(string);
    }

 // 获取地图中心坐标
    protected LatLng getMapCenter() {
        return getMap().getCameraPosition().target;
    }

 // 获取"我的位置"坐标
    protected LatLng getMyPostion() {
        // Returns null when the location service has no fix or location() gives null; otherwise it
        // builds the point from the location's offset coordinates.
        if (locationService().hasLocation()) {
            Location location = location();
            if (location != null) {    	
                return  new LatLng(location.offsetLatitude(), location.offsetLongitude()) ;
            }
        }
        return null;
    }
    
    // 返回"我的位置",并根据当前定位状态移动地图
    protected LatLng gotoMyLocation() {

        // Stays null unless the status is STATUS_LOCATED. The locating and failed states only show
        // a long toast, and any other status does nothing. Even when located, a null point from
        // getMyPostion makes moveToLatLng skip the pan.
        LatLng mylatlng = null;
        LocationService ls = locationService();
        if (ls.status() == LocationService.STATUS_LOCATING) {
            Toast.makeText(this, "正在定位，请稍候...", Toast.LENGTH_LONG).show();
        } else if (ls.status() == LocationService.STATUS_FAILED) {
            Toast.makeText(this, "暂时无法定位，请检查您手机的系统定位开关是否打开", Toast.LENGTH_LONG).show();
        } else if (ls.status() == LocationService.STATUS_LOCATED) {
            mylatlng = getMyPostion();
            moveToLatLng(mylatlng);
        }
        return mylatlng;
    }

    // 更新"我的位置"标记
    protected void updateMyLocationMarker() {

        LatLng mylatlng = getMyPostion();
        // Without a position nothing changes, so an existing marker keeps its old place.
        if (mylatlng != null) {
            if (mMyPosition != null) {
            	// Each update resets the marker to the centred blue dot, replacing the direction
            	// arrow from onSensorChanged until the next accurate sensor event sets it again.
            	mMyPosition.setAnchor(0.5f, 0.5f);
            	mMyPosition.setIcon(BitmapDescriptorFactory
    						.fromResource(R.drawable.blue_dot));
                mMyPosition.setPosition(mylatlng);
            } else {
                // The first call creates the marker centred on the point, with its info window
                // disabled so tapping it opens nothing.
                mMyPosition = getMap().addMarker(
                        new MarkerOptions().position(mylatlng).anchor(0.5f, 0.5f).icon(
                                BitmapDescriptorFactory.fromResource(R.drawable.blue_dot)));
                mMyPosition.setInfoWindowEnable(false);
            }
        }
    }

    // 获取"我的位置" Marker
    protected Marker getMyPostionmMarker() {
         return mMyPosition;
        }
    
  //固定缩放级别
    protected void zoomTo(float zoomlevel) {
        // Changes only the zoom, instantly, and keeps the current centre.
        getMap().moveCamera(CameraUpdateFactory.zoomTo(zoomlevel));
    }

    protected void zoomToSpan(List<LatLng> listpt) {
        // Animated by default.
        zoomToSpan(listpt, true);
    }

    // 完全展示地图覆盖物
    protected void zoomToSpan(List<LatLng> listpt, int width, int height, boolean isanimation) {
        if (listpt == null)
            return;
        int count = listpt.size();
        if (count > 0) {
        	
				// Starting from the ends of the coordinate ranges lets the first non-null point
				// replace all three values. latLow tracks the smallest latitude, and lonLeft and
				// lonRight track the smallest and largest longitude. Null entries are skipped both
				// here and for the bounds.
				double latLow = 90;
				double lonLeft = 180;
				double lonRight = -180;
			
				double midLng = 0;
            LatLngBounds.Builder boundbuilder = new LatLngBounds.Builder();
            for (int i = 0; i < count; i++) {
                LatLng pt = listpt.get(i);
                if (pt != null) {
                	

					if (latLow > pt.latitude) {
						latLow = pt.latitude;
					}

					if (lonLeft > pt.longitude) {
						lonLeft = pt.longitude;
					}

					if (lonRight < pt.longitude) {
						lonRight = pt.longitude;
					}

					boundbuilder.include(pt);
                }
            }
           

				 // Example: the points (30, 120) and (32, 122) give latLow 30 and midLng 121, so
				 // the final camera target is (30, 121), the southern edge of the points' box at
				 // its horizontal middle.
				 midLng = (lonRight+lonLeft)/2;

            LatLngBounds bound = boundbuilder.build();

            Log.d("debug_route_bound", "bound=" + listpt);
            // 先适配范围，再将中心移到最低纬度与经度中点
            if (isanimation) {
                // The bounds fit is always instant. isanimation only controls the recentring that
                // follows, which keeps the fitted zoom but moves the centre to (latLow, midLng).
                getMap().moveCamera(
                        CameraUpdateFactory.newLatLngBounds(bound, width, height, DPUtils.dip2px(this, 20)));
                moveToLatLng(new LatLng(latLow, midLng), true);

            } else {
                getMap()
                        .moveCamera(
                                CameraUpdateFactory.newLatLngBounds(bound, width, height,
                                        DPUtils.dip2px(this, 20)));
                moveToLatLng(new LatLng(latLow, midLng), false);
            }
        }
    }

    // 完全展示需要展示的所有概览
    protected void zoomToSpan(List<LatLng> listpt, boolean isanimation) {
        // Unlike the overload above, this one only fits the bounds and leaves the centre where the
        // fit puts it; the padding comes from DPUtils.dip2px(this, 20).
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

            if (isanimation) {
                getMap().animateCamera(
                        CameraUpdateFactory.newLatLngBounds(bound, DPUtils.dip2px(this, 20)));
            } else {
                getMap().moveCamera(
                        CameraUpdateFactory.newLatLngBounds(bound, DPUtils.dip2px(this, 20)));
            }

        }
    }

    protected List<Marker> getShowInfoWindowsMarkerList() {
        // Returns null here, so single taps hide nothing unless a subclass overrides this with the
        // markers whose windows should close.
        return null;
    }

    /**
     * Written only by onSingleTap, and holds the last list it received.
     */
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
        // Asks the subclass for markers on every tap and calls hideInfoWindow on each one. It then
        // returns false, as every gesture callback in this class does.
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
    
 // 自定义InfoWindow，我们可以灵活的调整显示效果
    public class CustomInfoWindowAdapter implements TencentMap.InfoWindowAdapter {

        /**
         * Inflated with the enclosing activity's inflater once per adapter and reused for every
         * marker, so render has to overwrite both text fields on each call.
         */
        private final View mWindow = getLayoutInflater().inflate(
                R.layout.tip_map_normal_custom_info_window, null);

        protected CustomInfoWindowAdapter() {
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Returns null; the window's view comes from getInfoWindow.
            return null;
        }

        @Override
        public View getInfoWindow(Marker marker) {

            render(marker);
            return mWindow;
        }

        private TextView titleView;
        private TextView subtitleTextView;

        /**
         * Renders the infowindow, applying styles for a "title" and a "snippet" - if they exist.
         * 
         * @param marker The marker which click event is raised.
         */
        protected View render(Marker marker) {
            // The views are looked up again on each render. An empty or null title or snippet
            // hides its line instead of showing blank text.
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
    
    // 将角度规范到 0~360
    private float normalizeDegree(float degrees) {
    	// Adding 720 before the remainder keeps Java's sign-following % non-negative for any input
    	// above -720. For example, -30 gives 690 % 360 = 330, and 400 gives 1120 % 360 = 40.
    	return (720 + degrees) % 360;
    }
    
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		// Does nothing until updateMyLocationMarker has created the marker.
		if (getMyPostionmMarker() != null) {
			
			// Above low accuracy the marker turns into the direction icon, rotated to the heading;
			// otherwise it falls back to the blue dot.
			if(event.accuracy > SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
				
				float x = event.values[0];
				// This negation and the -x passed below cancel out, so the angle is values[0]
				// normalised: a heading of 30 gives x = -30, then normalizeDegree(30) = 30.
				x *= -1;
				getMyPostionmMarker().setAnchor(0.5f, 0.5f);
				getMyPostionmMarker().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.direction));
				getMyPostionmMarker().setRotateAngle(normalizeDegree(-x));
				
			}else{
				getMyPostionmMarker().setAnchor(0.5f, 0.5f);
				getMyPostionmMarker().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.blue_dot));
				
				
			}
			
			
		}
		
		
		}
    
    
   
}

/*
 * Shows a paged list of places next to a map that draws pins for one page at a time, plus a pin
 * for the "from" point passed in the launching intent. The previous/next buttons and list
 * scrolling both go through POIListAdapter.loadPage and mapLoadPage, which rebuild the map
 * overlays through addItemsToMap and update mCurrentPage and the button states. Location updates
 * feed a MyLocationOverlay that joins the map only once the pin overlay is there. Orientation
 * readings go to list item views between onResume and onStop. Tapping a pin anchors a pop view at
 * it, and tapping the pop or a list row opens the detail screen with "to" and "from" extras.
 */
package com.dianping.am.poi.list;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dianping.am.R;
import com.dianping.am.base.BasicListMapFragment;
import com.dianping.am.base.BasicLoadAdapter;
import com.dianping.am.poi.line.PinStyleItemizedOverlay;
import com.dianping.am.widget.MyLocationOverlay;
import com.dianping.archive.DPObject;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.map.IGeoPoint;
import com.dianping.map.IMapViewLayoutParams;
import com.dianping.map.IOverlayItem;
import com.dianping.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class POIListMapFragment extends BasicListMapFragment implements SensorEventListener,
		AdapterView.OnItemClickListener, View.OnClickListener, PinStyleItemizedOverlay.OnItemTapListener,
		LocationListener {
	private static final String LOG_TAG = POIListMapFragment.class.getSimpleName();

	protected View mMyPosition;

	protected View mPreGroup;
	protected View mNextGroup;
	protected View mEmptyView;

	protected DPObject mFrom;

	protected MyLocationOverlay mMyLocOverlay;

	private SensorManager mSensorManager;
	/**
	 * Page whose pins are on the map; 0 disables the previous button in setPreNextButton.
	 */
	private int mCurrentPage;
	private POIPopView mPopView;
	private POIPinStyleItemizedOverlay pinOverlay;

	protected String mEmptyMessage;

	/**
	 * Both flags are reset by addItemsToMap because clearOverlay removes both overlays; they keep
	 * the location overlay from being added before the pins or twice per rebuild.
	 */
	private boolean mHasAddPins = false;
	private boolean mHasAddMyLoc = false;

	/**
	 * Maps each pin to its place; the "from" pin maps to null, so tapping its pop opens nothing.
	 */
	private Map<IOverlayItem, DPObject> mOverlayItemMap = new HashMap<IOverlayItem, DPObject>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read directly by creatEmptyMessage, itemViewWithData and addItemsToMap as the reference
		// point for distances and the "from" pin.
		mFrom = getActivity().getIntent().getParcelableExtra("from");
		mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, savedInstanceState);
		mPreGroup = v.findViewById(R.id.poi_list_pre_group);
		mNextGroup = v.findViewById(R.id.poi_list_next_group);
		mMyPosition = v.findViewById(R.id.poi_list_add_poi);
		mPreGroup.setOnClickListener(this);
		mNextGroup.setOnClickListener(this);
		mMyPosition.setOnClickListener(this);
		// Inflated once and added to the map view anchored bottom-center; it stays hidden until
		// onItemTap moves it to a tapped pin.
		mPopView = (POIPopView) inflater.inflate(R.layout.layout_poi_list_map_pop, null);
		mapView().addView(mPopView,
				createMapViewLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
						null, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		mPopView.setOnClickListener(this);
		mPopView.hide();
		return v;
	}

	@Override
	public int layoutResId() {
		return R.layout.fragment_poi_list_map;
	}

	private View creatEmptyView() {
		return LayoutInflater.from(getActivity()).inflate(R.layout.layout_not_find_poi, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mapView().setBuiltInZoomControls(false);
		getListView().setOnItemClickListener(this);
		mEmptyView = creatEmptyView();
		mEmptyView.findViewById(R.id.add_poi).setOnClickListener(this);
		getEmptyView().addView(mEmptyView);
		// mCurrentPage is still 0 here, so previous starts disabled and next enabled.
		setPreNextButton();
		mMyLocOverlay = new MyLocationOverlay(this);
		// Registers before checking for a fix so later fixes still arrive; a current fix is
		// applied at once, and a failed service is asked to retry. The overlay itself is put on
		// the map later, by addItemsToMap or onLocationChanged.
		locationService().addListener(this);
		if (locationService().hasLocation()) {
			mMyLocOverlay.onLocationChanged(locationService().location());
		} else if (locationService().status() == LocationService.STATUS_FAILED) {
			locationService().refresh();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Unregistered in onStop rather than onPause, so readings continue while the fragment is
		// paused but visible.
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onStop() {
		mSensorManager.unregisterListener(this);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		locationService().removeListener(this);
	}

	@Override
	public void onLocationChanged(LocationService sender) {
		if (sender.hasLocation()) {
			mMyLocOverlay.onLocationChanged(sender.location());
			// The overlay goes on the map here only if pins are already drawn and it hasn't been
			// added since the last rebuild; otherwise addItemsToMap adds it when it runs.
			if (!mHasAddMyLoc && mHasAddPins) {
				mapView().addOverlay(mMyLocOverlay);
				mHasAddMyLoc = true;
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		switch (sensorType) {
		case Sensor.TYPE_ORIENTATION:
			// For TYPE_ORIENTATION, values[0] is the azimuth in degrees.
			float degree = event.values[0];
			POIListItemView.dispatchOrientationChanged(degree);
			break;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(getResources().getString(R.string.tip_poi_add)).setIcon(R.drawable.ic_action_add).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by title text because the add item is created without an id; the
		// list/map switch only logs here, with a label naming the mode being switched to.
		if (getResources().getString(R.string.tip_poi_add).equals(item.getTitle())) {
			onAddPOIClicked();
		} else if (getResources().getString(R.string.tip_model_list).equals(item.getTitle())
				|| getResources().getString(R.string.tip_model_map).equals(item.getTitle())) {
			if (mIsInMapMode) {
				statisticsEvent("shoplist", "shoplist_switch", "列表", 0);
			} else {
				statisticsEvent("shoplist", "shoplist_switch", "地图", 0);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.poi_list_pre_group) {
			((POIListAdapter) getAdapter()).loadPage(mCurrentPage - 1);
			setPreNextButton();
		} else if (v.getId() == R.id.poi_list_next_group) {
			((POIListAdapter) getAdapter()).loadPage(mCurrentPage + 1);
			setPreNextButton();
		} else if (v.getId() == R.id.poi_list_add_poi) {
			// Without a fix, the toast depends on status: still locating gives a wait message,
			// otherwise an unavailable message plus a retry if the service failed. With a fix, the
			// map animates to it.
			if (mMyLocOverlay.getMyLocation() == null) {
				if (locationService().status() == LocationService.STATUS_LOCATING) {
					Toast.makeText(getActivity(), getResources().getString(R.string.prompt_location_now),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.prompt_location_unenable),
							Toast.LENGTH_SHORT).show();
					if (locationService().status() == LocationService.STATUS_FAILED) {
						locationService().refresh();
					}
				}
			} else {
				mapView().getController().animateTo(mMyLocOverlay.getMyLocation());
			}
		} else if (v.getId() == R.id.poi_pop) {
			// getData returns the tapped overlay item; for the "from" pin the lookup gives null
			// and nothing opens.
			DPObject to = mOverlayItemMap.get(mPopView.getData());
			if (to != null) {
				Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("dplocal://poiinfo"));
				it.putExtra("to", to);
				it.putExtra("from", mFrom);
				startActivity(it);
				mPopView.hide();
				statisticsEvent("shoplist", "shoplist_item", "map", 0);
			}
		} else if (v.getId() == R.id.add_poi) {
			onAddPOIClicked();
		}
	}

	protected void onAddPOIClicked() {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dplocal://poireport?action=add"));
		i.putExtra("from", mFrom);
		startActivity(i);
		statisticsEvent("shoplist", "shoplist_addshop", "", 0);
	}

	protected String creatEmptyMessage() {
		// Quotes the "from" address before the no-results text; getCount calls this only when
		// mFrom is non-null.
		return "\"" + mFrom.getString("Address") + "\""
				+ getResources().getString(R.string.tip_arrondme_no);
	}

	/**
	 * Page 0 enables only next; on a later page, an empty adapter disables both, a finished
	 * adapter enables only previous, and otherwise both are on. For example, on page 2 with more
	 * data to come, both are enabled.
	 */
	protected void setPreNextButton() {
		if (mCurrentPage == 0) {
			mPreGroup.setEnabled(false);
			mNextGroup.setEnabled(true);
		} else {
			if (((POIListAdapter) getAdapter()).isEmpty()) {
				mPreGroup.setEnabled(false);
				mNextGroup.setEnabled(false);
			} else {
				if (((POIListAdapter) getAdapter()).isEnd()) {
					mPreGroup.setEnabled(true);
					mNextGroup.setEnabled(false);
				} else {
					mPreGroup.setEnabled(true);
					mNextGroup.setEnabled(true);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object o = parent.getItemAtPosition(position);
		if (o instanceof DPObject) {
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("dplocal://poiinfo"));
			it.putExtra("to", (DPObject) o);
			it.putExtra("from", mFrom);
			startActivity(it);
			statisticsEvent("shoplist", "shoplist_item", "list", 0);
		} else if (o == ((POIListAdapter) getAdapter()).ADD_POI) {
			onAddPOIClicked();
		}
	}

	@Override
	public void onItemTap(IOverlayItem item) {
		// Copies the pop's current params and re-anchors them at the pin's point. The data is set
		// before requestLayout so the pop measures its new content.
		IMapViewLayoutParams popLP = createMapViewLayoutParams(mPopView.getLayoutParams());
		popLP.setPoint(item.getPoint());
		mapView().updateViewLayout(mPopView, (ViewGroup.LayoutParams) popLP.real());
		mPopView.setData(item);
		mPopView.requestLayout();
		mPopView.show();
	}

	/**
	 * Rebuilds the map for one page: it hides the pop, clears the overlays, the pin map and the
	 * flags, then adds pins for each place and the "from" point, and fits the map to all of them.
	 */
	protected void addItemsToMap(DPObject[] list) {
		mPopView.hide();
		mapView().clearOverlay();
		mOverlayItemMap.clear();
		mHasAddPins = false;
		mHasAddMyLoc = false;
		List<IGeoPoint> items = new ArrayList<IGeoPoint>();
		for (DPObject poi : list) {
			// Degrees become integer microdegrees, e.g. 31.2304 × 1E6 → 31230400.
			IGeoPoint current = createGeoPoint((int) (poi.getDouble("Latitude") * 1E6), (int) (poi.getDouble("Longitude") * 1E6));
			items.add(current);
			mOverlayItemMap.put(
					createOverlayItem(current, poi.getString("Name"), poi.getString("CategoryIcon")).setMarker(
							getResources().getDrawable(R.drawable.ic_loc_normal)), poi);
		}
		// The "from" pin uses OffsetLat/OffsetLng and maps to null in mOverlayItemMap.
		IGeoPoint myGP = createGeoPoint((int) (mFrom.getDouble("OffsetLat") * 1E6), (int) (mFrom.getDouble("OffsetLng") * 1E6));
		items.add(myGP);
		mOverlayItemMap.put(
				createOverlayItem(myGP, getResources().getString(R.string.tip_myGPS), "").setMarker(
						getResources().getDrawable(R.drawable.ic_loc_from)), null);
		// The pin overlay is created once and refilled on each rebuild.
		if (pinOverlay == null) {
			pinOverlay = new POIPinStyleItemizedOverlay(this, getActivity().getResources().getDrawable(R.drawable.ic_loc_normal));
		}
		pinOverlay.setItems(mOverlayItemMap);
		mapView().addOverlay(pinOverlay);
		mHasAddPins = true;
		if (mMyLocOverlay.getMyLocation() != null) {
			mapView().addOverlay(mMyLocOverlay);
			mHasAddMyLoc = true;
		}
		pinOverlay.setOnItemTapListener(this);
		// Includes the "from" point, so the fitted view covers it along with the page's pins.
		adjustMapView(items);
	}

	/**
	 * Adds paging on top of BasicLoadAdapter. positionOfPageMap records the item count of each
	 * loaded page, so a page's slice of mData can be found again by summing the counts of the
	 * pages before it.
	 */
	abstract class POIListAdapter extends BasicLoadAdapter {

		public final Object ADD_POI = new Object();

		private SparseIntArray positionOfPageMap = new SparseIntArray();

		@Override
		public int getCount() {
			// Once the last page is in, a non-empty list gets one extra row for ADD_POI (25 items
			// → 26); an empty list sets the empty-view message and reports 0.
			if (mIsEnd) {
				if (super.getCount() > 0) {
					return super.getCount() + 1;
				} else {
					if (mFrom != null) {
						((TextView) mEmptyView.findViewById(R.id.message)).setText(creatEmptyMessage());
					} else {
						((TextView) mEmptyView.findViewById(R.id.message)).setText(getResources().getString(
								R.string.tip_arrondme_no));
					}
					return 0;
				}
			} else {
				return super.getCount();
			}
		}

		@Override
		public Object getItem(int position) {
			// Mirrors getCount: the last position is ADD_POI only when the end is reached and data
			// exists.
			if (mData.size() > 0 && position == getCount() - 1 && mIsEnd) {
				return ADD_POI;
			}
			return super.getItem(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object o = getItem(position);
			// The ADD_POI row is inflated fresh each time, not recycled.
			if (o == ADD_POI) {
				return LayoutInflater.from(getActivity()).inflate(R.layout.list_item_poi_add, parent, false);
			}
			return super.getView(position, convertView, parent);
		}

		@Override protected View itemViewWithData(int position, View convertView, ViewGroup parent) {
			// In list mode, binding any row re-syncs the map to the page of the first visible row,
			// rebuilding the overlays each time.
			if (!mIsInMapMode) {
				int currentListPage = pageInList(getListView().getFirstVisiblePosition());
				mapLoadPage(currentListPage);
			}
			// A recycled view of another type, such as the ADD_POI row, is replaced.
			if (convertView == null || !(convertView instanceof POIListItemView)) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_poi_list, parent, false);
			}
			((POIListItemView) convertView).setData((DPObject) getItem(position), mFrom.getDouble("OffsetLat"),
					mFrom.getDouble("OffsetLng"));
			return convertView;
		}

		@Override protected boolean isPaging() {
			return true;
		}

		/**
		 * Walks cumulative page counts, e.g. counts {0:20, 1:20}: position 25 is not below 20 but
		 * is below 40, so it returns page 1. Positions past the total return the last key.
		 */
		private int pageInList(int position) {
			int current = 0;
			for (int i = 0; i < positionOfPageMap.size(); i++) {
				current += positionOfPageMap.get(i, 0);
				if (position < current) {
					return positionOfPageMap.keyAt(i);
				}
			}
			return positionOfPageMap.keyAt(positionOfPageMap.size() - 1);
		}

		@Override protected void appendDataToList(DPObject[] list) {
			super.appendDataToList(list);
			if (!mIsInMapMode) {
				addItemsToMap(list);
			}
			// Stores the count under the key getNextPage() returns at this point; pageInList and
			// mapLoadPage read these counts.
			positionOfPageMap.put(getNextPage(), list.length);
		}

		/**
		 * In map mode, when a page's data arrives, it is drawn as the current page and the
		 * progress dialog shown by loadPage is dismissed.
		 */
		@Override protected void appendData(DPObject data) {
			super.appendData(data);
			if (mIsInMapMode) {
				loadPage(getNextPage() - 1);
				dismissDialog();
			}
		}

		/**
		 * Skipping ahead is refused. An already loaded page is served from mData and the list
		 * scrolls to its first row. The next page is fetched, with a progress dialog in map mode.
		 */
		public void loadPage(int page) {
			if (page > getNextPage()) {
				Log.e(LOG_TAG, "you should not load page by skipping one.");
				return;
			} else if (page < getNextPage()) {
				int selectPostion = mapLoadPage(page);
				getListView().setSelection(selectPostion);
			} else {
				if (mIsInMapMode) {
					showProgressDialog(getResources().getString(R.string.tip_loading_data));
				}
				loadNewPage();
				mCurrentPage = getNextPage();
			}
		}

		/**
		 * Offsets into mData by summing earlier page counts. With counts 20, 20, 15, page 2 gives
		 * position 40 and copies items 40–54; the returned 40 is the list position to select.
		 */
		private int mapLoadPage(int page) {
			int position = 0;
			for (int i = 0; i < page; i++) {
				position += positionOfPageMap.get(i, 0);
			}
			DPObject[] shouldAdd = new DPObject[positionOfPageMap.get(page, 0)];
			for (int i = 0; i < shouldAdd.length; i++) {
				shouldAdd[i] = mData.get(i + position);
			}
			addItemsToMap(shouldAdd);
			mCurrentPage = page;
			setPreNextButton();
			return position;
		}

		@Override
		protected boolean loadNewPage() {
			// Logs each page number only once, even if loadNewPage runs again for it.
			if (statisticsPage != mNextPage) {
				statisticsEvent("shoplist", "shoplist_next", mIsInMapMode ? "map" : "list", 0);
				statisticsPage = mNextPage;
			}
			return super.loadNewPage();
		}

		int statisticsPage;
	}

}

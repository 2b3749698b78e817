/*
 * Shows a route between the "from" and "to" objects passed in the activity intent, both as a map
 * with a step popup and as a list, switched by a flip animation. The action bar list picks walking
 * or driving and calls readRouteData, and handlerResult then parses the first leg of the first
 * route into mSteps, the headings and the list adapter. The previous and next buttons move
 * mStepIndex, and handlerStep redraws the step overlay and popup from it. The route-mode button
 * toggles a location-following map rotated by the orientation sensor. Its sensor and location
 * registrations are undone by stopRouteMode or onDestroy.
 */
package com.dianping.am.poi.line;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dianping.am.R;
import com.dianping.am.base.BasicAdapter;
import com.dianping.am.widget.FlipAnimator;
import com.dianping.archive.DPObject;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.map.IGeoPoint;
import com.dianping.map.IMapViewLayoutParams;
import com.dianping.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class POILineFragment extends RouteMapFragment implements
		ActionBar.OnNavigationListener, View.OnClickListener, LocationListener {

	private static final String LOG_TAG = POILineFragment.class
			.getSimpleName();
	private View mContainer;
	private View mMapMode, mListMode;
	private TextView mMapHead, mListHead;
	private ImageView mPreStep, mNextStep, mRouteMode, mMyLocation;
	private ListView mListView;
	private JSONArray mSteps;
	private RouteOverlay mRouteNowOverlay;
	/**
	 * Step cursor: -2 means nothing is selected (set by reset), -1 is the start point,
	 * 0..mSteps.length()-1 are route steps, and mSteps.length() is the end point.
	 */
	private int mStepIndex = -2;
	private RotateFrameLayout mRotateLay;
	private SensorManager mSensorManager;
	/**
	 * Tells whether the orientation sensor and location listener are active, so onDestroy and the
	 * toggle button know to unregister them.
	 */
	private boolean isInRouteMode;

	/**
	 * Bubble showing the selected step's text; handlerStep anchors it to the step's first point.
	 */
	private View mPopView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("线路");
		ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(
				getSupportActionBar().getThemedContext(),
				R.array.route_mode, R.layout.sherlock_spinner_item);
		list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setListNavigationCallbacks(list, this);
		mSensorManager = (SensorManager) getActivity().getSystemService(
				Context.SENSOR_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, savedInstanceState);
		mContainer = view;
		mMapMode = view.findViewById(R.id.poi_line_map_mode);
		mListMode = view.findViewById(R.id.poi_line_list_mode);
		mMapHead = (TextView) view.findViewById(R.id.poi_line_map_head);
		mPreStep = (ImageView) view.findViewById(R.id.poi_line_pre_step);
		mPreStep.setOnClickListener(this);
		mNextStep = (ImageView) view.findViewById(R.id.poi_line_next_step);
		mNextStep.setOnClickListener(this);
		mRouteMode = (ImageView) view.findViewById(R.id.poi_line_route_mode);
		mRouteMode.setOnClickListener(this);
		mMyLocation = (ImageView) view.findViewById(R.id.mylocation);
		mRotateLay = (RotateFrameLayout) view.findViewById(R.id.map_container);

		// Inflated without a parent and added to the map at bottom centre, then hidden until a
		// step is chosen.
		mPopView = inflater.inflate(R.layout.layout_poi_line_pop, null);
		mapView().addView(
				mPopView,
				createMapViewLayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, null, Gravity.BOTTOM
								| Gravity.CENTER_HORIZONTAL));
		mPopView.setVisibility(View.GONE);

		mListHead = (TextView) view.findViewById(R.id.poi_line_list_head);
		mListView = (ListView) view.findViewById(R.id.poi_line_list);
		return view;
	}

	@Override
	public int layoutResId() {
		return R.layout.fragment_poi_line;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mapView().setBuiltInZoomControls(false);
		// The adapter's first and last rows and the popup read "Address" from mFrom and "Name"
		// from mTo, so both must be present before any result arrives.
		mFrom = (DPObject) getActivity().getIntent().getParcelableExtra("from");
		mTo = (DPObject) getActivity().getIntent().getParcelableExtra("to");
		reset();
		// "walking" matches spinner position 0, which the action bar list shows first.
		readRouteData("walking");
	}

	@Override
	public void onDestroy() {
		if (isInRouteMode) {
			mSensorManager.unregisterListener(mRotateLay);
		}
		locationService().removeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("列表模式").setIcon(R.drawable.ic_action_map)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the "列表模式" item is added here; "地图模式" is also accepted so the same toggle works
		// whichever title the item carries.
		if ("列表模式".equals(item.getTitle()) || "地图模式".equals(item.getTitle())) {
			FlipAnimator animator = new FlipAnimator(mMapMode, mListMode,
					mMapMode.getWidth() / 2, mMapMode.getHeight() / 2);
			// Run the flip backwards when the list is showing, so it turns back to the map.
			if (mMapMode.getVisibility() == View.GONE) {
				animator.reverse();
			}
			mContainer.startAnimation(animator);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		String mode = itemPosition == 0 ? "walking" : "driving";
		readRouteData(mode);
		reset();
		return true;
	}

	@Override
	protected void handlerResult(JSONObject result) throws JSONException {
		super.handlerResult(result);
		// Only the first route and its first leg are used; a missing or empty "routes" or "legs"
		// array throws JSONException to the caller.
		JSONObject leg = result.getJSONArray("routes").getJSONObject(0)
				.getJSONArray("legs").getJSONObject(0);
		String headResult = "全程约" + leg.getJSONObject("distance").getString("text")
				+ "，耗时约" + leg.getJSONObject("duration").getString("text");
		mMapHead.setText(headResult);
		mListHead.setText(headResult);
		mMapHead.setVisibility(View.VISIBLE);
		mListHead.setVisibility(View.VISIBLE);
		mSteps = leg.getJSONArray("steps");
		// Right after reset mStepIndex is -2, so getStepPoints returns null and the overlay is
		// built with no points until a step is chosen.
		List<IGeoPoint> points = getStepPoints(mStepIndex);
		mRouteNowOverlay = new RouteOverlay(this, points, 0xC8A400);
		ListModeAdapter adapter = new ListModeAdapter();
		adapter.setData(mSteps);
		mListView.setAdapter(adapter);
	}

	/**
	 * Lists the start, every step and the end as rows, rebuilt whenever setData receives a new
	 * steps array.
	 */
	class ListModeAdapter extends BasicAdapter {
		JSONArray mData;

		public void setData(JSONArray data) {
			mData = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			if (mData != null) {
				// Two extra rows for the start and end. With 3 steps there are 5 rows, and rows
				// 1..3 map to steps 0..2.
				return mData.length() + 2;
			}
			return 0;
		}

		@Override
		public Step getItem(int position) {
			Step step = null;
			if (position == 0) {
				step = new Step("起点位置", mFrom.getString("Address"));
			} else if (position == getCount() - 1) {
				step = new Step("终点位置", mTo.getString("Name"));
			} else {
				try {
					// Reads mSteps rather than mData; handlerResult passes the same array to both.
					JSONObject jsonStep = mSteps.getJSONObject(position - 1);
					boolean iswalking = "WALKING".equals(jsonStep
							.getString("travel_mode"));
					String title = jsonStep.getString("html_instructions");
					String subTitle = (iswalking ? "步行约" : "行驶约")
							+ jsonStep.getJSONObject("distance").getString(
									"text")
							+ "，耗时约"
							+ jsonStep.getJSONObject("duration").getString(
									"text");
					step = new Step(title, subTitle);
				} catch (JSONException e) {
					Log.e(LOG_TAG, "Json parse error", e);
				}
			}
			return step;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled view is reused only if it carries the "STEP" tag; others, such as failed
			// views, are inflated again.
			if (view == null || !"STEP".equals(view.getTag())) {
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.list_item_poi_line_list_mode, parent, false);
				view.setTag("STEP");
			}
			Step step = getItem(position);
			if (step == null) {
				// getItem returns null when a step's JSON cannot be parsed, so that row shows an
				// error view instead.
				view = getFailedView("数据解析错误", null, parent, convertView);
			} else {
				// Only the start and end rows show the icon; step rows keep its space hidden with
				// INVISIBLE.
				if (position != 0 && position != getCount() - 1) {
					view.findViewById(R.id.icon).setVisibility(View.INVISIBLE);
				} else {
					view.findViewById(R.id.icon).setVisibility(View.VISIBLE);
				}
				((TextView) view.findViewById(R.id.title)).setText(Html
						.fromHtml(step.getTitle()));
				((TextView) view.findViewById(R.id.subTitle)).setText(step
						.getSubTitle());
			}
			return view;
		}
	}

	class Step {
		String mTitle, mSubTitle;

		public Step(String title, String subTitle) {
			mTitle = title;
			mSubTitle = subTitle;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getSubTitle() {
			return mSubTitle;
		}
	}

	/**
	 * Clears the step selection, map overlays and popup, and disables both buttons until
	 * routeResult enables next.
	 */
	private void reset() {
		mStepIndex = -2;
		mapView().clearOverlay();
		mPreStep.setEnabled(false);
		mNextStep.setEnabled(false);
		mPopView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.poi_line_pre_step) {
			// The previous button stops at -1 (start); the next button below stops at
			// mSteps.length() (end). From -2, the first "next" moves to -1.
			if (mStepIndex > -1) {
				mStepIndex--;
			}
			handlerStep();
		} else if (v.getId() == R.id.poi_line_next_step) {
			if (mStepIndex < mSteps.length()) {
				mStepIndex++;
			}
			handlerStep();
		} else if (v.getId() == R.id.poi_line_route_mode) {
			if (!isInRouteMode) {
				startRouteMode();
			} else {
				stopRouteMode();
			}
		}
	}

	private void startRouteMode() {
		// Enlarge the map container to its diagonal so rotation leaves no empty corners
		int radius = (int) Math.sqrt(Math
				.pow(mRotateLay.getHeight() / 2, 2d)
				+ Math.pow(mRotateLay.getWidth() / 2, 2d));
		// The side is twice the half-diagonal. For a 600×800 layout: sqrt(300²+400²)=500, giving a
		// 1000×1000 square.
		mRotateLay.setLayoutParams(new FrameLayout.LayoutParams(radius * 2,
				radius * 2, Gravity.CENTER));
		LocationService locationService = locationService();
		if (locationService.hasLocation()) {
			// Coordinates go to integer microdegrees, e.g. 31.2304 becomes 31230400.
			int lat = (int) (locationService.location().getDouble("OffsetLat") * 1000000);
			int lon = (int) (locationService.location().getDouble("OffsetLng") * 1000000);
			mapView().getController().setCenter(createGeoPoint(lat, lon));
			mapView().getController().setZoom(18);
			mapView().setClickable(false);
			mapView().removeOverlay(mRouteNowOverlay);
			mMyLocation.setVisibility(View.VISIBLE);
			mPopView.setVisibility(View.GONE);
			// mRotateLay receives orientation events itself and rotates the map container with
			// them.
			mSensorManager.registerListener(mRotateLay,
					mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					SensorManager.SENSOR_DELAY_NORMAL);
			isInRouteMode = true;
		} else {
			// Refreshes only after a failed lookup; otherwise it waits for the lookup already
			// running.
			if (locationService().status() == LocationService.STATUS_FAILED) {
				locationService().refresh();
			}
			Toast.makeText(getActivity(), "开始确认您的位置信息，请稍候...", Toast.LENGTH_LONG)
					.show();
		}
		// Registered in both branches, so when a location arrives later onLocationChanged calls
		// startRouteMode again, this time in the located branch.
		locationService().addListener(this);
	}

	private void stopRouteMode() {
		mRotateLay.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				Gravity.CENTER));
		mRotateLay.invalidate();
		mMyLocation.setVisibility(View.GONE);
		// Restores the map's square back to full size, then passes the whole route's points to
		// adjustMapView.
		adjustMapView(mAllPolyPoints);
		mapView().setClickable(true);
		mSensorManager.unregisterListener(mRotateLay);
		mRotateLay.reset();
		locationService().removeListener(this);
		isInRouteMode = false;
	}

	private void handlerStep() {
		// Stepping moves the map to the step, so the rotating, location-following mode is left
		// first.
		if (isInRouteMode) {
			stopRouteMode();
		}
		// Button states follow the index: previous is disabled at the start (-1), next at the end
		// (mSteps.length()).
		if (mStepIndex == -1) {
			mPreStep.setEnabled(false);
			mapView().removeOverlay(mRouteNowOverlay);
		} else {
			mPreStep.setEnabled(true);
			mapView().addOverlay(mRouteNowOverlay);
		}
		if (mStepIndex == mSteps.length()) {
			mNextStep.setEnabled(false);
			mapView().removeOverlay(mRouteNowOverlay);
		} else {
			mNextStep.setEnabled(true);
			mapView().addOverlay(mRouteNowOverlay);
		}

		List<IGeoPoint> points = getStepPoints(mStepIndex);
		mRouteNowOverlay.setPoints(points);
		// points is null only when the index is outside -1..mSteps.length() or the step's
		// locations could not be parsed.
		if (points != null) {
			mapView().getController().setZoom(18);
			mapView().getController().animateTo(points.get(0));
			mapView().invalidate();
			TextView title = (TextView) mPopView.findViewById(R.id.title);
			TextView subTitle = (TextView) mPopView.findViewById(R.id.subTitle);
			// At the start and end the popup shows the place's address or name rather than a step
			// instruction.
			if (mStepIndex == -1 && points.size() > 0) {
				title.setText("起点位置");
				subTitle.setText(mFrom.getString("Address"));
			} else if (mStepIndex == mSteps.length() && points.size() > 0) {
				title.setText("终点位置");
				subTitle.setText(mTo.getString("Name"));
			} else {
				try {
					JSONObject step = mSteps.getJSONObject(mStepIndex);
					boolean iswalking = "WALKING".equals(step
							.getString("travel_mode"));
					title.setText(Html.fromHtml(step
							.getString("html_instructions")));

					subTitle.setText((iswalking ? "步行约" : "行驶约")
							+ step.getJSONObject("distance").getString("text")
							+ "，耗时约"
							+ step.getJSONObject("duration").getString("text"));
				} catch (JSONException e) {
					Log.e(LOG_TAG, "Json parse error", e);
					// Returns before the popup is moved or shown, so the popup keeps its previous
					// position and visibility.
					return;
				}
			}
			// 显示气泡
			IMapViewLayoutParams popLP = createMapViewLayoutParams(mPopView
					.getLayoutParams());
			// The bubble is pinned to the first point of the step, the same point the map animates
			// to.
			popLP.setPoint(points.get(0));
			mapView().updateViewLayout(mPopView,
					(LayoutParams) popLP.real());
			mPopView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns one point for the start (-1) or the end (mSteps.length()), the polyline section
	 * between a step's start_location and end_location, or null for other indexes or on a parse
	 * error.
	 */
	private List<IGeoPoint> getStepPoints(int stepIndex) {
		List<IGeoPoint> points = null;
		if (stepIndex > mSteps.length() || stepIndex < -1)
			return points;
		if (stepIndex == -1) {
			points = new ArrayList<IGeoPoint>();
			points.add(mStartGP);
		} else if (stepIndex == mSteps.length()) {
			points = new ArrayList<IGeoPoint>();
			points.add(mEndGP);
		} else {
			try {
				JSONObject startPoint = mSteps.getJSONObject(stepIndex)
						.getJSONObject("start_location");
				JSONObject endPoint = mSteps.getJSONObject(stepIndex)
						.getJSONObject("end_location");
				// Step coordinates are scaled by 1E6, the same microdegree scale used for
				// mAllPolyPoints, so the equals matching in getPointsBetween can find them.
				points = getPointsBetween(
						mAllPolyPoints,
						createGeoPoint(
								(int) (startPoint.getDouble("lat") * 1E6),
								(int) (startPoint.getDouble("lng") * 1E6)),
						createGeoPoint((int) (endPoint.getDouble("lat") * 1E6),
								(int) (endPoint.getDouble("lng") * 1E6)));
			} catch (Exception e) {
				Log.e(LOG_TAG, "getStepPoints failed", e);
			}

		}
		return points;
	}

	/**
	 * Collects the stretch of the route from start to end, both included, matched with equals. For
	 * all=[A,S,B,E,C] it returns [S,B,E]. If fewer than two points are collected, start and end
	 * are appended so the overlay always has a line to draw.
	 */
	private List<IGeoPoint> getPointsBetween(List<IGeoPoint> all,
			IGeoPoint start, IGeoPoint end) {
		List<IGeoPoint> points = new ArrayList<IGeoPoint>();
		boolean isBetween = false;
		for (IGeoPoint gp : all) {
			if (gp.equals(start)) {
				isBetween = true;
			} else if (gp.equals(end)) {
				isBetween = false;
				points.add(gp);
			}
			if (isBetween) {
				points.add(gp);
			}
		}
		if (points.size() < 2) {
			points.add(start);
			points.add(points.size(), end);
		}
		return points;
	}

	@Override
	protected void routeResult(boolean success, Object result) {
		// On success only next is enabled, because mStepIndex is -2 and nothing comes before the
		// first step.
		addPinOverlay();
		if (success) {
			mPreStep.setEnabled(false);
			mNextStep.setEnabled(true);
		}
	}

	@Override
	public void onLocationChanged(LocationService sender) {
		// On the first fix after the button is pressed, route mode is entered; later fixes only
		// pan the map to the new position.
		if (sender.hasLocation()) {
			if (!isInRouteMode) {
				startRouteMode();
			} else {
				int lat = (int) (sender.location().getDouble("OffsetLat") * 1E6);
				int lon = (int) (sender.location().getDouble("OffsetLng") * 1E6);
				mapView().getController().animateTo(createGeoPoint(lat, lon));
			}
		}
	}
}

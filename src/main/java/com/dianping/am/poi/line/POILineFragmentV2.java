/*
 * Shows a route between the origin and destination for walking or driving, either on a map or as a
 * list, and flips between the two with an options menu item. When route JSON arrives,
 * handlerResult keeps the first leg's steps, fills both header lines, and builds the list adapter
 * and the overlay that highlights one step. The previous and next buttons move mStepIndex through
 * the start point, each step and the end point. handlerStep then redraws the highlight, recentres
 * the map and moves the popup onto that position. Changing travel mode or tapping my-location
 * returns stepping to the unselected state.
 */
package com.dianping.am.poi.line;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dianping.am.R;
import com.dianping.am.base.BasicAdapter;
import com.dianping.am.util.Utils;
import com.dianping.am.widget.FlipAnimator;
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

public class POILineFragmentV2 extends RouteMapFragment implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, LocationListener {
	private static final String LOG_TAG = POILineFragmentV2.class.getSimpleName();
	private ListView mListView;
	private ImageView mPreStep;
	private ImageView mNextStep;
	private ImageView mMyLocation;
	/**
	 * True while the map view is the one shown; set when the menu is built and toggled by the menu
	 * item, and only used to label statistics events.
	 */
	protected boolean mIsInMapMode;
	private RadioGroup mModeGroup;
	private TextView mMapHead;
	private TextView mListHead;
	private View mMapMode;
	private View mListMode;
	/**
	 * Parent of the map and list views; the flip animation runs on it so both halves turn
	 * together.
	 */
	private View mContainer;
	/**
	 * Popup placed on the map at the selected position's first point, hidden while nothing is
	 * selected.
	 */
	private View mPopView;

	/**
	 * Steps of the first leg of the first route, null until a result arrives; the next button does
	 * nothing while it is null.
	 */
	private JSONArray mSteps;
	/**
	 * Selected position: -2 nothing selected, -1 the start point, 0 to mSteps.length()-1 a step,
	 * mSteps.length() the end point.
	 */
	private int mStepIndex = -2;
	/**
	 * Overlay drawing the selected position's points, created anew by each handlerResult.
	 */
	private RouteOverlay mRouteNowOverlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.tip_line));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, savedInstanceState);
		mContainer = view.findViewById(R.id.poi_line_container);
		mMapMode = view.findViewById(R.id.poi_line_map_mode);
		mListMode = view.findViewById(R.id.poi_line_list_mode);
		mModeGroup = (RadioGroup) view.findViewById(R.id.line_mode_group);
		mModeGroup.setOnCheckedChangeListener(this);
		mMapHead = (TextView) view.findViewById(R.id.poi_line_map_head);
		mPreStep = (ImageView) view.findViewById(R.id.poi_line_pre_step);
		mPreStep.setOnClickListener(this);
		mNextStep = (ImageView) view.findViewById(R.id.poi_line_next_step);
		mNextStep.setOnClickListener(this);
		mMyLocation = (ImageView) view.findViewById(R.id.poi_line_my_location);
		mMyLocation.setOnClickListener(this);
		// Added to the map view with bottom-centre gravity and kept hidden until handlerStep
		// anchors it to a point.
		mPopView = inflater.inflate(R.layout.layout_poi_line_pop, null);
		mapView().addView(mPopView, createMapViewLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, null, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		mPopView.setVisibility(View.GONE);

		mListHead = (TextView) view.findViewById(R.id.poi_line_list_head);
		mListView = (ListView) view.findViewById(R.id.poi_line_list);
		return view;
	}

	@Override
	public int layoutResId() {
		return R.layout.fragment_poi_line_v2;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mapView().setBuiltInZoomControls(false);
		// Runs before the first route is read so mStepIndex is -2 when handlerResult builds the
		// step overlay.
		resetStep();
		readRouteData("walking");
		mModeGroup.check(R.id.line_mode_byfoot);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(getResources().getString(R.string.tip_model_list)).setIcon(R.drawable.ic_action_list)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// The menu starts with the switch-to-list item, so the map is the view showing.
		mIsInMapMode = true;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (getResources().getString(R.string.tip_model_list).equals(item.getTitle())
				|| getResources().getString(R.string.tip_model_map).equals(item.getTitle())) {
			// Flips between the two views around the map view's centre; reversed when the map half
			// is already hidden, so the turn goes back to the map.
			FlipAnimator animator = new FlipAnimator(mMapMode, mListMode, mMapMode.getWidth() / 2,
					mMapMode.getHeight() / 2);
			if (mMapMode.getVisibility() == View.GONE) {
				animator.reverse();
			}
			mContainer.startAnimation(animator);
			// The item's current title tells which way the switch went: the list title means the
			// list is now shown, so the item is relabelled to switch back to the map.
			if (getResources().getString(R.string.tip_model_list).equals(item.getTitle())) {
				item.setTitle(getResources().getString(R.string.tip_model_map));
				item.setIcon(R.drawable.ic_action_map);
				mIsInMapMode = false;
				statisticsEvent("route", "route_switch", "列表", 0);
			} else {
				item.setTitle(getResources().getString(R.string.tip_model_list));
				mIsInMapMode = true;
				item.setIcon(R.drawable.ic_action_list);
				statisticsEvent("route", "route_switch", "地图", 0);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns to the unselected state: only next is enabled, and its first press moves to the
	 * start point (-1).
	 */
	private void resetStep() {
		mStepIndex = -2;
		mPreStep.setEnabled(false);
		mNextStep.setEnabled(true);
		mPopView.setVisibility(View.GONE);
		if (mRouteNowOverlay != null) {
			mapView().removeOverlay(mRouteNowOverlay);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.poi_line_pre_step) {
			// The lowest position this button reaches is -1, the start point.
			if (mStepIndex > -1) {
				mStepIndex--;
			}
			handlerStep();
			statisticsEvent("route", "route_map_step", "", 1);
		} else if (v.getId() == R.id.poi_line_next_step) {
			if (mSteps != null) {
				// Stops at mSteps.length(), the end point; e.g. with 3 steps, presses go -2, -1,
				// 0, 1, 2, 3 and then stay at 3.
				if (mStepIndex < mSteps.length()) {
					mStepIndex++;
				}
				handlerStep();
				statisticsEvent("route", "route_map_step", "", 2);
			}
		} else if (v.getId() == R.id.poi_line_my_location) {
			// Without a fix it explains why: still locating, or unavailable; only a failed service
			// is asked to refresh.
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
			// Clears any selected step in both cases.
			resetStep();
			statisticsEvent("route", "route_map_locate", "", 0);
		}
	}

	/**
	 * Brings buttons, highlight, camera and popup in line with mStepIndex; callers set mStepIndex
	 * first, and mSteps must be non-null.
	 */
	private void handlerStep() {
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
		// Null for an index outside -1..mSteps.length() or a step whose coordinates failed to
		// parse; then the camera and popup are left unchanged.
		List<IGeoPoint> points = getStepPoints(mStepIndex);
		mRouteNowOverlay.setPoints(points);
		if (points != null) {
			// Zooms to a fixed level 18 and centres on the position's first point.
			mapView().getController().setZoom(18);
			mapView().getController().animateTo(points.get(0));
			mapView().invalidate();
			TextView title = (TextView) mPopView.findViewById(R.id.title);
			TextView subTitle = (TextView) mPopView.findViewById(R.id.subTitle);

			// Start and end show the origin's address and the destination's name; a step shows its
			// instruction with HTML turned to text, and a subtitle of the walking or driving
			// label, distance, a full-width comma, time label and duration.
			if (mStepIndex == -1 && points.size() > 0) {
				title.setText(getResources().getString(R.string.tip_line_startpoint));
				subTitle.setText(mFrom.getString("Address"));
			} else if (mStepIndex == mSteps.length() && points.size() > 0) {
				title.setText(getResources().getString(R.string.tip_line_endpoint));
				subTitle.setText(mTo.getString("Name"));
			} else {
				try {
					JSONObject step = mSteps.getJSONObject(mStepIndex);
					boolean isWalking = "WALKING".equals(step.getString("travel_mode"));
					title.setText(Utils.Html2Text(step.getString("html_instructions")));
					subTitle.setText(new StringBuilder(isWalking ? getResources().getString(
							R.string.tip_line_byfoot_about) : getResources().getString(R.string.tip_line_bycar_about))
							.append(step.getJSONObject("distance").getString("text")).append("，")
							.append(getResources().getString(R.string.tip_line_times_about))
							.append(step.getJSONObject("duration").getString("text")).toString());
				} catch (JSONException e) {
					Log.e(LOG_TAG, "Json parse error", e);
					// A malformed step returns before the popup is moved or shown.
					return;
				}
			}

			// Copies the popup's layout params, anchors them at the first point and applies them
			// before showing the popup.
			final IMapViewLayoutParams popLP = createMapViewLayoutParams(mPopView.getLayoutParams());
			popLP.setPoint(points.get(0));
			mapView().updateViewLayout(mPopView, (ViewGroup.LayoutParams) popLP.real());
			mPopView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns a one-element list with the start or end geo point for -1 or mSteps.length(), the
	 * polyline segment for a step, and null outside -1..mSteps.length(), including the unselected
	 * -2.
	 */
	private List<IGeoPoint> getStepPoints(int stepIndex) {
		if (stepIndex > mSteps.length() || stepIndex < -1) {
			return null;
		}

		List<IGeoPoint> points = null;
		if (stepIndex == -1) {
			points = new ArrayList<IGeoPoint>();
			points.add(mStartGP);
		} else if (stepIndex == mSteps.length()) {
			points = new ArrayList<IGeoPoint>();
			points.add(mEndGP);
		} else {
			JSONObject startPoint = null;
			try {
				startPoint = mSteps.getJSONObject(stepIndex).getJSONObject("start_location");
				JSONObject endPoint = mSteps.getJSONObject(stepIndex).getJSONObject("end_location");
				// Step coordinates in degrees are scaled by 1E6 and truncated to ints to build the
				// geo points that getPointsBetween compares with equals; e.g. lat 31.5 becomes
				// 31500000.
				points = getPointsBetween(mAllPolyPoints, createGeoPoint((int) (startPoint.getDouble("lat") * 1E6),
						(int) (startPoint.getDouble("lng") * 1E6)), createGeoPoint(
						(int) (endPoint.getDouble("lat") * 1E6), (int) (endPoint.getDouble("lng") * 1E6)));
			} catch (Exception e) {
				// Any failure leaves points null, so handlerStep skips the camera and popup
				// update.
				Log.e(LOG_TAG, "getStepPoints failed", e);
			}
		}
		return points;
	}

	/**
	 * Collects the polyline from the first point equal to start through the next point equal to
	 * end, both included; e.g. all = [A, S, B, E, C] gives [S, B, E]. If no end follows start, the
	 * run continues to the last point.
	 */
	private List<IGeoPoint> getPointsBetween(List<IGeoPoint> all, IGeoPoint start, IGeoPoint end) {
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
		// With fewer than two points found, start and end are appended; e.g. if neither is found
		// the result is [start, end].
		if (points.size() < 2) {
			points.add(start);
			points.add(points.size(), end);
		}
		return points;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Loads the chosen mode's route, clears every map overlay and returns to the unselected
		// state.
		if (checkedId == R.id.line_mode_byfoot) {
			readRouteData("walking");
			mapView().clearOverlay();
			resetStep();
			statisticsEvent("route", mIsInMapMode ? "route_map_method" : "route_list_method", "步行", 0);
		} else if (checkedId == R.id.line_mode_bycar) {
			readRouteData("driving");
			mapView().clearOverlay();
			resetStep();
			statisticsEvent("route", mIsInMapMode ? "route_map_method" : "route_list_method", "驱车", 0);
		}
	}

	@Override
	protected void handlerResult(JSONObject result) throws JSONException {
		super.handlerResult(result);

		// Only the first route and its first leg are used; a missing key throws JSONException to
		// the caller.
		JSONObject leg = result.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0);
		// Whole-route label, distance, full-width comma, time label, duration; the same text goes
		// to both headers.
		String headResult = new StringBuilder(getResources().getString(R.string.tip_line_allline_about)).append(
				leg.getJSONObject("distance").getString("text")).append("，")
				.append(getResources().getString(R.string.tip_line_times_about))
				.append(leg.getJSONObject("duration").getString("text")).toString();
		mMapHead.setText(headResult);
		mMapHead.setVisibility(View.VISIBLE);
		mListHead.setText(headResult);
		mListHead.setVisibility(View.VISIBLE);

		mSteps = leg.getJSONArray("steps");
		
		// Uses the points for the current mStepIndex; at -2 these are null, so the overlay starts
		// with no points.
		List<IGeoPoint> points = getStepPoints(mStepIndex);
		mRouteNowOverlay = new RouteOverlay(this, points, 0xC8A400);
		ListModeAdapter adapter = new ListModeAdapter();
		adapter.setData(mSteps);
		mListView.setAdapter(adapter);
	}

	@Override
	protected void routeResult(boolean success, Object result) {
		// Pins are added whether or not the request succeeded; only success sets the step buttons.
		addPinOverlay();
		if (success) {
			mPreStep.setEnabled(false);
			mNextStep.setEnabled(true);
		}
	}

	/**
	 * 列表模式数据适配器
	 *
	 */
	class ListModeAdapter extends BasicAdapter {
		/**
		 * Same array as mSteps once handlerResult sets it; getItem reads the step rows from
		 * mSteps.
		 */
		JSONArray mData;

		public void setData(JSONArray data) {
			mData = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Two extra rows for the start and end points; e.g. 4 steps give 6 rows, rows 1 to 4
			// showing steps 0 to 3. No data gives an empty list.
			return mData != null ? mData.length() + 2 : 0;
		}

		@Override
		public Step getItem(int position) {
			// Stays null when a step's JSON cannot be read; getView then shows an error row.
			Step step = null;
			if (position == 0) {
				step = new Step(getResources().getString(R.string.tip_line_startpoint), mFrom.getString("Address"));
			} else if (position == getCount() - 1) {
				step = new Step(getResources().getString(R.string.tip_line_endpoint), mTo.getString("Name"));
			} else {
				try {
					JSONObject stepObj = mSteps.getJSONObject(position - 1);
					boolean isWalking = "WALKING".equals(stepObj.getString("travel_mode"));
					String title = Utils.Html2Text(stepObj.getString("html_instructions"));
					String subTitle = new StringBuilder(isWalking ? getResources().getString(
							R.string.tip_line_byfoot_about) : getResources()
							.getString(R.string.tip_line_bycar_about)).append(
							stepObj.getJSONObject("distance").getString("text")).append("，")
							.append(getResources().getString(R.string.tip_line_times_about))
							.append(stepObj.getJSONObject("duration").getString("text")).toString();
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
			// Only a convertView carrying the STEP tag set here is reused; anything else is
			// replaced with a fresh row.
			if (view == null || !"STEP".equals(view.getTag())) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_poi_line_list_mode, parent, false);
				view.setTag("STEP");
			}
			Step step = getItem(position);
			if (step == null) {
				view = getFailedView(getResources().getString(R.string.tip_data_error), null, parent, convertView);
			} else {
				// The icon marks only the start and end rows; INVISIBLE keeps its space so the
				// step text stays aligned.
				if (position == 0 || position == getCount() - 1) {
					view.findViewById(R.id.icon).setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.icon).setVisibility(View.INVISIBLE);
				}
				((TextView) view.findViewById(R.id.title)).setText(step.getTitle());
				((TextView) view.findViewById(R.id.subTitle)).setText(step.getSubTitle());
			}
			return view;
		}

	}

	/**
	 * 步骤实体类
	 *
	 */
	class Step {
		/**
		 * Title and subtitle of one list row.
		 */
		String mTitle;
		String mSubTitle;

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

}

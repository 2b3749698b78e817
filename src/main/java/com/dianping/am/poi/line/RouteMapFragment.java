/*
 * Subclasses call readRouteData with a mode, and directions turns the server's answer into JSON.
 * handlerResult then fills mAllPolyPoints, mStartGP and mEndGP from it, and routeResult reports
 * success with the JSON, or failure with an error message. Only one route request is in flight: a
 * new call or onDestroy aborts the old one, and the handler ignores any other request. Location
 * updates reach a MyLocationOverlay from onActivityCreated until onDestroy.
 */
package com.dianping.am.poi.line;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.dianping.am.app.AMMapFragment;
import com.dianping.am.widget.MyLocationOverlay;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.map.IGeoPoint;
import com.dianping.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A map with the route from mFrom (extra "from": OffsetLat/OffsetLng) to the shop mTo (extra "to":
 * Latitude/Longitude). The route comes from direction.bin and is handed to handlerResult in the
 * Directions shape: routes[0].legs[0] {distance, duration, steps[] {travel_mode,
 * html_instructions, distance, duration, start_location, end_location, polyline.points}}.
 */
public abstract class RouteMapFragment extends AMMapFragment implements LocationListener {

	private static final String LOG_TAG = RouteMapFragment.class.getSimpleName();

	protected DPObject mFrom;
	protected DPObject mTo;
	/**
	 * Cleared and refilled by each handlerResult; the same list instance is kept for the
	 * fragment's life.
	 */
	protected List<IGeoPoint> mAllPolyPoints = new ArrayList<IGeoPoint>();
	protected IGeoPoint mStartGP;
	protected IGeoPoint mEndGP;
	protected MyLocationOverlay mMyLocOverlay;

	private MApiRequest mRouteRequest;
	/**
	 * Kept so the answer is converted with the matching speed and mode label.
	 */
	private String mMode;

	private final MApiRequestHandler mRouteHandler = new MApiRequestHandler() {
		@Override
		public void onRequestStart(MApiRequest req) {
		}

		@Override
		public void onRequestProgress(MApiRequest req, int count, int total) {
		}

		@Override
		public void onRequestFinish(MApiRequest req, MApiResponse resp) {
			// An answer to a request that was aborted or replaced by a newer readRouteData call is
			// dropped, so a stale route never overwrites the current one.
			if (req != mRouteRequest)
				return;
			mRouteRequest = null;
			// Any error while converting or reading the answer, such as a malformed number in a
			// polyline, lands in the catch and reports failure with no result.
			try {
				JSONObject route = directions((DPObject) resp.result(), "walking".equals(mMode));
				handlerResult(route);
				routeResult(true, route);
			} catch (Exception e) {
				Log.e(LOG_TAG, "no route", e);
				routeResult(false, null);
			}
		}

		@Override
		public void onRequestFailed(MApiRequest req, MApiResponse resp) {
			if (req != mRouteRequest)
				return;
			mRouteRequest = null;
			routeResult(false, resp.message());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getActivity().getIntent();
		mFrom = intent.getParcelableExtra("from");
		mTo = intent.getParcelableExtra("to");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The overlay must exist before the listener is added, because onLocationChanged uses it;
		// a location already held is shown at once.
		mMyLocOverlay = new MyLocationOverlay(this);
		locationService().addListener(this);
		if (locationService().hasLocation())
			mMyLocOverlay.onLocationChanged(locationService().location());
	}

	@Override
	public void onDestroy() {
		locationService().removeListener(this);
		if (mRouteRequest != null)
			mapiService().abort(mRouteRequest, mRouteHandler, true);
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(LocationService sender) {
		if (sender.hasLocation())
			mMyLocOverlay.onLocationChanged(sender.location());
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	/** Asks for the route from mFrom to mTo, "walking" or "driving". */
	protected void readRouteData(String mode) {
		// Without both endpoints from the intent extras nothing is requested, and routeResult is
		// not called.
		if (mFrom == null || mTo == null)
			return;
		if (mRouteRequest != null)
			mapiService().abort(mRouteRequest, mRouteHandler, true);
		mMode = mode;
		// The start uses the offset coordinates of "from", the end the plain coordinates of "to";
		// navitype is 3 for "walking" and 2 for any other mode.
		mRouteRequest = BasicMApiRequest.mapiGet("http://m.api.maps-service.example/direction.bin?srclat="
				+ mFrom.getDouble("OffsetLat") + "&srclng=" + mFrom.getDouble("OffsetLng") + "&destlat="
				+ mTo.getDouble("Latitude") + "&destlng=" + mTo.getDouble("Longitude") + "&maptype=1&navitype="
				+ ("walking".equals(mode) ? 3 : 2), CacheType.NORMAL);
		mapiService().exec(mRouteRequest, mRouteHandler);
	}

	/** Reads the route's points, its start and its end. */
	protected void handlerResult(JSONObject result) throws JSONException {
		mAllPolyPoints.clear();
		// Expects the single route and leg that directions builds; each step's points are
		// "lat,lng" pairs joined by ";", and pieces without a comma are skipped.
		JSONArray steps = result.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0)
				.getJSONArray("steps");
		for (int i = 0; i < steps.length(); i++)
			for (String p : steps.getJSONObject(i).getJSONObject("polyline").getString("points").split(";"))
				if (p.contains(","))
					mAllPolyPoints.add(point(Double.parseDouble(p.split(",")[0]), Double.parseDouble(p.split(",")[1])));
		mStartGP = mAllPolyPoints.isEmpty() ? null : mAllPolyPoints.get(0);
		mEndGP = mAllPolyPoints.isEmpty() ? null : mAllPolyPoints.get(mAllPolyPoints.size() - 1);
	}

	protected abstract void routeResult(boolean success, Object result);

	/** Pins the route's start and end. */
	protected void addPinOverlay() {
		// The start goes on with the same OffsetLat/OffsetLng keys as the "from" extra, converted
		// back from micro-degrees, so 31230000 becomes 31.23.
		DPObject start = mStartGP == null ? null : new DPObject().edit()
				.putDouble("OffsetLat", mStartGP.getLatitudeE6() / 1E6)
				.putDouble("OffsetLng", mStartGP.getLongitudeE6() / 1E6).generate();
		showPins(start, mEndGP, false, false);
	}

	private IGeoPoint point(double lat, double lng) {
		// Degrees become micro-degrees truncated toward zero: 121.48 gives about 121480000, well
		// inside int range.
		return createGeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	/** direction.bin's Paths[0].Steps as a Directions route; distances measured along each step. */
	private static JSONObject directions(DPObject answer, boolean walking) throws JSONException {
		DPObject[] steps = answer.getArray("Paths")[0].getArray("Steps");
		JSONArray list = new JSONArray();
		double total = 0;
		// Speeds are in metres per second, because metres divided by them are passed to minutes as
		// seconds.
		double speed = walking ? 1.2 : 8;
		for (DPObject s : steps) {
			String[] pts = s.getString("Polyline").split(";");
			double meters = 0;
			for (int i = 1; i < pts.length; i++)
				meters += meters(pts[i - 1], pts[i]);
			total += meters;
			list.put(new JSONObject().put("travel_mode", walking ? "WALKING" : "DRIVING")
					.put("html_instructions", s.getString("Instruction"))
					.put("distance", text(Math.round(meters) + "米")).put("duration", minutes(meters / speed))
					.put("start_location", latLng(pts[0])).put("end_location", latLng(pts[pts.length - 1]))
					.put("polyline", new JSONObject().put("points", s.getString("Polyline"))));
		}
		JSONObject leg = new JSONObject().put("distance", text(Math.round(total) + "米"))
				.put("duration", minutes(total / speed)).put("steps", list);
		return new JSONObject().put("routes",
				new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(leg))));
	}

	private static JSONObject text(String text) throws JSONException {
		return new JSONObject().put("text", text);
	}

	private static JSONObject minutes(double seconds) throws JSONException {
		// Rounds to whole minutes with a floor of one: 500 metres on foot is 416.7 s, 6.94 min,
		// shown as 7, and a zero-length step still shows 1.
		return text(Math.max(1, Math.round(seconds / 60)) + "分钟");
	}

	private static JSONObject latLng(String p) throws JSONException {
		String[] ll = p.split(",");
		return new JSONObject().put("lat", Double.parseDouble(ll[0])).put("lng", Double.parseDouble(ll[1]));
	}

	private static double meters(String a, String b) {
		String[] p = a.split(","), q = b.split(",");
		double lat1 = Math.toRadians(Double.parseDouble(p[0])), lat2 = Math.toRadians(Double.parseDouble(q[0]));
		double dLng = Math.toRadians(Double.parseDouble(q[1]) - Double.parseDouble(p[1]));
		// Flat-earth approximation, with the longitude gap shrunk by the cosine of the mean
		// latitude and scaled by 6371000 m: points 0.001 degrees of latitude apart come out at
		// about 111 m.
		double x = dLng * Math.cos((lat1 + lat2) / 2), y = lat2 - lat1;
		return Math.sqrt(x * x + y * y) * 6371000;
	}
}

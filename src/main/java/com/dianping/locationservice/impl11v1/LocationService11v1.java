/*
 * Finds the device position by combining platform location fixes, GSM or CDMA cell towers and
 * Wi-Fi scans, sending them through the mapi service to a locate endpoint, then asking a
 * reverse-geocode endpoint for the address. The outer class holds the published state (status,
 * location, both coordinates, address, city), a short-lived cache of the last result, and the
 * listeners that dispatchChanged notifies. start and refresh create a Refresh handler bound to the
 * main looper; its delayed messages drive a locate attempt step by step, and cell, Wi-Fi and retry
 * events come back to it as messages. A Refresh stops acting once it is no longer the value of the
 * refresh field, which is how stop and refresh cancel an attempt. When the server returns several
 * candidates, a selection activity is launched and selectCoordinate feeds the choice back.
 */
package com.dianping.locationservice.impl11v1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.widget.Toast;

import com.dianping.app.DPApplication;
import com.dianping.app.Environment;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.StringInputStream;
import com.dianping.dataservice.http.BasicHttpRequest;
import com.dianping.dataservice.http.HttpRequest;
import com.dianping.dataservice.http.HttpRequestHandler;
import com.dianping.dataservice.http.HttpResponse;
import com.dianping.dataservice.http.HttpService;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiFormInputStream;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.model.GPSCoordinate;
import com.dianping.statistics.StatisticsService;
import com.dianping.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService11v1 implements LocationService, MApiRequestHandler {
	private static final String TAG = "location";
	/**
	 * Sent as the impl parameter of the locate request and added to log lines and to the address
	 * suffix that address() adds in debug builds.
	 */
	private static final int IMPL = 11;
	private LocationManager locationManager;
	private CellInfoManager cellInfoManager;
	private WifiInfoManager wifiInfoManager;
	private MApiService mapi;
	private HttpService http;
	private StatisticsService statistics;
	private Refresh refresh;

	/**
	 * start treats a value above 0 as already started, and stop treats a value below 0 as failed;
	 * the values come from the LocationService constants.
	 */
	private int status;
	private DPObject location;
	private GPSCoordinate realCoordinate;
	private GPSCoordinate offsetCoordinate;
	private String address;
	private DPObject city;

	/**
	 * Cache of the last published result: start reuses it inside its expiry window, a failed
	 * locate falls back to it only within the same session, and refresh() clears all three fields.
	 */
	private DPObject lastLocation;
	private long lastLocationMillis;
	private String lastLocationSession;

	/**
	 * The reverse-geocode request in flight; onRequestFinish matches responses against it by
	 * identity, so a response for a replaced request is ignored.
	 */
	private MApiRequest rgcRequest;

	private Context context;
	private final ArrayList<LocationListener> listeners = new ArrayList<LocationListener>();

	/**
	 * Registered by Refresh.start and unregistered by Refresh.stop; hands scan results to
	 * whichever Refresh is current at that moment.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action) && refresh != null)
				refresh.wifiScanResult(wifiInfoManager.getWifiInfos());
		}
	};

	/**
	 * The context must expose a public getService(String) method, looked up by reflection; any
	 * failure leaves the remaining services null, after which start fails if mapi or http is null,
	 * and a null statistics service just turns off reporting.
	 */
	public LocationService11v1(Context context) {
		this.context = context;
		try {
			@SuppressWarnings("rawtypes")
			Class applicationClass = context.getClass();
			@SuppressWarnings("unchecked")
			Method getService = applicationClass.getMethod("getService", new Class[] { String.class });
			mapi = (MApiService) getService.invoke(context, new Object[] { "mapi" });
			http = (HttpService) getService.invoke(context, new Object[] { "http" });
			statistics = (StatisticsService) getService.invoke(context, new Object[] { "statistics" });
		} catch (Exception e) {
			Log.e(TAG, "unable to get MApiService or HttpService or StatisticsService", e);
		}
	}

	@Override
	public int status() {
		return status;
	}

	@Override
	public boolean hasLocation() {
		return location != null;
	}

	@Override
	public DPObject location() {
		return location;
	}

	@Override
	public GPSCoordinate realCoordinate() {
		return realCoordinate;
	}

	@Override
	public GPSCoordinate offsetCoordinate() {
		return offsetCoordinate;
	}

	@Override
	public String address() {
		// When Log.LEVEL is below Integer.MAX_VALUE, a non-null address gets a suffix, so "X" is
		// returned as "X (impl 11v1)"; null stays null.
		return Log.LEVEL < Integer.MAX_VALUE ? (address == null ? null : address + " (impl " + IMPL + "v1)") : address;
	}

	@Override
	public DPObject city() {
		return city;
	}

	/**
	 * Any exception from the query is treated as the provider being disabled.
	 */
	private boolean isProviderEnabled(LocationManager locationManager, String provider) {
		boolean isEnabled = false;
		try {
			isEnabled = locationManager.isProviderEnabled(provider);
		} catch (Exception e) {
		}
		return isEnabled;
	}

	/**
	 * Reads the raw coordinate from Lat, Lng, Accuracy and Source, with a time offset of 0.
	 */
	private GPSCoordinate coordinate(DPObject location) {
		return location == null ? null : new GPSCoordinate(location.getDouble("Lat"), location.getDouble("Lng"), location.getInt("Accuracy"), 0, location.getString("Source"));
	}

	/**
	 * Same as coordinate() but uses the OffsetLat and OffsetLng fields; accuracy and source are
	 * shared with the raw coordinate.
	 */
	private GPSCoordinate offsetCoordinate(DPObject location) {
		return location == null ? null : new GPSCoordinate(location.getDouble("OffsetLat"), location.getDouble("OffsetLng"), location.getInt("Accuracy"), 0, location.getString("Source"));
	}

	/**
	 * Replaces any pending reverse-geocode request with a GET built from the raw coordinate;
	 * onRequestFinish applies the reply only while status is STATUS_LOCATED and a location is set.
	 */
	private void requestRgc() {

		if (mapi == null || location == null)
			return;
		if (rgcRequest != null)
			mapi.abort(rgcRequest, this, true);

		GPSCoordinate coord = coordinate(location);
		StringBuilder url = new StringBuilder("https://l.api.mapsvc.example/rgc.bin?");
		url.append("lat=").append(coord.latitudeString());
		url.append("&lng=").append(coord.longitudeString());
		url.append("&accuracy=").append(coord.accuracy());
		url.append("&source=").append(coord.source());
		rgcRequest = BasicMApiRequest.mapiGet(url.toString(), CacheType.NORMAL);
		mapi.exec(rgcRequest, this);

	}

	private String getSession() {
		return Environment.sessionId();
	}

	/**
	 * Returns true at once if already started. Returns false after publishing STATUS_FAILED when a
	 * service or manager is missing. Otherwise it either republishes a recent cached result or
	 * begins a non-forced Refresh.
	 */
	@Override
	public boolean start() {

		if (status > 0) {
			Log.i(TAG, IMPL + ":fail to start, already started");
			return true;
		}

		VersionUpdateFix.rmOldUpdateFiles(context);
		PersistentCacheFix.clearPersistentCacheOnce();

		// 如果mapi或者http为空，直接返回
		if (mapi == null || http == null) {
			Toast.makeText(context, "Location service is disabled.", Toast.LENGTH_SHORT).show();
			status = STATUS_FAILED;
			dispatchChanged();
			return false;
		}

		try {
			if (locationManager == null)
				locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (cellInfoManager == null)
				cellInfoManager = new CellInfoManager(context);
			if (wifiInfoManager == null)
				wifiInfoManager = new WifiInfoManager(context);
		} catch (Exception e) {
			status = STATUS_FAILED;
			dispatchChanged();
			Log.e(TAG, "unable to create LocationManager or CellInfoManager or WifiInfoManager", e);
			Toast.makeText(context, "Location service is unavilable.", Toast.LENGTH_SHORT).show();
			return false;
		}

		// Published state is cleared before choosing between cache and a fresh attempt, so
		// listeners never see the previous location while locating.
		status = STATUS_LOCATING;
		this.location = null;
		this.realCoordinate = null;
		this.offsetCoordinate = null;
		this.address = null;
		this.city = null;
		// The cache window is 30 s when Log.LEVEL is below Integer.MAX_VALUE, otherwise 300 s; a
		// result from 60 s ago is reused only under the 300 s window.
		long expire = Log.LEVEL < Integer.MAX_VALUE ? (30 * 1000l) : (300 * 1000l);
		long mills = System.currentTimeMillis();
		// The lastLocationMillis < mills test also rejects a timestamp that lies ahead of the
		// current clock.
		if (lastLocation != null && lastLocationMillis < mills && lastLocationMillis > mills - expire) {
			this.location = lastLocation;
			this.lastLocationSession = getSession();
			this.realCoordinate = coordinate(location);
			this.offsetCoordinate = offsetCoordinate(location);
			this.address = location.getString("Address");
			this.city = location.getObject("City");
			requestRgc();
			status = STATUS_LOCATED;
			Log.i(TAG, IMPL + ":use cached location " + this.location);
		} else {
			// Non-forced: the locate request does not wait for a platform fix and is sent with
			// action=loc.
			refresh = new Refresh(false);
			refresh.start();
		}

		dispatchChanged();
		return true;
	}

	@Override
	public void stop() {

		// A failed service just returns to idle; a started one is cancelled and cleared; any other
		// status is left untouched.
		if (status < 0) {
			status = STATUS_IDLE;
			dispatchChanged();
			Log.i(TAG, "stop, fail -> idle");
		} else if (status > 0) {
			if (refresh != null) {
				// Setting refresh to null makes any message still queued on the old handler stop
				// it and exit.
				refresh.stop();
				refresh = null;
			}
			if (rgcRequest != null && mapi != null) {
				mapi.abort(rgcRequest, this, true);
				rgcRequest = null;
			}
			this.location = null;
			this.realCoordinate = null;
			this.offsetCoordinate = null;
			this.address = null;
			this.city = null;
			status = STATUS_IDLE;
			dispatchChanged();
			Log.i(TAG, "stop");
		}

	}

	/**
	 * Records a refresh statistic and clears the cache, so neither start nor a failed locate can
	 * fall back to the old result; a service that is not started goes through start, and a running
	 * one restarts with a forced Refresh.
	 */
	@Override
	public boolean refresh() {

		if (statistics != null) {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(10);
			params.add(new BasicNameValuePair("trainid", "l"));
			params.add(new BasicNameValuePair("refresh", "1"));
			params.add(new BasicNameValuePair("status", String.valueOf(status)));
			if (location != null)
				params.add(new BasicNameValuePair("coord", coordinate(location).toString()));
			statistics.record(params);
			statistics.flush();
		}

		lastLocationMillis = 0;
		lastLocationSession = null;
		lastLocation = null;

		boolean ret = false;
		if (status < 1) {
			ret = start();
		} else {
			ret = true;
			status = STATUS_LOCATING;
			this.location = null;
			this.realCoordinate = null;
			this.offsetCoordinate = null;
			this.address = null;
			this.city = null;
			// The old handler is replaced just below, so its queued messages find refresh != this
			// and exit.
			if (refresh != null)
				refresh.stop();
			if (rgcRequest != null && mapi != null) {
				mapi.abort(rgcRequest, this, true);
				rgcRequest = null;
			}
			// Forced: the locate waits for a platform fix or the total timeout, is sent with
			// action=refresh, and may show the Wi-Fi toast.
			refresh = new Refresh(true);
			refresh.start();
			dispatchChanged();
		}
		return ret;
	}

	@Override
	public void addListener(LocationListener l) {
		listeners.add(l);
	}

	@Override
	public void removeListener(LocationListener l) {
		listeners.remove(l);
	}

	public void dispatchChanged() {
		for (LocationListener listener : listeners)
			listener.onLocationChanged(this);
	}

	/**
	 * Ignored unless the current Refresh is waiting for a choice. Picks the last candidate whose
	 * Source equals the coordinate's source, otherwise the first candidate, then schedules a step
	 * so handleMessage publishes it. The statistic label is "default" for accuracy 0 or a null
	 * coordinate, "none" for accuracy -1, and otherwise the coordinate's source.
	 */
	@Override
	public void selectCoordinate(int accuracy, GPSCoordinate coordinate) {

		if (refresh == null || refresh.wait4Select == false)
			return;

		DPObject selection = null;
		if (coordinate != null) {
			DPObject[] locations = refresh.locateResult.getArray("Locations");
			if (locations != null) {
				for (DPObject location : locations) {
					String source = location.getString("Source");
					if (source != null && source.equals(coordinate.source()))
						selection = location;
				}
			}
		}
		if (selection == null) {
			DPObject[] locations = refresh.locateResult.getArray("Locations");
			// With no candidates, selected stays null and the handler's selection branch does not
			// publish anything.
			selection = (locations == null || locations.length == 0) ? null : locations[0];
		}
		refresh.selected = selection;
		refresh.refresh(0);
		String source;
		if (accuracy == 0)
			source = "default";
		else if (accuracy == -1)
			source = "none";
		else if (coordinate == null)
			source = "default";
		else
			source = coordinate.source();
		doStatistics(refresh, source);
		Log.i(TAG, "select coord, source=" + source);

	}

	/**
	 * Reports every candidate as "lat,lng,accuracy,0,source", with candidates joined by '|',
	 * together with the chosen source, the server UUID and the raw cell and Wi-Fi strings, then
	 * flushes.
	 */
	private void doStatistics(Refresh r, String select) {

		if (statistics == null)
			return;

		StringBuilder sbc = new StringBuilder();
		DPObject[] locations = r.locateResult.getArray("Locations");
		if (locations != null) {
			for (DPObject location : locations) {
				if (sbc.length() > 0)
					sbc.append('|');
				GPSCoordinate coord = coordinate(location);
				sbc.append(coord.latitudeString()).append(',');
				sbc.append(coord.longitudeString()).append(',');
				sbc.append(coord.accuracy()).append(',');
				sbc.append('0').append(',');
				sbc.append(coord.source());
			}
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(10);
		params.add(new BasicNameValuePair("trainid", "l"));
		params.add(new BasicNameValuePair("select", select));
		if (r.locateResult.getString("UUID") != null)
			params.add(new BasicNameValuePair("uuid", r.locateResult.getString("UUID")));
		params.add(new BasicNameValuePair("coords", sbc.toString()));
		if (r.cells != null)
			params.add(new BasicNameValuePair("cells", r.cells.getInfoString()));
		if (r.cdmaCell != null)
			params.add(new BasicNameValuePair("cdma", r.cdmaCell.getInfoString()));
		if (r.wifis != null)
			params.add(new BasicNameValuePair("wifis", r.wifis.getInfoString()));
		statistics.record(params);
		statistics.flush();

	}

	/**
	 * Reports locate timings; a zero elapse_pre or elapse_total is left out, and unlike the other
	 * overload this one does not flush.
	 */
	private void doStatistics(long elapse, long elapse_pre, long elapse_total) {

		if (statistics == null)
			return;

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(10);
		params.add(new BasicNameValuePair("trainid", "l"));
		params.add(new BasicNameValuePair("elapse", String.valueOf(elapse)));
		if (elapse_pre != 0)
			params.add(new BasicNameValuePair("elapse_pre", String.valueOf(elapse_pre)));
		if (elapse_total != 0)
			params.add(new BasicNameValuePair("elapse_total", String.valueOf(elapse_total)));
		statistics.record(params);

	}

	/**
	 * Returns "lat,lng@accuracy,timeOffset" for the first valid coordinate whose source matches,
	 * otherwise the given default; callers pass null so that absent sources are left out of the
	 * form.
	 */
	private String getCoordStr(List<GPSCoordinate> coords, String matchSource, String coordStr) {
		for (GPSCoordinate coord : coords) {
			if (matchSource.equals(coord.source()) && coord.isValid()) {
				coordStr = coord.latitudeString() + "," + coord.longitudeString() + "@" + coord.accuracy() + "," + coord.timeOffset();
				break;
			}
		}
		return coordStr;
	}

	/**
	 * Builds a log string in the form "(lat,lng) address[cityName]"; a failure while reading the
	 * city name is swallowed.
	 */
	private String getLocationStr(DPObject location) {
		if (location == null) {
			return "null";
		} else {
			GPSCoordinate coord = coordinate(location);
			StringBuilder sb = new StringBuilder();
			sb.append('(').append(coord.latitudeString()).append(',').append(coord.longitudeString()).append(')');
			sb.append(" ").append(location.getString("Address"));
			try {
				sb.append('[').append(location.getObject("City").getString("Name")).append(']');
			} catch (Exception e) {
			}
			return sb.toString();
		}
	}

	@Override
	public void onRequestStart(MApiRequest request) {
	}

	@Override
	public void onRequestProgress(MApiRequest request, int currentSize, int totalSize) {
	}

	/**
	 * Handles only the current reverse-geocode request while located: a non-empty address replaces
	 * both the address field and the Address entry of the location object, which is rebuilt
	 * through edit/generate, and listeners are notified.
	 */
	@Override
	public void onRequestFinish(MApiRequest request, MApiResponse response) {

		if (request == rgcRequest && status == STATUS_LOCATED && location != null) {
			if (response.result() instanceof DPObject) {
				String address = ((DPObject) response.result()).getString("Address");
				if (address != null && address.length() > 0) {
					this.address = address;
					location = location.edit().putString("Address", address).generate();
					dispatchChanged();
				} else {
					Log.e(TAG, "11:rgc.bin Location.Address = null");
				}
			}
			rgcRequest = null;
		}

	}

	/**
	 * A failed reverse-geocode leaves the address as it was.
	 */
	@Override
	public void onRequestFailed(MApiRequest request, MApiResponse response) {
	}

	/**
	 * Runs a single locate attempt on the main looper. Message 1 is a step of the state machine, 4
	 * resends the locate request, and 5 and 6 deliver the cell and Wi-Fi coordinates.
	 */
	private class Refresh extends Handler implements android.location.LocationListener, MApiRequestHandler {

		public Refresh(boolean isForce) {
			super(Looper.getMainLooper());
			this.isForce = isForce;
		};

		/**
		 * Forced attempts also need receivedCoord before locating, and send action=refresh.
		 */
		public final boolean isForce;

		private GPSCoordinate receivedCoord;
		private HttpRequest cellRequest;
		private HttpRequest wifiRequest;
		private MApiRequest locateRequest;

		/**
		 * tmpCells gathers GSM cells during the polling window; cells becomes non-null once
		 * collection is finished, which opens the cell and Wi-Fi lookups.
		 */
		private GsmCellInfoList tmpCells;
		private GsmCellInfoList cells;
		private CdmaCellInfo cdmaCell;
		private boolean isCdma;
		private WifiInfoList wifis;

		/**
		 * null means the lookup is still pending; GPSCoordinate.NULL means it finished without a
		 * usable result. The locate request waits until both are non-null.
		 */
		private GPSCoordinate cellCoord;
		private GPSCoordinate wifiCoord;

		/**
		 * Server reply, whether the selection activity is open, and the candidate chosen through
		 * selectCoordinate.
		 */
		private DPObject locateResult;
		private boolean wait4Select;
		private DPObject selected;

		private boolean locateFail;

		/**
		 * Milliseconds since startUptime: cells are polled every 200 ms until 1200 ms, Wi-Fi is
		 * awaited until 8000 ms, and at 12000 ms every pending source is forced to NULL.
		 */
		private int INTERVAL_CELL = 200;
		private int TIMEOUT_CELL = 1200;
		private int TIMEOUT_WIFI = 8000;
		private int TIMEOUT_TOTAL = 12000;

		@Override
		public void onLocationChanged(android.location.Location location) {
			// Each platform fix replaces the previous one, so only the latest fix from either
			// provider is kept.
			this.receivedCoord = new GPSCoordinate(location);
			Log.i(TAG, "refresh location result " + this.receivedCoord);
			refresh(0);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
			// Re-registers a provider that comes back only while updates are active.
			if (isLocationStarted)
				locationManager.requestLocationUpdates(provider, 0, 0, this);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		private boolean isLocationStarted = false;

		/**
		 * Registers for updates from the network and GPS providers that are enabled, and for scan
		 * broadcasts, only once per handler; every call then triggers a step.
		 */
		public void start() {

			if (!isLocationStarted) {
				if (isProviderEnabled(locationManager, LocationManager.NETWORK_PROVIDER))
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
				if (isProviderEnabled(locationManager, LocationManager.GPS_PROVIDER))
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
				try {
					IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
					context.registerReceiver(receiver, filter);
				} catch (Exception e) {
				}
				isLocationStarted = true;
			}
			refresh(0);

		}

		/**
		 * Removes updates and the receiver and aborts the locate request; cell and Wi-Fi lookups
		 * keep running, but their results arrive as messages that a replaced handler ignores.
		 */
		public void stop() {

			if (isLocationStarted) {
				try {
					locationManager.removeUpdates(this);
					context.unregisterReceiver(receiver);
				} catch (Exception e) {
				}
				isLocationStarted = false;
			}
			if (locateRequest != null && mapi != null) {
				mapi.abort(locateRequest, this, true);
				locateRequest = null;
			}

		}

		public void refresh(long delay) {
			// Removing pending step messages first keeps at most one step queued.
			removeMessages(1);
			if (delay > 0)
				sendEmptyMessageDelayed(1, delay);
			else
				sendEmptyMessage(1);
		}

		public void retryLocate(long delay) {
			removeMessages(4);
			sendEmptyMessageDelayed(4, delay);
		}

		private long startUptime = 0;
		private long elapsePre = 0;

		/**
		 * Only the first scan result is kept; later broadcasts just trigger another step.
		 */
		public void wifiScanResult(WifiInfoList wifiInfoList) {
			if (wifis == null) {
				wifis = wifiInfoList;
				long elapse = SystemClock.elapsedRealtime() - startUptime;
				Log.i(TAG, "11:wifi scan result in " + elapse + "ms");
			}
			refresh(0);
		}

		public void postResult(Object sender, GPSCoordinate coord) {
			// Any sender other than "cell" is treated as Wi-Fi.
			if ("cell".equals(sender)) {
				sendMessage(obtainMessage(5, coord));
				Log.i(TAG, "11:refresh cell result " + coord);
			} else {
				sendMessage(obtainMessage(6, coord));
				Log.i(TAG, "11:refresh wifi result " + coord);
			}
		}

		@Override
		public void handleMessage(Message m) {

			// A replaced handler releases its registrations if they are still active and drops the
			// message.
			if (refresh != this) {
				if (isLocationStarted)
					stop();
				return;
			}

			if (m.what == 5) {
				cellCoord = (GPSCoordinate) m.obj;
				refresh(0);
			} else if (m.what == 6) {
				wifiCoord = (GPSCoordinate) m.obj;
				refresh(0);
			} else if (m.what == 4 && locateRequest != null) {
				try {
					// The same request object is sent again, so its form stream is rewound first;
					// errors from the reset are ignored.
					locateRequest.input().reset();
				} catch (Exception e) {
				}
				mapi.exec(locateRequest, this);
			}

			if (m.what == 1) {

				// First step: choose the radio type, start a Wi-Fi scan and schedule the next
				// step. The delay is 200 ms with a GSM or CDMA radio, 8000 ms if there is only a
				// Wi-Fi scan, and 0 when neither is available.
				if (startUptime == 0) {
					long timeout = 0;
					if (cellInfoManager.isGsm()) {
						tmpCells = new GsmCellInfoList();
						cells = null;
						isCdma = false;
						cdmaCell = null;
						// Asks telephony to refresh the cell location before the merges that
						// follow.
						CellLocation.requestLocationUpdate();
						timeout = INTERVAL_CELL;
					} else if (cellInfoManager.isCdma()) {
						tmpCells = null;
						cells = null;
						isCdma = true;
						cdmaCell = cellInfoManager.getCdmaCell();
						timeout = INTERVAL_CELL;
					} else {
						tmpCells = null;
						// With no recognised radio, an empty cell list makes the next step mark
						// the cell result as NULL.
						cells = new GsmCellInfoList();
						isCdma = false;
						cdmaCell = null;
						Log.w(TAG, "not gsm nor cdma network");
					}
					if (wifiInfoManager.isWifiEnabled() && wifiInfoManager.startScan()) {
						wifis = null;
						if (timeout == 0)
							timeout = TIMEOUT_WIFI;
					} else {
						wifis = new WifiInfoList();
						Log.i(TAG, "wifi scan fail");
						// The toast appears only on a forced refresh when Wi-Fi is switched off,
						// not merely when the scan failed; the wording uses "WLAN" for the listed
						// Environment.source() values.
						if (isForce && !wifiInfoManager.isWifiEnabled()) {
							String nameStr = (Arrays.asList("bbk", "sonyericsson", "lg", "lenovo", "lenovo1", "lepad7_hd", "lenovointel").contains(Environment.source()) ? "WLAN" : "Wifi");
							Toast.makeText(context, "Join a network immediately？Location accuracy is improved when " + nameStr + " is turned on.", Toast.LENGTH_SHORT).show();
						}
					}
					startUptime = SystemClock.elapsedRealtime();
					refresh(timeout);

				} else {

					long timeCost = SystemClock.elapsedRealtime() - startUptime;
					// Inside the first 1200 ms a GSM step merges the current cells and returns
					// early, so no lookup runs yet; the first step at or after 1200 ms promotes
					// tmpCells to cells.
					if (timeCost < TIMEOUT_CELL) {
						if (cellInfoManager.isGsm() && tmpCells != null) {
							tmpCells.merge(cellInfoManager.getGsmCells());
							refresh(INTERVAL_CELL);
							return;
						}
					} else if (cellInfoManager.isGsm() && cells == null) {
						cells = tmpCells;
						tmpCells = null;
						if (cells == null)
							cells = new GsmCellInfoList();
					}

					// -1 marks that the Wi-Fi deadline has passed; otherwise it holds the
					// remaining wait, so a step at 1400 ms schedules the next one 6600 ms later.
					long timeout = -1;
					if (timeCost > TIMEOUT_WIFI) {
						if (wifis == null) {
							wifis = new WifiInfoList();
							Log.i(TAG, "wifi timeout");
						}
					} else
						timeout = TIMEOUT_WIFI - timeCost;

					// cellRequest stays set after sending, so each Refresh sends at most one cell
					// lookup.
					if (cells != null) {
						if (cells.size() == 0) {
							cellCoord = GPSCoordinate.NULL;
							Log.i(TAG, "no gsm cells");
						} else if (cellRequest == null) {
							JSONObject holder = new JSONObject();
							// JSON errors are ignored and the body is sent with whatever had been
							// added.
							try {
								holder.put("version", "1.1.0");
								holder.put("host", "maps.google.com");
								holder.put("request_address", false);
								holder.put("radio_type", "gsm");
								holder.put("cell_towers", cells.getGoogleLoc());
							} catch (JSONException e) {
							}
							cellRequest = new BasicHttpRequest("http://www.google.com/loc/json", "POST", new StringInputStream(holder.toString(), "UTF-8"));
							http.exec(cellRequest, googleHandler);
							Log.i(TAG, "google loc, " + cells.size() + " gsm: " + cells.getInfoString());
						}
					}

					if (isCdma) {
						if (cdmaCell == null) {
							cellCoord = GPSCoordinate.NULL;
							Log.i(TAG, "no cdma cell");
						} else if (cellRequest == null) {
							JSONObject holder = new JSONObject();
							try {
								holder.put("version", "1.1.0");
								holder.put("host", "maps.google.com");
								holder.put("request_address", false);
								holder.put("radio_type", "cdma");
								JSONArray cell_towers = new JSONArray();
								cell_towers.put(cdmaCell.getGoogleLoc());
								holder.put("cell_towers", cell_towers);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							cellRequest = new BasicHttpRequest("http://www.google.com/loc/json", "POST", new StringInputStream(holder.toString(), "UTF-8"));
							http.exec(cellRequest, googleHandler);
							Log.i(TAG, "google loc, cdma: " + cdmaCell.getInfoString());
						}
					}

					// The Wi-Fi lookup waits until cell collection is done so that it can carry
					// the cell towers too; a scan with 0 or 1 access points counts as no Wi-Fi.
					if (cells != null || isCdma) {
						if (wifis != null) {
							if (wifis.size() <= 1) {
								if (wifiCoord == null) {
									wifiCoord = GPSCoordinate.NULL;
									Log.i(TAG, "no wifis");
								}
							} else if (wifiRequest == null) {
								JSONObject holder = new JSONObject();
								try {
									holder.put("version", "1.1.0");
									holder.put("host", "maps.google.com");
									holder.put("request_address", false);
									if (!isCdma && cells != null && cells.size() > 0) {
										holder.put("radio_type", "gsm");
										holder.put("cell_towers", cells.getGoogleLoc());
									} else if (cdmaCell != null) {
										holder.put("radio_type", "cdma");
										JSONArray cell_towers = new JSONArray();
										cell_towers.put(cdmaCell.getGoogleLoc());
										holder.put("cell_towers", cell_towers);
									}
									holder.put("wifi_towers", wifis.getGoogleLoc());
								} catch (JSONException e) {
									e.printStackTrace();
								}
								wifiRequest = new BasicHttpRequest("http://www.google.com/loc/json", "POST", new StringInputStream(holder.toString(), "UTF-8"));
								http.exec(wifiRequest, googleHandler);
								Log.i(TAG, "google loc, " + wifis.size() + " wifi: " + wifis.getInfoString());
							}
						}
					}
					// After 12000 ms all pending results become NULL, which lets the locate step
					// go ahead, and a forced attempt stops waiting for a platform fix.
					if (timeCost > TIMEOUT_TOTAL) {
						if (cellCoord == null) {
							cellCoord = GPSCoordinate.NULL;
							Log.i(TAG, "11:refresh cell timeout");
						}
						if (wifiCoord == null) {
							wifiCoord = GPSCoordinate.NULL;
							Log.i(TAG, "11:refresh wifi timeout");
						}

						if (receivedCoord == null) {
							receivedCoord = GPSCoordinate.NULL;
							Log.i(TAG, "11:refresh location timeout");
						}
					}

					if (!locateFail && locateResult == null) {
						// coords holds a GPS fix (received, or a last-known fix younger than 300
						// s), the same for the network provider, and then any valid cell and Wi-Fi
						// results.
						if (cellCoord != null && wifiCoord != null && (!isForce || receivedCoord != null)) {
							ArrayList<GPSCoordinate> coords = new ArrayList<GPSCoordinate>(4);
							if (receivedCoord != null && receivedCoord.isValid() && LocationManager.GPS_PROVIDER.equals(receivedCoord.source()))
								coords.add(receivedCoord);
							else if (isProviderEnabled(locationManager, LocationManager.GPS_PROVIDER)) {
								android.location.Location l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
								if (l != null) {
									GPSCoordinate c = new GPSCoordinate(l);
									if (c.isFresh(300 * 1000))
										coords.add(c);
								}
							}
							if (receivedCoord != null && receivedCoord.isValid() && LocationManager.NETWORK_PROVIDER.equals(receivedCoord.source()))
								coords.add(receivedCoord);
							else if (isProviderEnabled(locationManager, LocationManager.NETWORK_PROVIDER)) {
								android.location.Location l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
								if (l != null) {
									GPSCoordinate c = new GPSCoordinate(l);
									if (c.isFresh(300 * 1000))
										coords.add(c);
								}
							}
							if (cellCoord.isValid())
								coords.add(cellCoord);
							if (wifiCoord.isValid())
								coords.add(wifiCoord);

							// Sent once per Refresh; a retry resends this same object through
							// message 4.
							if (locateRequest == null) {
								StringBuilder url = new StringBuilder("https://l.api.mapsvc.example/locate.bin?");
								url.append(isForce ? "action=refresh" : "action=loc");
								url.append("&impl=").append(IMPL);
								if (Log.LEVEL < Integer.MAX_VALUE)
									url.append("&debug=1");
								ArrayList<NameValuePair> forms = new ArrayList<NameValuePair>();
								forms.add(new BasicNameValuePair("cityid", String.valueOf(DPApplication.instance().cityId())));
								forms.add(new BasicNameValuePair("token", DPApplication.instance().accountService().token()));
								forms.add(new BasicNameValuePair("session", Environment.sessionId()));
								forms.add(new BasicNameValuePair("elapse", String.valueOf(timeCost)));
								if (cells != null && cells.size() > 0)
									forms.add(new BasicNameValuePair("gsm", cells.getInfoString()));
								if (cdmaCell != null)
									forms.add(new BasicNameValuePair("cdma", cdmaCell.getInfoString()));
								if (wifis != null && wifis.size() > 0)
									forms.add(new BasicNameValuePair("wifi", wifis.getInfoString()));
								String t;
								// "gps" and "network" match the platform provider names, and
								// "cell" and "wifi" match the sources set by googleHandler.
								if ((t = getCoordStr(coords, "gps", null)) != null)
									forms.add(new BasicNameValuePair("coord_gps", t));
								if ((t = getCoordStr(coords, "network", null)) != null)
									forms.add(new BasicNameValuePair("coord_network", t));
								if ((t = getCoordStr(coords, "cell", null)) != null)
									forms.add(new BasicNameValuePair("coord_cell", t));
								if ((t = getCoordStr(coords, "wifi", null)) != null)
									forms.add(new BasicNameValuePair("coord_wifi", t));
								locateRequest = new BasicMApiRequest(url.toString(), "POST", new MApiFormInputStream(forms), CacheType.DISABLED, false, null);
								// Resets the retry count for this request and records how long the
								// attempt took to reach the request, for the timing statistic.
								locateRequestRetry = 0;
								elapsePre = timeCost;
								mapi.exec(locateRequest, this);
							}
						}
					}

					// A reply with an empty or missing Locations array counts as a failure.
					if (!locateFail && locateResult != null && !wait4Select) {
						DPObject[] found = locateResult.getArray("Locations");
						if (found == null || found.length == 0)
							locateFail = true;
					}
					if (locateFail || (locateResult != null && !wait4Select)) {
						if (locateFail) {
							// The fallback applies only to a cached result from the current
							// session; refresh() clears the cache, so a forced refresh that fails
							// ends in STATUS_FAILED.
							if (lastLocation != null && lastLocationSession != null && lastLocationSession.equals(getSession())) {
								location = lastLocation;
								lastLocationSession = getSession();
								realCoordinate = coordinate(location);
								offsetCoordinate = offsetCoordinate(location);
								address = location.getString("Address");
								city = location.getObject("City");
								requestRgc();
								status = STATUS_LOCATED;
								Log.i(TAG, "locate fail, but cached location available in the same session " + location);
							} else {
								location = null;
								realCoordinate = null;
								offsetCoordinate = null;
								address = null;
								city = null;
								status = STATUS_FAILED;
								Log.i(TAG, "locate fail");
							}
							// After notifying, the handler stops and detaches itself, so later
							// messages exit.
							dispatchChanged();
							stop();
							refresh = null;
						} else {
							DPObject[] locations = locateResult.getArray("Locations");
							int size = locations == null ? 0 : locations.length;
							// With several candidates a selection activity is opened and the
							// handler waits for selectCoordinate; if launching fails, the first
							// candidate is used by treating size as 1.
							if (size > 1) {
								ArrayList<GPSCoordinate> cs = new ArrayList<GPSCoordinate>();
								for (DPObject d : locations) {
									cs.add(coordinate(d));
								}
								Intent i = new Intent("com.dianping.action.SELECT_COORDINATE");
								i.setPackage(context.getPackageName());
								i.putParcelableArrayListExtra("coordinates", cs);
								i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
								try {
									context.startActivity(i);
									Log.i(TAG, "result contains " + cs.size() + " results, select");
									wait4Select = true;
								} catch (Exception e) {
									Log.w(TAG, "fail to start activity com.dianping.action.SELECT_COORDINATE, just use the default coordinate");
									wait4Select = false;
									size = 1;
								}
							}
							// A single candidate is cached with its time and session, published,
							// and then reverse-geocoded.
							if (size == 1) {
								lastLocationMillis = System.currentTimeMillis();
								lastLocationSession = getSession();
								lastLocation = locations[0];
								location = lastLocation;
								realCoordinate = coordinate(location);
								offsetCoordinate = offsetCoordinate(location);
								address = location.getString("Address");
								city = location.getObject("City");
								status = STATUS_LOCATED;
								Log.i(TAG, "result contains 1 results, " + getLocationStr(location));
								requestRgc();
								dispatchChanged();
								stop();
								refresh = null;
							}
						}
					}
					// Publishes the candidate chosen in the selection activity in the same way as
					// a single result.
					if (wait4Select && selected != null) {
						lastLocationMillis = System.currentTimeMillis();
						lastLocationSession = getSession();
						lastLocation = selected;
						location = lastLocation;
						realCoordinate = coordinate(location);
						offsetCoordinate = offsetCoordinate(location);
						address = location.getString("Address");
						city = location.getObject("City");
						status = STATUS_LOCATED;
						requestRgc();
						dispatchChanged();
						stop();
						refresh = null;
					}

					// Before the Wi-Fi deadline the next step waits out the rest of it, then waits
					// until the total deadline, and after that repeats every 2400 ms; at 9000 ms,
					// for example, it waits 3000 ms.
					if (timeout >= 0)
						refresh(timeout);
					else if (timeCost < TIMEOUT_TOTAL)
						refresh(TIMEOUT_TOTAL - timeCost);
					else
						refresh(TIMEOUT_TOTAL / 5);

				}
			}

		}

		/**
		 * A 2xx reply is parsed for location.latitude, longitude and accuracy. A parse error, a
		 * non-2xx status or a failed request posts NULL. The source is "wifi" only for the Wi-Fi
		 * request object and "cell" for anything else.
		 */
		private final HttpRequestHandler googleHandler = new HttpRequestHandler() {

			@Override
			public void onRequestStart(HttpRequest request) {
			}

			@Override
			public void onRequestProgress(HttpRequest request, int currentSize, int totalSize) {
			}

			@Override
			public void onRequestFinish(HttpRequest request, HttpResponse response) {
				GPSCoordinate result = GPSCoordinate.NULL;
				String source = (request == wifiRequest ? "wifi" : "cell");
				try {
					if (response.statusCode() / 100 == 2) {
						byte[] data = (byte[]) response.result();
						JSONObject json = new JSONObject(new String(data, "utf-8"));
						double lat = json.getJSONObject("location").getDouble("latitude");
						double lng = json.getJSONObject("location").getDouble("longitude");
						int accuracy = json.getJSONObject("location").getInt("accuracy");
						result = new GPSCoordinate(lat, lng, accuracy, 0, source);
					}
				} catch (Exception e) {
					Log.e(TAG, "http://www.google.com/loc/json response malformed", e);
				}
				postResult(source, result);
			}

			@Override
			public void onRequestFailed(HttpRequest request, HttpResponse response) {
				String source = (request == wifiRequest ? "wifi" : "cell");
				postResult(source, GPSCoordinate.NULL);
			}

		};

		@Override
		public void onRequestStart(MApiRequest request) {
		}

		@Override
		public void onRequestProgress(MApiRequest request, int currentSize, int totalSize) {
		}

		/**
		 * The time of the first finish or failure, kept across retries.
		 */
		private long locateRequestFirstFinishTime;
		private int locateRequestRetry;

		/**
		 * Reports the time to the first reply and the total time, with the total zeroed and so
		 * left out when it is within 100 ms of the first; for example, 3000 and 3050 report only
		 * 3000. A reply that is not a DPObject marks the locate as failed.
		 */
		@Override
		public void onRequestFinish(MApiRequest request, MApiResponse response) {
			if (locateRequestFirstFinishTime == 0)
				locateRequestFirstFinishTime = SystemClock.elapsedRealtime();
			if (startUptime != 0) {
				long elapse1 = locateRequestFirstFinishTime - startUptime;
				long elapse2 = SystemClock.elapsedRealtime() - startUptime;
				if (elapse2 - elapse1 < 100)
					elapse2 = 0;
				doStatistics(elapse1, elapsePre, elapse2);
			}

			refresh.locateResult = (response.result() instanceof DPObject ? (DPObject) response.result() : null);
			if (refresh.locateResult == null)
				refresh.locateFail = true;
			refresh.refresh(0);
		}

		@Override
		public void onRequestFailed(MApiRequest request, MApiResponse response) {
			if (locateRequestFirstFinishTime == 0)
				locateRequestFirstFinishTime = SystemClock.elapsedRealtime();
			Log.i(TAG, "11:locate.bin request failed, " + response.error());
			// A failure is retried 5 s later, up to 3 attempts in all, unless the status is 4xx;
			// after that the locate is marked failed and a step publishes the outcome.
			if (++locateRequestRetry < 3 && response.statusCode() / 100 != 4) {
				Log.i(TAG, "11:retry " + locateRequestRetry + "/3");
				retryLocate(5000);
			} else {
				locateFail = true;
				refresh(0);
			}
		}

	}

}

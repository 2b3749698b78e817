/*
 * Implements the location service on top of a LocationCenter: it starts and stops the center,
 * keeps the latest fix with its coordinates, address and city, and notifies listeners on every
 * status change. The center reports progress by posting bare integers to this Handler.
 * handleMessage stores each integer as the status and copies the center's location once the
 * located status arrives. A plain start reuses a recent fix; refresh clears everything and forces
 * a new one, and selectCoordinate settles a multi-candidate result and resumes the center's flow.
 */
package com.dianping.locationservice.impl12v8;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.model.GPSCoordinate;
import com.dianping.statistics.StatisticsService;
import com.dianping.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LocationService12v8 extends Handler implements LocationService {
	public final static String Tag = "LocationService12v8";
	/**
	 * Sent as the impl parameter on each locate.bin request.
	 */
	public final static int IMPL = 12;

	private Context context;
	private LocationCenter loc_center;
	private StatisticsService statistics;

	/**
	 * Holds whatever integer the center last posted, so it can take values other than the named
	 * STATUS_ constants, such as -1.
	 */
	private int status = STATUS_IDLE;
	private boolean refresh = false; // indicate whether the location service
										// acquire fresh location
	private DPObject last_location; // store the last location
	private long last_loc_time;

	private DPObject location;
	private GPSCoordinate coord, offset;
	private String addr;
	private DPObject city;
	final private ArrayList<LocationListener> listeners = new ArrayList<LocationListener>();

	// ~~~~~~~~~~~~~`methods

	public LocationService12v8(Context context) {
		super();
		this.context = context;
		// The center is built before the statistics lookup, so a failed lookup leaves only
		// statistics null.
		try {
			AMapDeseder.setKeySpec("YOUR_AMAP_DES_KEY");// initialize
														// AMapDeseder
														// DESKeySpec

			this.loc_center = new LocationCenter(this);
			Method method = context.getClass().getMethod("getService",
					new Class<?>[] { String.class });
			this.statistics = (StatisticsService) method.invoke(context,
					new Object[] { "statistics" });
		} catch (Exception e) {
			Log.e(Tag,
					"unable to get MApiService or HttpService or StatisticsService",
					e);
		}
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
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
		return this.location;
	}

	@Override
	public GPSCoordinate realCoordinate() {
		return this.coord;
	}

	@Override
	public GPSCoordinate offsetCoordinate() {
		return this.offset;
	}

	@Override
	public String address() {
		// In debug mode a suffix marks which implementation produced the address; a null address
		// stays null.
		return Log.LEVEL < Integer.MAX_VALUE ? (addr == null ? null : (addr + " (impl 12v8)"))
				: addr;
	}

	@Override
	public DPObject city() {
		return city;
	}

	@Override
	public boolean start() {
		Log.d(Tag, "location start");

		VersionUpdateFix.rmOldUpdateFiles(context);
		PersistentCacheFix.clearPersistentCacheOnce();

		if (loc_center == null) {
			Toast.makeText(context, "Location service is unavailable.",
					Toast.LENGTH_SHORT).show();
			return false;
		}
		// A plain start never forces a fresh fix, so the cache in locate() may answer it.
		refresh = false;
		return locate(refresh);
	}

	@Override
	public void stop() {
		// last_location and last_loc_time are kept, so a start soon after stop can reuse the
		// cached fix.
		if (loc_center != null)
			loc_center.stop();
		location = null;
		coord = null;
		offset = null;
		addr = null;
		city = null;
	}

	@Override
	public boolean refresh() {
		Log.d(Tag, "refresh");

		// The record is made before clearing, so it reports the status and coordinate being
		// discarded.
		if (statistics != null) {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(10);
			params.add(new BasicNameValuePair("trainid", "l"));
			params.add(new BasicNameValuePair("refresh", "1"));
			params.add(new BasicNameValuePair("status", String.valueOf(status)));
			if (location != null)
				params.add(new BasicNameValuePair("coord",
						LocationCenter.coordinate(location).toString()));
			statistics.record(params);
			statistics.flush();
		}

		last_loc_time = 0;
		last_location = null;
		location = null;
		coord = null;
		offset = null;
		addr = null;
		city = null;
		stop();
		// Resetting to idle lets locate() pass its not-already-locating check.
		status = STATUS_IDLE;
		if (loc_center == null) {
			return false;
		}
		refresh = true;
		return locate(refresh);
	}

	@Override
	public void addListener(LocationListener l) {
		listeners.add(l);
	}

	@Override
	public void removeListener(LocationListener l) {
		listeners.remove(l);
	}

	@Override
	public void handleMessage(Message msg) {
		// Every message becomes the status and triggers a listener dispatch, even when no location
		// changed.
		status = msg.what;
		if (status == STATUS_LOCATED) {
			// The center's location wins; if it is null, the previously held location is kept and
			// re-derived.
			if (loc_center != null && loc_center.location() != null) {
				location = loc_center.location();
				last_location = location;
			}
			if (location != null) {
				coord = LocationCenter.coordinate(location);
				offset = LocationCenter.offsetCoordinate(location);
				addr = location.getString("Address");
				city = location.getObject("City");
				last_loc_time = System.currentTimeMillis();
			}
		}
		dispatchChanged();
	}

	@Override
	public void selectCoordinate(int type, GPSCoordinate coord) {
		// Acts only after refresh() and while the center waits for a choice; otherwise the call is
		// ignored.
		if (refresh && loc_center != null && loc_center.wait4Select()) {
			DPObject loc_sel = null;
			if (coord != null) {
				// select the same source location
				DPObject[] locations = loc_center.locateResult().getArray(
						"Locations");
				if (locations != null) {
					for (DPObject l : locations) {
						String source = l.getString("Source");
						// The loop does not stop at a match, so with duplicate sources the last
						// matching candidate wins.
						if (source != null && source.equals(coord.source())) {
							loc_sel = l;
						}
					}
				}
			}
			// Falls back to the first candidate when coord is null or no source matches.
			if (loc_sel == null && loc_center.locateResult() != null) {
				//select the first location
				DPObject[] locations = loc_center.locateResult().getArray(
						"Locations");
				loc_sel = (locations == null || locations.length == 0) ? null
						: locations[0];
			}

			last_loc_time = System.currentTimeMillis();

			String sel;
			// Type 0 records "default", -1 records "none", and any other type records the given
			// coordinate's source.
			if (type == 0)
				sel = "default";
			else if (type == -1)
				sel = "none";
			else
				sel = coord.source();

			// loc_sel may be null. Posting DP_LOC_SUCCESS afterwards makes the center run reverse
			// geocoding on this choice and report progress back here.
			loc_center.setLocation(loc_sel);
			loc_center.doStatistics(sel);

			Log.i(Tag, "select coord, source=" + sel);

			// finish all flows and make listeners happy
			loc_center.sendEmptyMessage(LocationCenter.DP_LOC_SUCCESS);
		}
	}

	// ~~~~~~~~~~~~~~~~~private`methods

	private boolean locate(boolean refresh) {
		// check location cache here
		if (!refresh) {
			// 30 s in debug mode and 5 min otherwise.
			long expire = Log.LEVEL < Integer.MAX_VALUE ? (30 * 1000)
					: (5 * 60 * 1000); // 30s on debug mode
			long t = System.currentTimeMillis();
			// Both bounds are strict: with t = 1,000,000 and expire = 300,000, only last_loc_time
			// between 700,001 and 999,999 reuses the cache.
			if (last_location != null && last_loc_time < t
					&& last_loc_time > t - expire) {
				location = last_location;
				coord = LocationCenter.coordinate(location);
				offset = LocationCenter.offsetCoordinate(location);
				addr = location.getString("Address");
				city = location.getObject("City");
				status = STATUS_LOCATED;
				dispatchChanged();
				Log.i(Tag, "12:use cached location " + location);
				return true;
			}
		}
		// the locate status
		if (status != STATUS_LOCATING) {
			// A second call while already locating returns true without restarting the center.
			Log.d(Tag, "start the location center with status: " + this.status);
			this.status = STATUS_LOCATING; // mark this service has begun
			dispatchChanged(); // change status
			return loc_center.locate(refresh);
		} else {
			Log.d(Tag, "lcoation service has started!");
		}
		return true;
	}

	/**
	 * Listeners are called synchronously on the calling thread, in order of registration.
	 */
	public void dispatchChanged() {
		for (LocationListener l : listeners) {
			l.onLocationChanged(this);
		}
	}
}

package com.dianping.locationservice.impl12v8;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dianping.locationservice.impl12v8.LocateEnum.CoordSource;
import com.dianping.model.GPSCoordinate;
import com.dianping.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's own coordinates for a locate round: the fresh last fixes of the GPS and network
 * providers. Once both the cell and the wifi scan are done, or after TIMEOUT_TOTAL, it posts
 * LOC_REQ_FIN to the center once.
 */
public class LocateManager {
	public static final String Tag = "LocateManager";

	private static final int MAX_AGE = 300 * 1000;

	private final LocationCenter loc_center;
	private final LocationManager location_manager;
	private final List<Coord> coords = new ArrayList<Coord>();
	private boolean cell_done;
	private boolean wifi_done;
	private boolean running;

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Log.d(Tag, "locate timeout");
			finish();
		}
	};

	public LocateManager(LocationCenter loc_center) {
		this.loc_center = loc_center;
		this.location_manager = (LocationManager) loc_center.getContext().getSystemService(
				Context.LOCATION_SERVICE);
	}

	public void start() {
		coords.clear();
		cell_done = false;
		wifi_done = false;
		running = true;
		loc_center.postDelayed(timeout, LocationCenter.TIMEOUT_TOTAL);
	}

	public void stop() {
		running = false;
		loc_center.removeCallbacks(timeout);
	}

	public void cellLocate() {
		cell_done = true;
		if (wifi_done) {
			finish();
		}
	}

	public void wifiLocate() {
		wifi_done = true;
		if (cell_done) {
			finish();
		}
	}

	public List<Coord> getCoords() {
		return coords;
	}

	private void finish() {
		if (!running) {
			return;
		}
		running = false;
		loc_center.removeCallbacks(timeout);
		addLastFix(LocationManager.GPS_PROVIDER, CoordSource.GPS);
		addLastFix(LocationManager.NETWORK_PROVIDER, CoordSource.NETWORK);
		loc_center.sendEmptyMessage(LocationCenter.LOC_REQ_FIN);
	}

	private void addLastFix(String provider, CoordSource source) {
		try {
			Location l = location_manager.getLastKnownLocation(provider);
			if (l != null) {
				GPSCoordinate c = new GPSCoordinate(l);
				if (c.isValid() && c.isFresh(MAX_AGE)) {
					coords.add(new Coord(source, c));
				}
			}
		} catch (RuntimeException e) {
			// no permission or no such provider: no coordinate from it
			Log.w(Tag, provider + ": " + e);
		}
	}

}

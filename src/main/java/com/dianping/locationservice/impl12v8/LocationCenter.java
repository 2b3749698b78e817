/*
 * Drives one location fix. It gathers cell and wifi scans and waits for the local locate step to
 * produce coordinates. It then posts those coordinates, with the scans, to a remote locate
 * endpoint, and asks a reverse-geocode endpoint for the address of the chosen result. The managers
 * report back by posting messages to this Handler, so each stage runs in handleMessage and starts
 * the next one. Network replies arrive through the MApiRequestHandler callbacks, which post
 * further messages here. The owning service sees progress only as bare integer messages, and the
 * scan results live in static fields shared by all instances.
 */
package com.dianping.locationservice.impl12v8;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dianping.app.DPApplication;
import com.dianping.app.Environment;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiFormInputStream;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.locationservice.impl12v8.LocateEnum.CellType;
import com.dianping.locationservice.impl12v8.LocateEnum.CoordSource;
import com.dianping.model.GPSCoordinate;
import com.dianping.statistics.StatisticsService;
import com.dianping.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Acts both as the message loop for its own stages and as the listener for both network requests,
 * so every request below passes this as its handler.
 */
public class LocationCenter extends Handler implements MApiRequestHandler {
	public final static String Tag = "LocationCenter";

	private final static String DP_LOC_URL = "https://l.api.example/locate.bin?";
	private final static String DP_RGC_URL = "https://l.api.example/rgc.bin?";

	public final static int TIMEOUT_CELL = 1200; // timeout for cell
												// info locate
	public final static int TIMEOUT_WIFI = 1000 * 8; // timeout for wifi info
														// locate
	public final static int TIMEOUT_TOTAL = 12000; // total timeout
	public final static int INTERVAL_CELL = 200; // the interval of two scans
													// for cell info; unit:ms

	// define the Handler delivery message
	public final static int CELL_SCAN_FIN = 1; // cell scan finished
	public final static int WIFI_SCAN_FIN = 2; // wifi scan finished
	public final static int LOC_REQ_FIN = 3; // location request finished
	/**
	 * The DP_* codes are posted by this class itself from the request callbacks; handleMessage has
	 * no case for DP_RGC_FAIL, so that message changes nothing.
	 */
	public final static int DP_LOC_SUCCESS = 4; // dp locate success
	public final static int DP_LOC_FAIL = 5; // dp locate fail
	public final static int DP_RGC_SUCCESS = 6; // dp RGC success
	public final static int DP_RGC_FAIL = 7; // dp RGC fail

	/**
	 * These static lists are swapped wholesale when a scan finishes, not appended to, so readers
	 * always see one complete scan result.
	 */
	private static List<Cell> cells = new ArrayList<Cell>();
	private static List<Wifi> wifis = new ArrayList<Wifi>();
	private static NetworkInfo network_info = null;
	private static DhcpInfo dhcp_info = null;
	/**
	 * Static, so it is shared by every instance; locate() sets it back to 0 and it is set back to
	 * 0 again after the last cell scan.
	 */
	private static int cur_loop = 0; // the loop index of cell scan

	private Context context;
	private LocationService12v8 loc_service;
	private CellInfoManager cellInfo_manager;
	private WifiInfoManager wifiInfo_manager;
	private LocateManager loc_manager;
	private MApiService mapi;
	private StatisticsService statistics;

	/**
	 * Both request fields identify the in-flight request by reference: the callbacks compare
	 * against them, and they are nulled once a reply has been handled.
	 */
	private MApiRequest loc_req;
	private MApiRequest rgc_req;
	/**
	 * Counts failed locate.bin attempts for the current fix; locate() resets it, and
	 * onRequestFailed gives up after the third.
	 */
	private int loc_retry = 0;
	/**
	 * elapse_pre and elapse first hold start timestamps and are later overwritten with durations,
	 * e.g. start at 1000, LOC_REQ_FIN at 4000 gives elapse_pre 3000; reply at 4500 gives elapse
	 * 500 and elapse_total 3500.
	 */
	private long elapse_pre = 0;
	private long elapse = 0;
	private long elapse_total = 0;
	/**
	 * Stays null until the first LOC_REQ_FIN; doDPLocate tolerates that through its catch block.
	 */
	private List<Coord> coords;
	private DPObject locate_result; // contains the result of call interface
									// locate.bin, used for statistics
	private DPObject location; // contains the locate result the service need
	/**
	 * Unlike location, this survives stop(), so a failed locate in the same session can fall back
	 * to it.
	 */
	private DPObject last_location; // contains the last locate result if
									// necessary
	private String last_session; // record the last fresh session
	private boolean refresh; // indicate whether execute a refresh location
								// request
	private boolean wait4Select; // indicate whether this center is in selecting
									// coordinate

	// ~~~~~~~~~~~~~~~~~public`interface`

	public LocationCenter(LocationService12v8 loc_service) {
		// The managers are built before the service lookup. If the context has no
		// getService(String) method, mapi and statistics stay null, and locate() then reports
		// failure instead of scanning.
		try {
			this.loc_service = loc_service;
			this.context = loc_service.getContext();
			this.cellInfo_manager = new CellInfoManager(this);
			this.wifiInfo_manager = new WifiInfoManager(this);
			this.loc_manager = new LocateManager(this);
			Method method = context.getClass().getMethod("getService",
					new Class<?>[] { String.class });
			this.mapi = (MApiService) method
					.invoke(context, new Object[] { "mapi" });
			this.statistics = (StatisticsService) method.invoke(context,
					new Object[] { "statistics" });
		} catch (Exception e) {
			Log.e(Tag,
					"unable to get MApiService or HttpService or StatisticsService",
					e);
		}
	}

	public CellType getCellType() {
		// The first cell's type stands for the whole list; an empty or missing list yields
		// UNKNWON.
		if (cells != null && cells.size() > 0) {
			return cells.get(0).getType();
		} else {
			return CellType.UNKNWON;
		}
	}

	/**
	 * Returns the shared static list itself, which is replaced on the next completed cell scan.
	 */
	public List<Cell> getCells() {
		return cells;
	}

	public List<Wifi> getWifis() {
		return wifis;
	}

	public NetworkInfo getNetworkInfo() {
		return network_info;
	}

	public DhcpInfo getDhcpInfo() {
		return dhcp_info;
	}

	public Context getContext() {
		return context;
	}

	public List<Coord> getCoords() {
		return coords;
	}

	public boolean wait4Select() {
		return wait4Select;
	}

	public DPObject location() {
		return this.location;
	}

	/**
	 * Setting both fields makes a later DP_LOC_FAIL in the same session fall back to this chosen
	 * value.
	 */
	public void setLocation(DPObject loc) {
		this.location = loc;
		this.last_location = loc;
	}

	public DPObject locateResult() {
		return this.locate_result;
	}

	@Override
	public void handleMessage(Message msg) {
		// Stages run in order: scans finish, local locate finishes, then the remote locate runs,
		// then reverse geocoding; each case starts the next stage.
		switch (msg.what) {
		case CELL_SCAN_FIN:
			// after six scans the collected cells are used for locating
			if (cur_loop == 6) {
				// The counter starts at 0 with one scan already running and is incremented once
				// per rescan, so this branch runs on the seventh CELL_SCAN_FIN.
				Log.d(Tag, String.format("cell scan(%d/6) finished!", cur_loop));
				cells = cellInfo_manager.getCells(); // get the new
				// scan list
				loc_manager.cellLocate();
				cur_loop = 0;
			} else {
				cur_loop++;
				cellInfo_manager.start();
			}
			break;
		case WIFI_SCAN_FIN:
			Log.d(Tag, "wifi scan finished!");
			// The wifi list and DHCP info are taken together from the same finished scan before
			// the wifi locate starts.
			wifis = wifiInfo_manager.getWifis(); // scan result
			dhcp_info = wifiInfo_manager.getDhcpInfo(); // dhcp
			loc_manager.wifiLocate();
			break;
		case LOC_REQ_FIN:
			Log.d(Tag, "locate finished(LocateCenter)!");
			// Coordinates are read from the locate manager before it is stopped, then become the
			// coord_* form fields of the remote request.
			coords = loc_manager.getCoords();
			loc_manager.stop();
			// count the elapse from start to this, which includes wifi scan and
			// other elapse
			elapse_pre = System.currentTimeMillis() - elapse_pre;
			// do locate
			elapse = System.currentTimeMillis();
			// At this point elapse holds the request start timestamp; onRequestFinish turns it
			// into the request duration.
			doDPLocate();
			break;
		case DP_LOC_SUCCESS:
			// Storing the session id lets DP_LOC_FAIL tell whether last_location belongs to the
			// current session.
			last_session = Environment.sessionId();// save the current session
													// id
			loc_service.sendEmptyMessage(2); // change
												// the
												// status
			Log.d(Tag, "remote rgc start!");
			// This message is handled after onRequestFinish returns, so with a single result
			// location is already set. With several results it keeps its earlier value (null after
			// stop()), and doDPRGC then sends nothing until selectCoordinate posts this message
			// again.
			doDPRGC(location);
			break;
		case DP_LOC_FAIL:
			// within the same session, restore the last_location we have cached
			if (Environment.sessionId().equals(last_session)
					&& last_location != null) {
				Log.d(Tag, "use last location!");
				location = last_location;
			}
			// rgc only runs when a location is available
			if (location != null) {
				loc_service.sendEmptyMessage(2);
				Log.d(Tag, "remote rgc start!");
				doDPRGC(location);
			}
			break;
		case DP_RGC_SUCCESS:
			// Posting 2 again makes the service re-read location, which now carries the address.
			loc_service.sendEmptyMessage(2);
			break;
		}
	}

	@Override
	public void onRequestStart(final MApiRequest request) {
	}

	@Override
	public void onRequestProgress(final MApiRequest request, int count,
			final int total) {
	}

	@Override
	public void onRequestFinish(final MApiRequest request,
			final MApiResponse response) {
		// Requests are matched by identity, so a reply to a request replaced by a retry or abort
		// matches neither branch.
		if (request == rgc_req) {
			// rgc response: attach the returned address to the location
			if (response.result() instanceof DPObject) {
				DPObject re = (DPObject) response.result();
				String addr = re.getString("Address");
				if (addr != null && addr.length() > 0) {
					// rgc success,get the true location returned from rgc.bin
					location = location.edit().putString("Address", addr)
							.generate();
					// Keeping last_location in step means a later same-session fallback already
					// includes the address.
					last_location = location;
					sendEmptyMessage(DP_RGC_SUCCESS); // change the status of
													// this
													// center
				} else {
					Log.e(Tag, "rgc.bin Location.Address = null");
					sendEmptyMessage(DP_RGC_FAIL);
				}
			}
			rgc_req = null;
		}
		if (request == loc_req) {
			// Converts the start timestamp taken at LOC_REQ_FIN into the round-trip time of this
			// request.
			elapse = System.currentTimeMillis() - elapse;
			Log.d(Tag, "elapse:" + elapse);
			Log.d(Tag, "total elapse: " + elapse_total);
			// elapse_total covers scanning plus the request, e.g. 3000 + 500 = 3500 ms.
			elapse_total = elapse + elapse_pre;
			doStatistics(elapse, elapse_pre, elapse_total);
			locate_result = (response.result() instanceof DPObject) ? (DPObject) response
					.result() : null;
			DPObject[] locations = locate_result == null ? null : locate_result
					.getArray("Locations");

			// A missing Locations array counts as failure. An empty array still posts
			// DP_LOC_SUCCESS but leaves location unchanged, since neither branch below runs.
			if (locations != null) {
				// Posted before location is assigned; the order is harmless because the message is
				// only handled after this method returns.
				sendEmptyMessage(DP_LOC_SUCCESS); // change the status of
				// this center
				if (locations.length == 1) {
					// single result: use it as the location
					location = locations[0];
					last_location = location;
					wait4Select = false;
				} else if (locations.length > 1) {
					// This local list is what the selection screen receives; it is not the coords
					// field.
					ArrayList<GPSCoordinate> coords = new ArrayList<GPSCoordinate>();
					for (DPObject l : locations)
						coords.add(coordinate(l));

					// setPackage keeps the intent inside this app, and FLAG_ACTIVITY_NEW_TASK is
					// required because the context need not be an Activity.
					Intent i = new Intent("com.dianping.action.SELECT_COORDINATE");
					i.setPackage(context.getPackageName());
					i.putParcelableArrayListExtra("coordinates", coords);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

					try {
						context.startActivity(i);
						Log.d(Tag, "result contains " + coords.size() + " results, select");
						// The chosen result comes back through the service's selectCoordinate,
						// which acts only while this flag is true.
						wait4Select = true;
					} catch (Exception e) {
						Log.w(Tag, "fail to start activity com.dianping.action.SELECT_COORDINATE, just use the default coordinate");
						// If no activity can be started, no selection is made and location is left
						// as it was.
						wait4Select = false;
					}
				}
			} else {
				sendEmptyMessage(DP_LOC_FAIL);
			}
			loc_req = null;
		}
	}

	@Override
	public void onRequestFailed(MApiRequest request, MApiResponse response) {
		if (request == loc_req) {
			Log.i(Tag, "locate.bin request failed, " + response.error());
			// Each failure increments the counter first, so failures 1 and 2 retry and the third
			// aborts; any 4xx status (e.g. 404 / 100 == 4) aborts at once.
			if (++loc_retry >= 3 || response.statusCode() / 100 == 4) {
				// abort the locate procedure
				loc_service.sendEmptyMessage(-1);
			} else {
				Log.i(Tag, "retry " + loc_retry + "/" + 3);
				doDPLocate();
			}
		}
		// A failed reverse-geocode is only logged: no status message is posted and rgc_req keeps
		// its value.
		if (request == rgc_req) {
			Log.i(Tag, "rgc.bin request failed, " + response.error());
		}
	}

	/**
	 * Returns false only when the MApiService is missing. Otherwise it resets per-fix counters and
	 * starts the cell scan, wifi scan and locate managers, whose completions drive handleMessage.
	 */
	public boolean locate(boolean refresh) {
		if (mapi == null) {
			Toast.makeText(context,
					"Application error." + "Location service is disabled.",
					Toast.LENGTH_SHORT).show();
			loc_service.sendEmptyMessage(-1); // location
												// fail
			return false;
		} else {
			loc_service.sendEmptyMessage(1); // initializing
			// Start timestamp; LOC_REQ_FIN turns it into the scan-phase duration.
			this.elapse_pre = System.currentTimeMillis(); // record the start
															// time
			cur_loop = 0; // reset cell scan counter
			loc_retry = 0;
			this.refresh = refresh;
			cellInfo_manager.start();
			wifiInfo_manager.start(refresh);
			loc_manager.start();
			return true;
		}
	}

	public void stop() {
		Log.d(Tag, "stop all managers");
		cellInfo_manager.stop();
		wifiInfo_manager.stop();
		loc_manager.stop();

		// stop reverse geo coord referred request
		if (rgc_req != null && mapi != null) {
			mapi.abort(rgc_req, this, true);
			rgc_req = null;
		}
		// location is cleared but last_location is kept for the same-session fallback in
		// DP_LOC_FAIL.
		location = null;
		Log.d(Tag, "stop():" + loc_service.status() + "----->0");
		if (loc_service.status() > 1) {
			// stop reverse geo coord referred request
			if (rgc_req != null && mapi != null) {
				mapi.abort(rgc_req, this, true);
				rgc_req = null;
			}
			location = null;
		}
		// Status 0 is posted last, after every manager has been stopped.
		loc_service.sendEmptyMessage(0);
	}

	// ~~~~~~~~~~~~~~~~~static`methods

	public static GPSCoordinate coordinate(DPObject obj) {
		// Builds the real coordinate from Lat, Lng, Accuracy and Source; a null object gives null.
		return obj == null ? null : new GPSCoordinate(obj.getDouble("Lat"),
				obj.getDouble("Lng"), obj.getInt("Accuracy"), 0,
				obj.getString("Source"));
	}

	/**
	 * Same accuracy and source as coordinate(), but taken from OffsetLat and OffsetLng.
	 */
	public static GPSCoordinate offsetCoordinate(DPObject obj) {
		return obj == null ? null : new GPSCoordinate(
				obj.getDouble("OffsetLat"), obj.getDouble("OffsetLng"),
				obj.getInt("Accuracy"), 0, obj.getString("Source"));
	}

	// ~~~~~~~~~~~~~~~~~private`methods

	private void doDPLocate() {
		Log.d(Tag, "start dp locate request!");
		StringBuilder url = new StringBuilder(DP_LOC_URL);

		// append from the url
		url.append(refresh ? "action=refresh" : "action=loc");
		url.append("&impl=").append(LocationService12v8.IMPL);
		// Any log level below Integer.MAX_VALUE is treated as debug mode and adds debug=1.
		if (Log.LEVEL < Integer.MAX_VALUE)// config mode
			url.append("&debug=1");

		// append form fields
		ArrayList<NameValuePair> forms = new ArrayList<NameValuePair>();
		forms.add(new BasicNameValuePair("token",
				DPApplication.instance().accountService().token()));
		forms.add(new BasicNameValuePair("session", Environment.sessionId()));
		forms.add(new BasicNameValuePair("elapse", String.valueOf(elapse)));
		// append the cell info
		if (cells != null && cells.size() > 0) {
			if (cells.get(0).getType() == CellType.GSM) {
				forms.add(new BasicNameValuePair("gsm",
						CellInfoManager.cellsToStr(cells, CellType.GSM)));
			} else if (cells.get(0).getType() == CellType.CDMA) {
				forms.add(new BasicNameValuePair("cdma",
						CellInfoManager.cellsToStr(cells, CellType.CDMA)));
			}
		}
		// append the wifi info
		if (wifis != null && wifis.size() > 0) {
			forms.add(new BasicNameValuePair("wifi", WifiInfoManager
					.wifiInfoToStr(wifis)));
		}			
		// append the locate result(CellInfo&WifiInfo)
		try {
			// If coords is null, the exception is swallowed and the request goes out without
			// coordinates. Each coordinate becomes a field named after its source, and repeated
			// sources produce repeated fields.
			int size = coords.size();
			for (int i = 0; i < size; i++) {
				Coord coord = coords.get(i);
				if (coord.getCoordSource() == CoordSource.GCELL) {
					Log.d(Tag, String.format("%s%s", CoordSource.GCELL, coord.toDPString()));
					forms.add(new BasicNameValuePair("coord_cell", coord.toDPString()));
				} else if (coord.getCoordSource() == CoordSource.GWIFI) {
					Log.d(Tag, String.format("%s%s", CoordSource.GWIFI, coord.toDPString()));
					forms.add(new BasicNameValuePair("coord_wifi", coord.toDPString()));
				} else if(coord.getCoordSource() == CoordSource.NETWORK) {
					Log.d(Tag, String.format("%s%s", CoordSource.NETWORK, coord.toDPString()));
					forms.add(new BasicNameValuePair("coord_network", coord.toDPString()));
				} else if (coord.getCoordSource() == CoordSource.GPS) {
					Log.d(Tag, String.format("%s%s", CoordSource.GPS, coord.toDPString()));
					forms.add(new BasicNameValuePair("coord_gps", coord.toDPString()));
				} else if(coord.getCoordSource() == CoordSource.ACELL) {
					Log.d(Tag, String.format("%s%s", CoordSource.ACELL, coord.toDPString()));
					forms.add(new BasicNameValuePair("coord_acell", coord.toDPString()));
				} else if(coord.getCoordSource() == CoordSource.AWIFI) {
					Log.d(Tag, String.format("%s%s", CoordSource.AWIFI, coord.toDPString()));
					forms.add(new BasicNameValuePair("coord_awifi", coord.toDPString()));
				} else if(coord.getCoordSource() == CoordSource.BCELL) {
					Log.d(Tag, String.format("%s%s", CoordSource.BCELL, coord.toDPString()));
					forms.add(new BasicNameValuePair("coord_bcell", coord.toDPString()));
				} else if(coord.getCoordSource() == CoordSource.BWIFI) {
					Log.d(Tag, String.format("%s%s", CoordSource.BWIFI, coord.toDPString()));
					forms.add(new BasicNameValuePair("coord_bwifi", coord.toDPString()));
				}
			}
		} catch (Exception ignore) {
			// ignore
		}
		// create the request
		loc_req = new BasicMApiRequest(url.toString(), "POST",
				new MApiFormInputStream(forms), CacheType.DISABLED, false,
				null);

		// reset the input stream before executing the request
		try {
			// The form stream is rewound before execution; a failed reset is ignored and the
			// request is still sent.
			loc_req.input().reset();
		} catch (Exception ignore) {
		}

		// Asynchronous: the reply comes back through onRequestFinish or onRequestFailed, where
		// loc_req identifies it.
		mapi.exec(loc_req, this);
	}

	/**
	 * Sends nothing when obj is null, so a missing location skips reverse geocoding without any
	 * message.
	 */
	private void doDPRGC(DPObject obj) {
		GPSCoordinate loc = coordinate(obj);
		if (loc != null) {
			StringBuilder sb = new StringBuilder(DP_RGC_URL);
			sb.append("lat=").append(loc.latitude());
			sb.append("&lng=").append(loc.longitude());
			sb.append("&accuracy=").append(loc.accuracy());
			sb.append("&source=").append(loc.source());
			rgc_req = BasicMApiRequest.mapiGet(sb.toString(), CacheType.NORMAL);
			mapi.exec(rgc_req, this);
		}
	}

	/**
	 * Each candidate is written as lat,lng,accuracy,0,source, joined by '|', e.g.
	 * 31.2,121.4,30,0,gps|31.3,121.5,80,0,wifi; the record is flushed at once.
	 */
	public void doStatistics(String sel) {
		if (statistics != null && locate_result != null) {
			StringBuilder sbc = new StringBuilder();
			DPObject[] locations = locate_result.getArray("Locations");
			if (locations != null) {
				for (DPObject l : locations) {
					if (sbc.length() > 0)
						sbc.append('|');
					GPSCoordinate c = coordinate(l);
					sbc.append(c.latitudeString());
					sbc.append(',');
					sbc.append(c.longitudeString());
					sbc.append(',');
					sbc.append(c.accuracy());
					sbc.append(',');
					sbc.append('0');
					sbc.append(',');
					sbc.append(c.source());
				}
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>(10);
			params.add(new BasicNameValuePair("trainid", "l"));
			params.add(new BasicNameValuePair("select", sel));
			if (locate_result.getString("UUID") != null)
				params.add(new BasicNameValuePair("uuid", locate_result
						.getString("UUID")));
			params.add(new BasicNameValuePair("coords", sbc.toString()));
			// place where cellInfo query
			if (cells != null && cells.size() > 0) {
				// Any non-CDMA cell list is reported under "cells" in GSM format.
				if (getCellType() == CellType.CDMA) {
					params.add(new BasicNameValuePair("cdma", CellInfoManager
							.cellsToStr(cells, CellType.CDMA)));
				} else {
					params.add(new BasicNameValuePair("cells", CellInfoManager
							.cellsToStr(cells, CellType.GSM)));
				}
			}
			// place where wifiInfo query
			if (wifis != null && wifis.size() > 0) {
				params.add(new BasicNameValuePair("wifis", WifiInfoManager
						.wifiInfoToStr(wifis)));
			}
			statistics.record(params);
			statistics.flush();
		}
	}

	/**
	 * Zero durations are left out. Unlike the selection record, this one is only recorded and not
	 * flushed.
	 */
	private void doStatistics(long elapse, long elapse_pre, long elapse_total) {
		if (statistics != null) {
			List<NameValuePair> params = new ArrayList<NameValuePair>(10);
			params.add(new BasicNameValuePair("trainid", "l"));
			params.add(new BasicNameValuePair("elapse", String.valueOf(elapse)));
			if (elapse_pre != 0)
				params.add(new BasicNameValuePair("elapse_pre", String
						.valueOf(elapse_pre)));
			if (elapse_total != 0)
				params.add(new BasicNameValuePair("elapse_total", String
						.valueOf(elapse_total)));
			statistics.record(params);
		}
	}
}

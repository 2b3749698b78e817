/*
 * Polls traffic data for one city on its own worker thread, sleeping 180 s between fetches, and
 * passes each accepted reply to a Handler.Callback as message what 2. A city change through
 * updateCity or forceRefresh makes the next fetch a full one and interrupts the sleep so that
 * fetch happens at once. Otherwise each fetch asks for changes since the last timestamp parsed
 * from a reply. stop ends the loop; the worker then reports what 1 and clears itself so polling
 * can start again.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.os.Handler;
import android.os.Message;

public class RouteRefresher implements Runnable {
	private Handler.Callback callback;

	private String cityName = "";

	/**
	 * Timestamp of the last accepted reply, sent in incremental requests; starts as the string 0.
	 */
	private String prevTimestamp = "0";

	/**
	 * True while a full fetch is owed for the current city.
	 */
	private boolean cityChanged;

	/**
	 * Bumped on every city change so fetchRoute can tell whether the city changed during its
	 * request.
	 */
	private int cityVersion;

	private Thread worker;

	private boolean running;

	public RouteRefresher(Handler.Callback callback) {
		this.callback = callback;
	}

	public synchronized void updateCity(String city) {
		// A null city throws here.
		if (!city.equals(cityName)) {
			cityName = city;
			cityChanged = true;
			cityVersion++;

			running = true;

			if (worker == null) {
				startWorker();
			} else {
				// 提前中断线程，以便立即响应
				// 正在等待间隔时中断将抛出异常
				worker.interrupt();
			}
		}
	}

	
	public synchronized void forceRefresh() {
		String city = cityName;
		cityChanged = true;
		cityName = ""; // 先把cityName置空，updateCity才会认为城市已变化
		updateCity(city);
	}

	private void startWorker() {
		worker = new Thread(this, "路况更新线程");
		worker.start();
	}

	public synchronized void stop() {
		running = false;
		cityName = "";// 为了确保能重新启动
		if (worker != null) {
			worker.interrupt();
		}
	}

	private void fetchRoute() throws Exception {
		int version;
		boolean full;
		// Read together under the lock, since updateCity may run at the same time on another
		// thread.
		synchronized (this) {
			version = cityVersion;
			full = cityChanged;
		}
		String urlString = buildPrevUrl();
		if (full) {
			urlString = buildRealtimeUrl();
		}

		byte[] bytes = GeoUtils.httpGet(urlString);

		// Replies under 8 bytes or with 1 in byte 1 are dropped; the length check also covers
		// bytes 2 to 7 read by parseTimestamp.
		if (bytes != null && bytes.length >= 8 && bytes[1] != 1) {
			parseTimestamp(bytes);

			Message msg = new Message();
			msg.obj = bytes;
			msg.arg1 = full ? 1 : 0;
			msg.what = 2;
			callback.handleMessage(msg);

			synchronized (this) {
				// Example: a full fetch starts at version 3; if updateCity moves to version 4
				// before it ends, cityChanged stays true and the next fetch is full for the new
				// city.
				if (cityChanged && version == cityVersion) {
					cityChanged = false;
				}
			}
		}
	}

	private void parseTimestamp(byte[] bytes) {
		// Vendor 2 stores the timestamp as a 4-byte int at offset 2; otherwise it is 6 bytes of
		// text at offset 2, decoded with the default charset.
		if (MapDataDirectory.getVendorId() == 2) {
			byte[] tmep = new byte[] { bytes[2], bytes[3], bytes[4], bytes[5] };
			prevTimestamp = String.valueOf(ByteUtils.bytesToInt(tmep));
		} else {
			prevTimestamp = new String(bytes, 2, 6);
		}
	}

	private String buildBaseUrl() {
		String urlString = "http://route.traffic.example/?qt=rtt";
		urlString = urlString.replace("route.traffic.example", "routes.traffic.example");
		urlString += "&c=";

		// The URL-encoded city name is appended last, so both request kinds share it.
		urlString += UrlEncoder.urlEncode(cityName);
		return urlString;
	}

	private String buildRealtimeUrl() {
		String urlString = buildBaseUrl();
		urlString += "&tp=0&s=2&fm=0";
		return urlString;
	}

	private String buildPrevUrl() {
		String urlString = buildBaseUrl();
		urlString += "&tp=1&prev=" + prevTimestamp + "&s=2&fm=0";

		return urlString;
	}

	@Override
	public void run() {
		while (running) {
			try {
				fetchRoute();
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = 3;
				callback.handleMessage(msg);
				e.printStackTrace();
			}
			try {
				// updateCity and stop interrupt this sleep so a city change or stop takes effect
				// at once.
				Thread.sleep(180000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// 线程销毁时必须通知外界
		Message msg = new Message();
		msg.what = 1;
		callback.handleMessage(msg);

		// Cleared so that a later updateCity starts a fresh thread. If polling was restarted
		// while this thread was leaving its loop, a fresh thread is started here.
		synchronized (this) {
			worker = null;
			if (running) {
				startWorker();
			}
		}
	}
}

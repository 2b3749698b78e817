/*
 * Gathers a snapshot of the device and its surroundings into one JSON string: account token,
 * current Wi-Fi, cell data, dpid, IMEI, model, screen size, operator, SIM state, last location and
 * external storage. getDeviceInfo calls each getter in turn, and each getter either formats a
 * platform value or delegates to WifiUtil, CellUtil, Environment or an application service.
 * Composite values are joined with "@", "*" or "," so that each one fits in a single string field.
 */
package com.dianping.util.device;

import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.dianping.app.DPApplication;
import com.dianping.app.Environment;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.impl.DefaultMApiService;
import com.dianping.util.Log;

import java.io.File;

import org.json.JSONObject;

public class DeviceUtil {

	/**
	 * Takes the token from the application's account service; the overload below leaves the token
	 * key out when that token is empty.
	 */
	public static String getDeviceInfo() {
		String token = DPApplication.instance().accountService().token();
		return getDeviceInfo(token);
	}

	public static String getDeviceInfo(String token) {

		JSONObject json = new JSONObject();
		// A throw from any getter stops the remaining puts, but the keys already added are still
		// returned, so the result may hold only some of the fields.
		try {
			if (!TextUtils.isEmpty(token)) {
				json.put("token", token);
			}
			json.put("wifi", getCurWifiInfo());
			json.put("cell", getCellInfo());
			// org.json removes a key whose value is null, so a null dpid leaves no dpid field at
			// all.
			json.put("dpid", getDpid());
			json.put("imei", getImei());
			json.put("brand", getBuildInfo());
			json.put("resolution", getResolution());
			json.put("operator", getOperatorName());
			json.put("simstate", getSimState());
			json.put("location", getLocation());
			json.put("storage", getStorage());
		} catch (Throwable e) {
			Log.e(e.toString());
		}
		return json.toString();
	}

	public static String getWifiInfo() {
		return WifiUtil.getWifiInfo();
	}

	public static String getCurWifiInfo() {
		return WifiUtil.getCurWifiInfo();
	}

	public static String getCellInfo() {
		return CellUtil.getCellInfo();
	}

	public static String getImei() {
		return Environment.imei();
	}

	public static String getDpid() {
		DefaultMApiService mapiService = null;
		String dpid = null;

		// Prefers the service registered as "mapi_original" and falls back to "mapi"; the result
		// is null if neither one is a DefaultMApiService.
		Object obj = DPApplication.instance().getService("mapi_original");
		if (obj instanceof DefaultMApiService) {
			mapiService = (DefaultMApiService) obj;
			dpid = mapiService.getDpid();
		} else {
			obj = DPApplication.instance().getService("mapi");
			if (obj instanceof DefaultMApiService) {
				mapiService = (DefaultMApiService) obj;
				dpid = mapiService.getDpid();
			}
		}
		return dpid;
	}

	public static String getBuildInfo() {
		return Build.MODEL + "@" + Build.BRAND;
	}

	public static String getResolution() {
		DisplayMetrics dm = DPApplication.instance().getResources().getDisplayMetrics();
		return dm.widthPixels + "*" + dm.heightPixels;
	}

	public static String getOperatorName() {
		return CellUtil.getOperatorName() + "@" + CellUtil.getNetworkType();
	}

	public static int getSimState() {
		return CellUtil.getSimState();

	}

	/**
	 * Yields "longitude,latitude" in that order, or an empty string when the location service
	 * returns no location.
	 */
	public static String getLocation() {
		DPObject locObj = DPApplication.instance().locationService().location();
		if (locObj == null) {
			return "";
		}
		return locObj.getDouble("Lng") + "," + locObj.getDouble("Lat");
	}

	/**
	 * Returns "available@total" in megabytes, or an empty string when no external directory is
	 * reported; for example, 500,000 free of 2,000,000 blocks of 4096 bytes gives "1953@7812".
	 */
	public static String getStorage() {
		File sdcardDir = android.os.Environment.getExternalStorageDirectory();
		if (sdcardDir == null) return "";
		StatFs sf = new StatFs(sdcardDir.getPath());
		long blockSize = sf.getBlockSize();
		long blockCount = sf.getBlockCount();
		long availCount = sf.getAvailableBlocks();

		return bytes2MillionBytes(availCount, blockSize) + "@" + bytes2MillionBytes(blockCount, blockSize);
	}

	/**
	 * Multiplies before dividing, so block sizes below 1024 bytes still count. Example: 2,000,000
	 * blocks of 4096 bytes gives 8,192,000,000 / 1024 / 1024 = 7812 MB.
	 */
	private static long bytes2MillionBytes(long count, long blockSize) {
		final int unitSize = 1024;
		return count * blockSize / unitSize / unitSize;

	}
}

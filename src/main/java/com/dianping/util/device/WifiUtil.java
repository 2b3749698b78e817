/*
 * Reports Wi-Fi state through one WifiManager: getCurWifi describes the connected network,
 * getCurWifiInfo formats that single entry, and getWifiInfo merges it with the latest scan
 * results. Every path goes through getWifiManager, which looks up the system service once and
 * caches it in a static field.
 */
package com.dianping.util.device;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.dianping.app.DPApplication;
import com.dianping.locationservice.impl280.model.WifiModel;
import com.dianping.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WifiUtil {
	private static WifiManager sWifiManager;

	public static WifiManager getWifiManager() {
		if (sWifiManager == null) {
			sWifiManager = (WifiManager) DPApplication.instance().getSystemService(Context.WIFI_SERVICE);
		}
		return sWifiManager;
	}

	/**
	 * The current network always comes first, even as a blank entry. Scan entries that
	 * WifiModel.equals treats as the current one are skipped, so it is not listed twice. A
	 * SecurityException from the scan yields an empty string rather than a partial list.
	 */
	public static String getWifiInfo() {
		WifiModel curWifiModel = getCurWifi();
		List<WifiModel> resultList = new ArrayList<WifiModel>();
		resultList.add(curWifiModel);
		try {
			List<ScanResult> scanResultList = getWifiManager().getScanResults();
			if (scanResultList != null) {
				for (ScanResult scanResult : scanResultList) {
					WifiModel wifiModel = new WifiModel(scanResult.SSID, scanResult.BSSID, scanResult.level);
					if (curWifiModel != null && wifiModel.equals(curWifiModel)) {
						continue;
					}
					resultList.add(wifiModel);
				}
			}
		} catch (SecurityException e) {
			Log.e(e.toString());
			return "";
		}
		return WifiModel.listToString(resultList);
	}

	public static String getCurWifiInfo() {
		return getCurWifi().toDPString();
	}

	public static WifiModel getCurWifi() {
		WifiModel curWifiModel;
		WifiInfo wifiInfo = getWifiManager().getConnectionInfo();
		// A missing connection or an empty SSID gives a blank model instead of null, so
		// getCurWifiInfo can format the result without a null check.
		if (wifiInfo == null || TextUtils.isEmpty(wifiInfo.getSSID())) {
			curWifiModel = new WifiModel("", "", 0);
		} else {
			curWifiModel = new WifiModel(wifiInfo.getSSID(), wifiInfo.getBSSID(), wifiInfo.getRssi());
		}
		return curWifiModel;
	}
}

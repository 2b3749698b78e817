/*
 * Collects the Wi-Fi access points visible to the device for a LocationCenter. Each wifiScan
 * clears and refills one shared list: the connected access point comes first, then the remaining
 * scan results. It then records how long this took and posts WIFI_SCAN_FIN to the center. When
 * Wi-Fi is off and a refresh was asked for, it only shows a toast. wifiInfoToStr flattens a list
 * into one delimited string.
 */
package com.dianping.locationservice.impl12v8;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.widget.Toast;

import com.dianping.app.Environment;
import com.dianping.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WifiInfoManager {
	public static final String Tag = "WifiInfoManager";
	
	private DhcpInfo dhcp_info = null;
	/**
	 * Final and returned directly by getWifis, so holders see it cleared and refilled by each
	 * scan.
	 */
	private final List<Wifi> wifis = new ArrayList<Wifi>();
	private LocationCenter loc_center;
	private WifiManager wifi_manager;
	/**
	 * Holds the start timestamp during a scan, then the duration in milliseconds. On the toast
	 * branch it keeps the start timestamp.
	 */
	private long elapse = 0l;
	
	public WifiInfoManager(LocationCenter loc_center) {
		this.loc_center = loc_center;
		wifi_manager = (WifiManager)loc_center.getContext().getSystemService(Context.WIFI_SERVICE);
	}
	
	public List<Wifi> getWifis() {
		return wifis;
	}

	public DhcpInfo getDhcpInfo() {
		return dhcp_info;
	}
	
	public void start(boolean refresh) {
		wifiScan(refresh);
	}

	/**
	 * Only asks the system to scan. Results are read later by wifiScan through getScanResults.
	 */
	public boolean startScan() {
		return wifi_manager.startScan();
	}
	
	public void wifiScan(boolean refresh) {
		Log.d(Tag, "start wifi scan");
		elapse = SystemClock.elapsedRealtime();
		
		wifis.clear();
		// With Wi-Fi off but refresh false, the else branch still runs and reads whatever the
		// manager reports. The toast branch posts no WIFI_SCAN_FIN.
		if(!wifi_manager.isWifiEnabled() && refresh) {
			String wifiStr = "Wifi";
			String[] showWlanSource = new String[]{"bbk","sonyericsson","lg","lenovo","lenovo1","lepad7_hd","lenovointel"};
			List<String> availableChannels = Arrays.asList(showWlanSource);
			if(availableChannels.contains(Environment.source())) wifiStr = "WLAN";
			Toast.makeText(
				loc_center.getContext(), 
				"Join a network immediately？Location accuracy is improved when " + wifiStr + " is turned on.", 
				Toast.LENGTH_SHORT).show();
		} else {
			dhcp_info = wifi_manager.getDhcpInfo();
			
			Wifi cur_wifi = null;
			WifiInfo conn_wifi = wifi_manager.getConnectionInfo();
			// The connected network is kept only with a non-null MAC and BSSID and an RSSI other
			// than -200.
			if(conn_wifi != null && conn_wifi.getMacAddress() != null && conn_wifi.getBSSID() != null && conn_wifi.getRssi() != -200) {
				cur_wifi = new Wifi(conn_wifi.getSSID(), conn_wifi.getBSSID(), conn_wifi.getRssi());
				wifis.add(cur_wifi);
			}
			
			List<ScanResult> scan_results = wifi_manager.getScanResults();
			if (scan_results != null) {
				for(ScanResult res : scan_results) {
					Wifi the_wifi = new Wifi(res.SSID, res.BSSID, res.level);
					// Skips a scan result that Wifi.equals matches to the connected entry, so it
					// is not listed twice.
					if(cur_wifi == null || !the_wifi.equals(cur_wifi)) {
						wifis.add(the_wifi);
					}
				}
			}

			elapse = SystemClock.elapsedRealtime() - elapse;
			loc_center.sendEmptyMessage(LocationCenter.WIFI_SCAN_FIN);
		}
	}

	public void stop() {
		Log.d(Tag, "wifi scan manager stopped");
	}
	
	public long getElapse() {
		return elapse;
	}
	
	/**
	 * Produces "ssid,mac,dBm" entries joined by "|" with the trailing bar cut, for example
	 * "a,m1,-50|b,m2,-70". A null or empty list returns null.
	 */
	public static String wifiInfoToStr(List<Wifi> wifis) {
        if (wifis != null && wifis.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Wifi wifi : wifis) {
                sb.append(wifi.getSsid()).append(",").append(wifi.getMac())
                        .append(",").append(wifi.getDBm()).append("|");
            }
            return sb.toString().substring(0, sb.toString().length() - 1);
        }
        return null;
    }
}

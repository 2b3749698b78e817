/*
 * Wraps WifiManager to build a WifiInfoList with the connected access point first, followed by the
 * scan results sorted strongest first, leaving out the scan entry with the connected BSSID. Wi-Fi
 * being disabled, or any exception, gives an empty list. getWifiInfos reads whatever results the
 * system currently holds.
 */
package com.dianping.locationservice.impl11v1;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.Collections;
import java.util.List;

public class WifiInfoManager {
	private WifiManager wifi;
	
	public WifiInfoManager(Context ctx){
		wifi = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
	}
	
	public WifiManager wifiManager(){
		return wifi;
	}
	
	public boolean startScan(){
		return wifi.startScan();
	}
	
	public boolean isWifiEnabled(){
		return wifi.isWifiEnabled();
	}
	
	public WifiInfoList getWifiInfos(){
		WifiInfoList list;
		if(!wifi.isWifiEnabled()){
			return new WifiInfoList();
		}
		try {
			android.net.wifi.WifiInfo conn = wifi.getConnectionInfo();
			WifiInfo wiConnect;
			// The connected access point is left out when it reports no BSSID.
			if(conn == null || conn.getBSSID() == null){
				wiConnect = null;
			}else{
				wiConnect = new WifiInfo(conn.getBSSID(), conn.getRssi(), conn.getSSID()); 
			}
			List<ScanResult> srList = wifi.getScanResults();
			// Uses a capacity of 1 when there are no scan results, which leaves room for the
			// connected entry.
			list = new WifiInfoList(srList == null ? 1 : srList.size());
			if(srList != null){
				for(ScanResult sr : srList){
					WifiInfo wi = new WifiInfo(sr);
					// equals(null) is false, so every scan result is kept when there is no
					// connected entry.
					if(!wi.equals(wiConnect)){
						list.add(wi);
					}
				}
				// Sorting happens before the connected entry is inserted at index 0, so it stays
				// first whatever its strength.
				Collections.sort(list);
			}
			if(wiConnect != null){
				list.add(0, wiConnect);
			}
		} catch (Exception e) {
			list = new WifiInfoList();
		}
		return list;
	}
}

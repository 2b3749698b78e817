/*
 * Holds one Wi-Fi access point: BSSID, signal level and a cleaned SSID, built from raw values or a
 * ScanResult. getGoogleLoc renders a JSON object and getInfoString a comma-separated string.
 * Equality and hashCode use the BSSID only, and the natural order puts stronger signals first,
 * which WifiInfoManager uses when it sorts scans.
 */
package com.dianping.locationservice.impl11v1;

import android.net.wifi.ScanResult;

import org.json.JSONObject;

public class WifiInfo implements Comparable<WifiInfo>{
	public final String mac;
	public final int dBm;
	public final String ssid;
	
	public WifiInfo(String bssid, int level, String ssid){
		this.mac = bssid;
		this.dBm = level;
		this.ssid = pergeSSID(ssid);
	}
	
	/**
	 * Cuts the SSID to 64 chars and replaces control and non-ASCII chars with '~', so "Café"
	 * becomes "Caf~". null stays null, and a new String is built only when something changed.
	 */
	private String pergeSSID(String ssid){
		if(ssid != null){
			if(ssid.length() > 64){
				ssid = ssid.substring(0, 64);
			}
			char[] cs = ssid.toCharArray();
			boolean b = false;
			for(int i = 0; i < cs.length; ++i){
				char c = cs[i];
				if(c < ' ' || c >= 127){
					cs[i] = '~';
					b = true;
				}
			}
			ssid = b ? new String(cs) : ssid;
		}
		return ssid;
	}
	
	public WifiInfo(ScanResult scan){
		mac = scan.BSSID;
		dBm = scan.level;
		ssid = pergeSSID(scan.SSID);
	}
	
	public JSONObject getGoogleLoc(){
		JSONObject obj;
		try {
			obj = new JSONObject();
			obj.put("mac_address", mac);
			obj.put("signal_strength", dBm);
			obj.put("ssid", ssid);
			obj.put("age", 0);
		} catch (Exception e) {
			obj = new JSONObject();
		}
		return obj;
	}
	
	public String getInfoString(){
		StringBuilder sb = new StringBuilder();
		if(ssid != null){
			// '|' becomes '_' because WifiInfoList joins entries with '|'.
			if(ssid.indexOf('|') < 0) sb.append(ssid); else sb.append(ssid.replace('|', '_'));
		}
		sb.append(',');
		if(mac != null){
			if(mac.indexOf(',') >= 0) sb.append(mac); else sb.append(mac.replace(',', '.'));
		}
		sb.append(',').append(dBm);
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		boolean res = true;
		if(obj != this){
			if(obj instanceof WifiInfo){
				WifiInfo wi = (WifiInfo)obj;
				// Two entries with null BSSIDs compare equal.
				if(wi.mac == null) res = mac == null;
				else res = wi.mac.equals(mac);
			}else{
				res = false;
			}
		}
		return res;
	}

	@Override
	public int hashCode() {
		return mac.hashCode();
	}

	@Override
	public int compareTo(WifiInfo another) {
		// Orders by descending dBm: comparing -40 with -70 gives -70 - (-40) = -30, so -40 sorts
		// first.
		return another.dBm - dBm;
	}
	
}

package com.dianping.locationservice.impl12v8;

import com.dianping.locationservice.impl280.model.WifiModel;

/**
 * One access point; level is the signal in dBm. Equal by BSSID.
 */
public class Wifi extends WifiModel {

	public Wifi(String ssid, String bssid, int level) {
		super(ssid, bssid, level);
	}

	public String getSsid() {
		return ssid;
	}

	public String getMac() {
		return bssid;
	}

	public int getDBm() {
		return level;
	}

}

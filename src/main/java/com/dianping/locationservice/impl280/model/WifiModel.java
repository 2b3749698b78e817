package com.dianping.locationservice.impl280.model;

import java.util.List;

/**
 * One access point. Equality uses the BSSID alone, so the connected network and its scan entry
 * count once.
 */
public class WifiModel {

	protected final String ssid;
	protected final String bssid;
	protected final int level;

	public WifiModel(String ssid, String bssid, int level) {
		this.ssid = ssid;
		this.bssid = bssid;
		this.level = level;
	}

	/**
	 * Format is "ssid,bssid,level", e.g. "home,00:11:22:33:44:55,-40".
	 */
	public String toDPString() {
		return ssid + "," + bssid + "," + level;
	}

	/**
	 * Each entry's toDPString() joined by "|"; an empty list gives "".
	 */
	public static String listToString(List<WifiModel> list) {
		StringBuilder sb = new StringBuilder();
		for (WifiModel model : list) {
			if (sb.length() > 0) {
				sb.append('|');
			}
			sb.append(model.toDPString());
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof WifiModel)) {
			return false;
		}
		String other = ((WifiModel) obj).bssid;
		return bssid == null ? other == null : bssid.equals(other);
	}

	@Override
	public int hashCode() {
		return bssid == null ? 0 : bssid.hashCode();
	}

}

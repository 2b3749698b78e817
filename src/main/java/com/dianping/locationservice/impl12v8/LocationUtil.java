/*
 * Static helpers for location data: a packed int becomes a dotted IPv4 string, the current time
 * becomes text, and a double is rounded to n decimal places.
 */
package com.dianping.locationservice.impl12v8;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LocationUtil {
	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	/**
	 * The low byte comes first, so 0x0100A8C0 gives 192.168.0.1.
	 */
	public static String intToIpAddress(int ipInt) {
		StringBuilder sb = new StringBuilder();
		sb.append(ipInt & 0xFF).append(".");
		sb.append((ipInt >> 8) & 0xFF).append(".");
		sb.append((ipInt >> 16) & 0xFF).append(".");
		sb.append((ipInt >> 24) & 0xFF);
		return sb.toString();
	}
	
	public static String getCurrentTime(){
		return sdf.format(new Date());
	}
	
	public static double format(double dout, int n) {
		// Example: format(3.14159, 2) rounds 314.159 to 314 and returns 3.14.
		double p = Math.pow(10, n);
        return Math.round(dout * p) / p;
	}
}

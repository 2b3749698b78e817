package com.dianping.locationservice.impl280.util;

import com.dianping.util.Log;

/**
 * The location package's log, under one tag.
 */
public class LocLogUtil {

	private static final String TAG = "location";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

}

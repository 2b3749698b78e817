package com.dianping.am.base;

/**
 * @功能描述 全局默认数据
 */
public class CommonData {
	// 标明人工定位标志
	public static boolean mManualLocateFlag = false;
	// 当前位置
	public static String mAddress = "";
	// 当前位置经纬度
	public static double mLat = 0;
	/**
	 * Static and shared app-wide; both coordinates stay 0 until set.
	 */
	public static double mLng = 0;
}

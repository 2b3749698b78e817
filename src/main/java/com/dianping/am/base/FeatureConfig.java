/*
 * Compile-time feature switches held as public static final booleans; since they are constants, a
 * change takes effect only after rebuilding.
 */
package com.dianping.am.base;

/**
 * 开关配置文件，把所有变量都归类到这里
 * 
 */
public class FeatureConfig {

	public static final boolean ENABLE_APP_MAY_LIKE = true;
	public static final boolean ENABLE_CHECK_UPDATE = true;

	/**
	 * app是否支持国际化
	 */
	public static final boolean ENABLE_APP_INTERNATIONAL = false;

	/**
	 * 更新消息是否在首页展示
	 */
	public static final boolean ENABLE_UPDATE_BUTTON = true;
	
}

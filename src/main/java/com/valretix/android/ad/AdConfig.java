/*
 * Holds SDK-wide static settings: a debug switch, storage paths built from ConfigLoader's
 * directory, file and preference names, timeouts and version markers.
 */
package com.valretix.android.ad;

import com.valretix.lib.config.ConfigLoader;

/**
 * 配置文件实体类
 * 
 */
public final class AdConfig {
	/**
	 * Checked before each Log.d call in PackageInfoCollector; when false, those messages are
	 * skipped.
	 */
	public static boolean debugEnabled = false;
	private static String rootDir = ConfigLoader.CONFIG_DIR + "valretix/";
	/**
	 * Built from rootDir once at class initialisation, so it does not follow later changes to
	 * rootDir.
	 */
	public static final String pictureDir = rootDir + "pictures/";
	private static int maxItems = 100;
	private static String configFileName = "config.txt";
	/**
	 * PackageInfoCollector passes the same literal to getSharedPreferences instead of reading this
	 * field, so changing it here alone moves nothing.
	 */
	private static String prefsName = "ad_preferences";
	private static String appKeyName = "appkey";
	private static String filterConfigPath = "valretix/ad/ad_filter_config.txt";
	private static String styleConfigPath = "valretix/ad/ad_style_config.txt";
	private static String animationConfigPath = "valretix/ad/ad_animation_config.txt";
	private static int connectTimeout = 20 * 1000;
	private static int readTimeout = 15 * 1000;
	private static long cacheDuration = 86400000;
	private static String sdkVersion = "1.5.0";
	private static long requestTimeout = 20 * 1000;
	private static short formatVersion = 2;
	
	private static String domainConfigUrl = "http://dl.sdk.example/sdk/sdk-domain.dat";
	
	private static String exitCommand = "QUIT";
	private static String prefsSpName = "valretix_sp";
	private static String sdkName = "valretix";
	private static String channelName = "mangguo";
	private static int downloadTimeout = 20 * 1000;
}

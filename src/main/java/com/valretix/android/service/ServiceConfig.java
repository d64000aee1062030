/*
 * Holds global service settings: a debug switch that gates stack-trace printing, and directory
 * paths built beneath ConfigLoader.CONFIG_DIR, with cached icons under ICON_DIR.
 */
package com.valretix.android.service;

import com.valretix.lib.config.ConfigLoader;

/**
 *	@category	全局变量
 */
public final class ServiceConfig {
	
	private static String VERSION = "1.4.0";
	private static String CONFIG_FILE_PATH = "valretix/service/service_config.txt";
	public static boolean debug = false;
	
	private static int retryLimit = 7;
	private static int cacheLimit = 20;
	
	public static final String BASE_DIR = ConfigLoader.CONFIG_DIR + ".service/";
	public static final String APK_DIR = BASE_DIR + "apks/";
	public static final String ICON_DIR = BASE_DIR + "icons/";
	
}

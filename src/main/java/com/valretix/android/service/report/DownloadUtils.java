/*
 * Static helpers for downloaded files: a piecewise scale conversion, cache path building and
 * lookup through AdLocalDatabase.AdFilter, and hashing a string with AdReceiverManager.md5.
 */
package com.valretix.android.service.report;

import com.valretix.android.ad.AdReceiverManager;
import com.valretix.android.ad.AdLocalDatabase;
import com.valretix.android.service.ServiceConfig;

import java.io.File;

/**
 * Download 层面的工具类
 *
 */
public final class DownloadUtils {

	/**
	 * The slope shrinks band by band: 3 up to 10, then 2, 1 and 0.5, each band starting from
	 * scaleDistance of its lower bound; e.g. 5 gives 15.
	 */
	public static float convertDimension(float screenSize) {
		float result = 0;
		if(screenSize <= 10)
			result = 3 * screenSize;
		else if(screenSize <= 20)
			result = AdLocalDatabase.AdFilter.scaleDistance(10.0F) + 2 * (screenSize - 10);
		else if(screenSize <= 40)
			result = AdLocalDatabase.AdFilter.scaleDistance(20.0F) + (screenSize - 20);
		else
			result = (float) (AdLocalDatabase.AdFilter.scaleDistance(40.0F) + 0.5 * (screenSize - 40));

		return result;
	}
	
	/**
	 * 创建缓存文件路径
	 */
	public static String buildCachePath(String srcName) {
		// The cache path is APK_DIR followed by the encoded name.
		return ServiceConfig.APK_DIR + AdLocalDatabase.AdFilter.encodeName(srcName);
	}
	
	public static boolean isCached(String srcName) {
		File srcFile = new File(AdLocalDatabase.AdFilter.filePath(srcName));
		
		return srcFile.exists();
	}
	
	public static String sanitize(String where) {
		// A null input returns null; any other input returns AdReceiverManager.md5 of it.
		if (where == null) {
			return null;
		}
		
		return AdReceiverManager.md5(where);
	}
	
}

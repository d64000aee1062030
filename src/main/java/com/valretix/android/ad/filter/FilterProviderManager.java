/*
 * Keeps a map of filter values keyed by each filter item's params string, filled on one background
 * handler thread from filter items. The items come from a locally saved config while it is under
 * one day old, otherwise from the server or from the config bundled with AdPlugin. refresh() posts
 * MSG_REFRESH, and fetchRemoteConfig either reuses the fresh saved config or requests, saves and
 * applies the server list. applyFilterItems turns "default" items into device and app facts,
 * "custom_install" items into installed-package match ratios that are also saved to the database,
 * and "custom_imei" items into the IMEI. onPackageChanged recomputes the saved ratios whose
 * package list matches the changed package.
 */
package com.valretix.android.ad.filter;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.valretix.android.ad.AdConfig;
import com.valretix.android.ad.AdLocalDatabase;
import com.valretix.android.ad.AdPlugin;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valretix.lib.config.ConfigLoader;
import com.valretix.lib.internal.RequestExecutor;
import com.valretix.lib.internal.ResponseCallback;
import com.valretix.lib.internal.ServerError;
import com.valretix.lib.security.DisplayUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 过滤项管理器
 * 
 */
public final class FilterProviderManager {

	private static final String TAG = "FilterProviderManager";
	/**
	 * Message codes dispatched in handleMessage, so each of these jobs runs on handlerThread, one
	 * at a time and in the order posted.
	 */
	private static final int MSG_REFRESH = 0;
	private static final int MSG_PRUNE = 1;
	private static final int MSG_APPLY = 2;
	private static final int MSG_PACKAGE_CHANGED = 3;
	/**
	 * Created by the first getInstance call, which fixes the Context for the life of the process.
	 */
	private static FilterProviderManager instance;
	// 启动次数
	private static final String START_TIMES_TODAY = "start_times_today";
	/**
	 * params names recognised for "default" items, compared case-insensitively; the item's own
	 * params string, in its original case, becomes the result key.
	 */
	private static final String START_TIMES_ADDUP = "start_times_addup";
	private static final String START_DAYS_ADDUP = "start_days_addup";
	private static final String START_DAYS_LATEST_INTERVAL = "start_days_latest_interval";
	private static final String START_DAYS_FIRST_INTERVAL = "start_days_first_interval";
	private static final String NET_TYPE = "net_type";
	private static final String OPERATOR = "operator";
	private static final String APP_VERSION = "app_version";
	private static final String APP_VERSION_CODE = "app_version_code";
	private static final String CUMULATIVE_AMOUNT = "cumulative_amount";
	private static final String APP_CUMULATIVE_AMOUNT = "app_cumulative_amount";
	private static final String APP_TYPE = "app_type";
	private static final String CITY = "city";
	private static final String TIME = "time";
	private static final String VENDORS_BRAND = "vendors_brand";
	private static final String DEVICE_TYPE = "device_type";
	private static final String RESOLUTION = "resolution";
	private static final String DATE = "date";

	/**
	 * Item type values, also compared case-insensitively in applyFilterItems.
	 */
	private static final String TYPE_CUSTOM_INSTALL = "custom_install";
	private static final String TYPE_CUSTOM_IMEI = "custom_imei";
	private static final String TYPE_DEFAULT = "default";


	private HandlerThread handlerThread;
	private Handler handler;
	/**
	 * Shared by the handler thread, the install-check thread and callers of getFilterValues; it is
	 * written inside methods or blocks synchronized on this manager.
	 */
	HashMap<String, Object> resultCache = new HashMap<String, Object>();
	Context context;

	
	/**
	 * Later calls ignore their context argument and return the existing manager.
	 */
	public static synchronized FilterProviderManager getInstance(Context context) {
		if (instance == null) {
			instance = new FilterProviderManager(context);
		}
		return instance;
	}
	
	private FilterProviderManager(Context context) {
		this.context = context;
		// A single looper thread serialises refresh, prune, apply and package-change work, so
		// these never overlap one another.
		handlerThread = new HandlerThread("filter_thread");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper()) {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// msg.obj carries a FilterItem list for PRUNE and APPLY and a package name for
				// PACKAGE_CHANGED.
				if (msg.what == MSG_PRUNE) {
					ArrayList<FilterItem> configs = (ArrayList<FilterItem>) msg.obj;
					removeStaleValues(configs);
				} else if (msg.what == MSG_REFRESH) {
					fetchRemoteConfig();
				} else if (msg.what == MSG_APPLY) {
					ArrayList<FilterItem> configs = (ArrayList<FilterItem>) msg.obj;
					// A null target map means resultCache itself is cleared and refilled.
					applyFilterItems(FilterProviderManager.this.context, configs, null);
				} else if (msg.what == MSG_PACKAGE_CHANGED) {
					String packageName = (String) msg.obj;
					startInstallCheck(packageName);
				}
			}
		};
	}
	
	/**
	 * 立即提交一个刷新请求，不会阻塞进程
	 */
	public final void refresh() {
		// 配置数据的最后更改时间超过1天，重新获取
		sendMessage(null, MSG_REFRESH);
	}

	/**
	 * 返回缓存的过滤值
	 */
	public final synchronized HashMap<String, Object> getFilterValues() {
		// A copy, so the request parameters callers add do not reach other requests.
		return new HashMap<String, Object>(resultCache);
	}

	/**
	 * Runs on the caller's thread and fills a new map, leaving resultCache unchanged; it throws if
	 * no fresh saved config exists and the bundled config is null.
	 */
	public final HashMap<String, Object> buildFilterValues() {
		ArrayList<FilterItem> filterConfigs = loadFilterItems();
		HashMap<String, Object> tmpCache = new HashMap<String, Object>();
		applyFilterItems(context, filterConfigs, tmpCache);
		return tmpCache;
	}

	/**
	 * Picks the saved config when it is at most 24 h (86,400,000 ms) old, otherwise the bundled
	 * one; if parsing the saved config fails, the saved filters are cleared and an empty list is
	 * returned.
	 */
	final ArrayList<FilterItem> loadFilterItems() {
		ArrayList<FilterItem> filterConfigs = new ArrayList<FilterItem>();
		AdLocalDatabase.AdFilter adFilter = AdLocalDatabase.getInstance(context).loadAdFilter();
		// Example: saved 23 h ago gives 82,800,000 ms, which is not above 86,400,000, so the cache
		// is used; saved 25 h ago falls through to the bundled config.
		boolean validCache = adFilter != null && ((System.currentTimeMillis() - adFilter.timestamp) <= 24 * 60 * 60 * 1000);
		String filterConfig = null;
		if(validCache){
			try {
				filterConfig = adFilter.config;
				Gson jp = new Gson();
				Type type = new TypeToken<List<FilterItem>>() {
				}.getType();
				filterConfigs = jp.fromJson(filterConfig, type);

			} catch (Exception e) {
				e.printStackTrace();
				// 解析出错了，清除缓存
				AdLocalDatabase.getInstance(null).clearAdFilters();
			}
		} else {
			// Bundled config fallback; without it no filter list can be built, hence the
			// exception.
			filterConfig = AdPlugin.getInstance().getFilterConfig();
			if (filterConfig == null) {
				throw new RuntimeException("Losing the file assetsmobgi/ad/ad_filter_config.txt");
			}
			
			Gson jp = new Gson();
			Type type = new TypeToken<List<FilterItem>>() {
			}.getType();
			filterConfigs = jp.fromJson(filterConfig, type);
		}
		return filterConfigs;
	}
	/**
	 * Runs on handlerThread; either reuses the fresh saved config or asks the server for a new
	 * list.
	 */
	private void fetchRemoteConfig(){
		AdLocalDatabase.AdFilter adFilter = AdLocalDatabase.getInstance(context).loadAdFilter();
		boolean validCache = adFilter != null && ((System.currentTimeMillis() - adFilter.timestamp) <= 24 * 60 * 60 * 1000);
		if (validCache) {
			// An empty cache gets a full apply, while a filled one is only pruned of keys no
			// longer in the config; existing values are kept, not recomputed.
			if (resultCache.size() <= 0) {
				ArrayList<FilterItem> filterConfigs = loadFilterItems();
				sendMessage(filterConfigs, MSG_APPLY);
			} else {
				ArrayList<FilterItem> filterConfigs = loadFilterItems();
				sendMessage(filterConfigs, MSG_PRUNE);
			}
			// 1天内有缓存，不请求服务器， 避免浪费请求
			return;
		}
		// 获取服务器端配置的过滤配置项
		HashMap<String, Object> params = new HashMap<String, Object>();
		// elapsedRealtime is sent as the request's timestamp parameter.
		params.put("timestamp", SystemClock.elapsedRealtime());

		String apiUrl = ConfigLoader.apiUrl + "adsconfig/configitems";
		Type type = new TypeToken<List<FilterItem>>() {
		}.getType();
		// The response is parsed as List<FilterItem> through the type token, and the callback
		// re-saves and applies it.
		RequestExecutor.request("GET", apiUrl, params, 0, type, AdPlugin.getInstance().generateUserAgent(), new ResponseCallback() {

			@Override
			public void onSuccess(Object object) {
				// 缓存数据至本地
				Gson jp = new Gson();
				// Re-serialising and saving the parsed list lets loadFilterItems read it for the
				// next 24 hours and stop further requests.
				String config = jp.toJson(object);
				AdLocalDatabase.getInstance(null).saveAdFilters(config);
				// The handler casts msg.obj to ArrayList<FilterItem>, so this relies on the parsed
				// response being that list type.
				sendMessage(object, MSG_APPLY);
			}

			@Override
			public void onError(ServerError error) {
				// 如果请求出错了，依然要在本地查询缓存
				ArrayList<FilterItem> filterConfigs = loadFilterItems();
				sendMessage(filterConfigs, MSG_APPLY);
				if (AdConfig.debugEnabled) {
					Log.e(TAG, "serverError:" + error.toString());
				}
			}
		});

	}

	/**
	 * 提交一个刷新请求，参数 next 未被使用
	 * 
	 * @param next
	 *            间隔时间
	 */
	@SuppressWarnings("deprecation")
	private void scheduleRefresh(int next) {
		// The interval argument is ignored; the refresh is posted immediately.
		sendMessage(null, MSG_REFRESH);
	}

	/**
	 * All deferred work goes through here, so it runs on handlerThread.
	 */
	private void sendMessage(Object result, int messageType) {
		Message msg = handler.obtainMessage();
		msg.what = messageType;
		msg.obj = result;
		handler.sendMessage(msg);
	}

	/**
	 * 获取配置项并填充过滤值对象
	 * 
	 * @param context
	 * @param filterConfigs
	 * @param tmpCache
	 *            如果为null，则刷新本地缓存，否则刷新指定的对象
	 */
	final synchronized void applyFilterItems(Context context, ArrayList<FilterItem> filterConfigs, HashMap<String, Object> tmpCache) {
		// A null or empty list returns early and leaves every existing value, including
		// resultCache, untouched.
		if (filterConfigs == null || filterConfigs.size() <= 0) {
			return;
		}

		HashMap<String, Object> outResult = tmpCache;
		if (outResult == null) {
			outResult = resultCache;
			// Clearing before refilling removes keys whose items were dropped from the config.
			outResult.clear();
		}

		FilterItem item = null;
		Runnable runInstall = null;
		for (int i = 0; i < filterConfigs.size(); i++) {
			item = filterConfigs.get(i);
			// Items without type or params are skipped, since params is the result key.
			if (item == null || item.type == null || item.params == null) {
				continue;
			}

			// 获取变量的值
			// 1.default参数
			// 2.从自定义获取参数实现（已安装拖船参数配合）
			// 3.自定义获取的IMEI,多为带下划线的参数，对应服务器传过来的参数
			AdLocalDatabase dbAdapter = AdLocalDatabase.getInstance(context);
			// Example: params "NET_TYPE" matches NET_TYPE case-insensitively, and its value is
			// stored under the key "NET_TYPE", not "net_type".
			if (TYPE_DEFAULT.equalsIgnoreCase(item.type)) {
				Object val = null;
				if (START_TIMES_TODAY.equalsIgnoreCase(item.params)) {
					val = dbAdapter.countStartTimesToday();
				} else if (START_TIMES_ADDUP.equalsIgnoreCase(item.params)) {
					val = dbAdapter.countStartTimes();
				} else if (START_DAYS_ADDUP.equalsIgnoreCase(item.params)) {
					val = dbAdapter.countDistinctStartDays();
				} else if (START_DAYS_LATEST_INTERVAL.equalsIgnoreCase(item.params)) {
					val = dbAdapter.daysBetweenLastStarts();
				} else if (START_DAYS_FIRST_INTERVAL.equalsIgnoreCase(item.params)) {
					val = dbAdapter.daysSinceFirstStart();
				} else if (CITY.equalsIgnoreCase(item.params)) {
					val = DisplayUtil.getCity();
				} else if (NET_TYPE.equalsIgnoreCase(item.params)) {
					val = DisplayUtil.getNetType(context);
				} else if (OPERATOR.equalsIgnoreCase(item.params)) {
					val = DisplayUtil.getOperator(context);
				} else if (APP_VERSION.equalsIgnoreCase(item.params)) {
					val = DisplayUtil.getAppVersionName(context);
				} else if (APP_VERSION_CODE.equalsIgnoreCase(item.params)) {
					val = DisplayUtil.getAppVersionCode(context);
				} else if (CUMULATIVE_AMOUNT.equalsIgnoreCase(item.params)) {
					// These params get fixed placeholder values instead of measured ones.
					val = 0;
				} else if (APP_TYPE.equalsIgnoreCase(item.params)) {
					val = context.getPackageName();
				} else if (TIME.equalsIgnoreCase(item.params)) {
					val = System.currentTimeMillis() / 1000L;
				} else if (VENDORS_BRAND.equalsIgnoreCase(item.params)) {
					val = android.os.Build.BRAND;
				} else if (DEVICE_TYPE.equalsIgnoreCase(item.params)) {
					val = android.os.Build.MODEL;
				} else if (RESOLUTION.equalsIgnoreCase(item.params)) {
					val = DisplayUtil.getResolution(context);
				} else if (APP_CUMULATIVE_AMOUNT.equalsIgnoreCase(item.params)) {
					val = "server handle it!";
				} else if (DATE.equalsIgnoreCase(item.params)) {
					val = "d";
				} else {
					// Unknown default params add no key at all.
					Log.w(TAG, "1.5.0 not support type:" + item.params);
					continue;
				}
				outResult.put(item.params, val);
			} else if (TYPE_CUSTOM_INSTALL.equalsIgnoreCase(item.type)){
				// 获取已安装列表匹配比率
				runInstall = new FilterItemTask(item, outResult);
				runInstall.run();
			} else if (TYPE_CUSTOM_IMEI.equalsIgnoreCase(item.type)) {
				// 获取IMEI并填充到结果集
				// 此处忽略对imei长度的验证,仅获取数据
				String imei = DisplayUtil.getImei(context);
				// Stored under item.params, whatever name the server chose for it.
				outResult.put(item.params, imei);
			} 
			else {
				Log.w(TAG, "1.5.0 not support type:" + item.type);
			}
		}

	}

	/**
	 * 返回已安装的拖船个数与已安装的总拖船的比率
	 * 
	 * @param context
	 * @param params 
	 * @return 比率
	 */
	private float calculateMatchRatio(Context context, String params) {
		// Null or empty package lists give a ratio of 0.
		if (params == null || "".equals(params)) {
			return 0;
		}
		int intall = 0;
		float result = 0;
		
		// 默认服务器会把特殊字符转义, 客户端还原
		params = params.replace("\\", "");
		try {
			// 组装成正则表达式
			Gson jp = new Gson();
			Type type = new TypeToken<List<String>>() {
			}.getType();
			ArrayList<String> rules = jp.fromJson(params, type);

			for (String rule : rules) {
				// Wildcards become regex syntax: "com.foo*" turns into "com.foo.*", and '?'
				// matches any single character; dots already in the rule stay as regex dots.
				if (rule.contains("?")) {
					rule = rule.replace("?", ".");
				}
				if (rule.contains("*")) {
					rule = rule.replace("*", ".*");
				}
				if (DisplayUtil.matchInstalledPackage(context, rule)) {
					intall++;
				}
			}
			// Example: 3 rules with 2 matching installed packages give 2/3 ≈ 0.667; an empty rule
			// list gives 1.0.
			int cases = rules.size();
			result = 1.0f;
			if (cases > 0) {
				result = (intall * 1.0f) / (cases * 1.0f);
			}
		} catch (Exception e) {
			if (AdConfig.debugEnabled) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 删除无效的变量数据
	 * 
	 * @param configs
	 *            配置文件数据集
	 * 
	 */
	private synchronized void removeStaleValues(ArrayList<FilterItem> configs) {
		// Drops any cached key that no config item's params equals, using a case-sensitive
		// comparison.
		Iterator<String> carT = resultCache.keySet().iterator();
		while (carT.hasNext()) {
			String cKey = carT.next();
			if (!containsParams(configs, cKey)) {
				carT.remove();
			}
		}

	}

	/**
	 * 检查列表中是否存在指定的变量
	 * 
	 * @param configs
	 * @param key
	 * @return
	 */
	private static boolean containsParams(List<FilterItem> configs, String key) {
		// Linear scan that stops at the first item whose params equals the key.
		boolean isContains = false;
		for (FilterItem item : configs) {
			if (key.equals(item.params)) {
				isContains = true;
				break;
			}
		}
		return isContains;
	}

	/**
	 * 返回包含指定value字段的过滤项，如不存在，返回null
	 * @param value 通常是包名列表
	 * @return
	 */
	private FilterItem findItemByValue(String value) {
		// Reloads the current items on each call and compares only String hash codes, returning
		// the first matching item in list order.
		ArrayList<FilterItem> filterConfigs = loadFilterItems();
		for (FilterItem item : filterConfigs) {
			String val = item.value;
			if (val != null && !val.equals("") && val.hashCode() == value.hashCode()) {
				return item;
			}
		}
		return null;
	}
	/**
	 * The work is handed to handlerThread, which then starts a separate install-check thread.
	 */
	public final void onPackageChanged(String packageName) {
		sendMessage(packageName, MSG_PACKAGE_CHANGED);
	}
	
	private void startInstallCheck(String packageName) {
		// A new thread per change keeps the database reads and package matching off handlerThread.
		Thread calculate = new InstallCheckThread(packageName);
		calculate.start();
	}

	/**
	 * Writes into resultCache directly, unlike applyFilterItems with a caller-supplied map.
	 */
	private void runFilterItem(FilterItem item) {
		Runnable runInstall = new FilterItemTask(item, resultCache);
		runInstall.run();
	}
	
	/**
	 * Computes the match ratio for one custom_install item, stores it under item.params and saves
	 * the package list, its hash and the ratio, so later package changes can find and recompute
	 * it.
	 */
	final class FilterItemTask implements Runnable {
		private FilterItem item;
		private HashMap<String, Object> outResult;

		public FilterItemTask(FilterItem item, HashMap<String, Object> outResult) {
			this.item = item;
			this.outResult = outResult;
		}

		@Override
		public void run() {
			String filterList = item.value;
			// Uses AdPlugin's application context rather than the manager's stored one.
			Context context = AdPlugin.getInstance().getApplicationContext();
			float matchRatio = calculateMatchRatio(context, filterList);
			// Locked because outResult may be resultCache, which other threads read and write.
			synchronized (FilterProviderManager.this) {
				outResult.put(item.params, matchRatio);
			}
			// An item without a package list has nothing to save.
			if (filterList == null) {
				return;
			}
			AdLocalDatabase dbAdapter = AdLocalDatabase.getInstance(context);
			// The saved hash matches the hash comparison that findItemByValue later uses to map a
			// record back to an item.
			int hashcode = filterList.hashCode();
			String ratioStr = Float.toString(matchRatio);
			dbAdapter.saveFilterInstall(filterList, hashcode, ratioStr);
		}
	}

	/**
	 * 计算所有相关过滤项的匹配率
	 * 
	 */
	final class InstallCheckThread extends Thread {
		
		private String packageName;
		
		public InstallCheckThread(String packageName) {
			super("CalculateAllInstall");
			this.packageName = packageName;
		}
		
		@Override
		public void run() {
			super.run();
			if(AdConfig.debugEnabled){
				Log.d(TAG, "package change,so start correct the install filter");
			}
			Context ctx = AdPlugin.getInstance().getApplicationContext();
			AdLocalDatabase dbAdapter = AdLocalDatabase.getInstance(ctx);
			// Saved install records for this package; none means no ratio needs recomputing.
			ArrayList<AdLocalDatabase.FilterRecord> records = dbAdapter.loadFilterInstalls(packageName);
			if (records == null || records.size() <= 0) {
				return;
			}
			for (AdLocalDatabase.FilterRecord record : records) {
				// Records whose package list no longer appears in the current config are skipped.
				FilterItem item = findItemByValue(record.pkgList);
				if (item == null) {
					continue;
				}
				runFilterItem(item);
			}
		}
	}
}

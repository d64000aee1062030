/*
 * Runs on its own thread to decide whether to issue one push request for an app key, channel and
 * package. It fetches a JSON list of filter rules, then checks each rule in order against either a
 * value from the "ad" plugin or the device clock. The request is sent through PushCell only if
 * every rule passes. run calls fetchAndReport, which builds the URL, requests it synchronously and
 * passes the list to matchFilters. matchFilters sends "time" and "date" rules to inTimeRange and
 * all other rules to compareValues. A null or empty rule list counts as a match.
 */
package com.valretix.android.service.push;

import android.annotation.SuppressLint;
import android.util.Log;

import com.valretix.android.service.ServiceConfig;
import com.valretix.lib.config.ConfigLoader;
import com.valretix.lib.internal.RequestExecutor;
import com.valretix.lib.internal.ServerError;
import com.valretix.lib.plugin.Plugin;
import com.valretix.lib.plugin.PluginManager;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 执行推送的任务
 */
public final class PushTask extends Thread{

	/**
	 * Used in the URL when channel is null or "", so the request still has a path segment.
	 */
	private static final String DEFAULT_CHANNEL = "CURRENT00000";
	private static final String PUSH_TYPE = "PUSH";
	/**
	 * Full URL is BASE_URL + appKey + "/" + channel + ".json".
	 */
	private static final String BASE_URL = ConfigLoader.cfUrl + "appkeys/";
	/** 操作符：在范围内 */
	private static String OP_IN="in";
	/** 操作符：不在范围内 */
	private static String OP_NOT_IN="not in";
	/** 时间类型 */
	private static int TYPE_DATE=1;
	private static int TYPE_TIME=2;
	
	private String appKey;
	
	private String channel;
	
	private String pkgName;
	
	private static final String TAG = "AppPushTask";
	
	public PushTask(String appKey, String channel, String pkgName) {
		// Thread name; with appKey "k1" and a null channel it becomes "k1-null".
		super(appKey + "-" + channel);
		this.appKey = appKey;
		this.channel = channel;
		this.pkgName = pkgName;
	}

	/**
	 * 获取配置项并判定是否推送。
	 * 本方法为阻塞式。
	 */
	private void fetchAndReport(){
		// 1. channel为空或空串处理。
		String ch = DEFAULT_CHANNEL;
		if (null != channel && !channel.equals("")) {
			ch = channel;
		}
		// 2. 检查filter
		String url = BASE_URL + appKey + "/" + ch + ".json";
		// The Gson TypeToken makes the response deserialize as a list of PushFilterItem.
		Object result = RequestExecutor.requestSync("GET", url, null, 1024*1024*16, new com.google.gson.reflect.TypeToken<List<PushFilterItem>>(){}.getType(), null);
		// A null result or a ServerError counts as failure, and nothing is pushed.
		if(null != result && (!(result instanceof ServerError))){
			@SuppressWarnings("unchecked")
			ArrayList<PushFilterItem> array = (ArrayList<PushFilterItem>) result;
			// If the deserialized list is not an ArrayList, the cast above throws
			// ClassCastException.
			if(matchFilters(array)) {
				// 3. 满足条件，开启新的推送进行上报
				PushCell p = new PushCell(PUSH_TYPE, 0);
				p.setConfig("consumerkey", appKey);
				// Reports the raw channel, which can be null or empty even when the URL fell back
				// to DEFAULT_CHANNEL.
				p.setConfig("channel", channel);
				p.setConfig("gpkg", pkgName);
				p.requestPush();
			}
			
		}else{
			if (ServiceConfig.debug)
				Log.w(TAG, url+" request failed!");
		}
	}
	
	/**
	 * 检查是否满足filters配置条件
	 */
	private static boolean matchFilters(ArrayList<PushFilterItem> filters) {
		if (null != filters && filters.size() > 0) {
			// 获取插件测推送广告数据Cache的引用
			Plugin adPlugin = PluginManager.getInstance(null).getPlugin("ad");
			@SuppressWarnings("unchecked")
			HashMap<String,Object> filterValues = (HashMap<String,Object>) adPlugin.invoke("retrieveFilterItems", null, null);
			Object object = null;
			for (PushFilterItem filterItem : filters) {
				// va stays null when the plugin has no entry for params or the value is neither
				// Number nor String; compareValues then returns false for that rule.
				object = filterValues.get(filterItem.params);
				String va = null;
				if (null != object) {
					if (object instanceof Number) {
						// Numbers become their toString form, so Integer 5 gives "5" but Double
						// 5.0 gives "5.0", which matters for "==" and "in".
						va = ((Number) object).toString();
					} else if (object instanceof String) {
						va = (String) object;
					} else {
						Log.w(TAG, "!!!!!");
					}
				}
				// "time" and "date" rules ignore va and test the current clock against
				// expected_value.
				if (filterItem.params.equals("time")) {
					filterItem.valid = inTimeRange(TYPE_TIME,
							filterItem.expected_value , filterItem.operate);
				} else if(filterItem.params.equals("date")) {
					filterItem.valid = inTimeRange(TYPE_DATE,
							filterItem.expected_value , filterItem.operate) ;
				}else{
					filterItem.valid = compareValues(va,
							filterItem.operate, filterItem.expected_value);	
				}
				// 只要有一个不满足条件 直接返回false
				if (!filterItem.valid) {
					Log.w(TAG, "item:"+filterItem.params+"("+va+filterItem.operate+filterItem.expected_value+")");
					return false;
				}
			}
			return true;
		}
		// 没有配置时默认允许上报
		return true;
	}
	
	
	@Override
	public final void run() {
		// The thread was created without a Runnable, so Thread.run does nothing here and the real
		// work is fetchAndReport.
		super.run();
		fetchAndReport();
	}
	
	
	private static boolean compareValues(String currentValue, String operate, String expectedValue){
		// Any null or empty argument fails the rule, so a missing plugin value rejects every
		// operator, including "!=" and "not in".
		if (currentValue==null||"".equals(currentValue)||operate==null||"".equals(operate)||expectedValue==null||"".equals(expectedValue)) {
			return false;
		}
		// "==" is an exact string match, so "5" does not equal "5.0".
		if (operate.equals("==")) {
			if (currentValue==null) {
				return false;
			}
			if (currentValue.equals(expectedValue)) {
				return true;
			}
		} else if (operate.equals(">=")) {
			try {
				// NumberFormat reads a leading number, with '.' as the decimal point whatever the
				// device's locale, and ignores trailing text; unparseable input is caught and yields
				// false.
				Number current = NumberFormat.getNumberInstance(Locale.US).parse(
						currentValue);
				Number expected = NumberFormat.getNumberInstance(Locale.US).parse(
						expectedValue);
				// Compares as floats, so "3.5" >= "3" is true.
				if (current.floatValue() >= expected.floatValue()) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (operate.equals("!=")) {
			if (currentValue==null) {
				return false;
			}
			if (!currentValue.equals(expectedValue)) {
				return true;
			}
		} else if (operate.equals("<=")) {
			try {
				Number current = NumberFormat.getNumberInstance(Locale.US).parse(
						currentValue);
				Number expected = NumberFormat.getNumberInstance(Locale.US).parse(
						expectedValue);
				if (current.floatValue() <= expected.floatValue()) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if (operate.equals(OP_IN)) {
			if (expectedValue == null) {
				return false;
			}
			// Element test: "1" is not "in" "[10,20]".
			return listContains(expectedValue, currentValue);
		}else if (operate.equals(OP_NOT_IN)) {
			if (expectedValue == null) {
				return false;
			}
			if (!listContains(expectedValue, currentValue)) {
				return true;
			}
		}else if (operate.equals("like")) {
			if (currentValue==null) {
				return false;
			}
			
			// "like" treats expectedValue as a Java regex over the whole string: "abc" matches
			// "a.*" but not "b". An invalid pattern throws PatternSyntaxException out of
			// matchFilters.
			return currentValue.matches(expectedValue);
	
		}
		// Unknown operators, and comparisons that do not hold, end here as false.
		return false;
		
	}
	/**
	 * Whether the value is one of the elements of a "[a,b,c]" list.
	 */
	private static boolean listContains(String list, String value) {
		// Entries are not trimmed, so "[a, b]" splits into "a" and " b", and "b" is not found.
		return Arrays.asList(list.replace("[", "").replace("]", "").split(",")).contains(value);
	}

	@SuppressLint("SimpleDateFormat")
	private static boolean inTimeRange(int timeType,String timeStr, String operate){
		if (timeStr==null||"".equals(timeStr)||operate==null||"".equals(operate)) {
			return false;
		}
		Date startDate = null;
		Date endDate = null;
		try {
			timeStr= timeStr.replace("[", "").replace("]","");//去掉中括号
			// Needs at least two entries; with fewer, indexing throws, the catch below returns
			// false.
			String[] timeSection = timeStr.split(",");
			if (timeType==TYPE_DATE) {
				// Parsed in the default time zone, so the day boundaries follow the device's zone.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				startDate = sdf.parse(timeSection[0]);
				// The end date counts whole: the range runs to the midnight after it.
				Calendar end = Calendar.getInstance();
				end.setTime(sdf.parse(timeSection[1]));
				end.add(Calendar.DATE, 1);
				endDate = end.getTime();
			}else {
				// "HH:mm" parses to a time on 1 January 1970; only the hours and minutes are used
				// below.
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				startDate = sdf.parse(timeSection[0]);
				endDate = sdf.parse(timeSection[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		Date nowDate = new Date();
		if (timeType==TYPE_DATE) {
			if (operate.equals(OP_IN)) {
				// Both bounds are exclusive: the first instant of the start day falls outside "in",
				// and the end bound is the midnight after the end date.
				if (nowDate.after(startDate) && nowDate.before(endDate)) {
					return true;
				}
			} else if(operate.equals(OP_NOT_IN)){
				// At exactly the start instant, neither "in" nor "not in" is true.
				if (nowDate.before(startDate) || nowDate.after(endDate)) {
					return true;
				}
			}
		}else {
			// 只比较小时和分钟
			boolean isAfterStart= nowDate.getHours()>startDate.getHours()||(nowDate.getHours()==startDate.getHours()&&nowDate.getMinutes()>=startDate.getMinutes());
			// Includes the whole end minute. A range that crosses midnight, such as [22:00,06:00],
			// can never satisfy both checks, so "in" is always false for it.
			boolean isBeforeEnd = (nowDate.getHours()==endDate.getHours()&&nowDate.getMinutes()<=endDate.getMinutes())||(nowDate.getHours()<endDate.getHours());
			if (operate.equals(OP_IN)) {
				if (isAfterStart&&isBeforeEnd) {
					return true;
				}
			} else if(operate.equals(OP_NOT_IN)){
				if (!isAfterStart||!isBeforeEnd) {
					return true;
				}
			}
		}
		
	
		// Reached for an unknown operator or when the clock test fails.
		return false;
			
	}
	
}

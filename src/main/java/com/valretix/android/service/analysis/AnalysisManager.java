/*
 * Queues, posts and retries stat events on one background thread. recordEvent assigns a serial
 * number and adds the event to an in-memory pending list and the handler. On that thread,
 * buildEventParams stores the event in ServiceDatabase and adds device fields, postEvents sends
 * it, and markPosted marks the row processed on success and drops it from the pending list either
 * way. requestFlush re-enqueues every unprocessed row with its stored timestamp. start must run
 * before any method that uses handler.
 */
package com.valretix.android.service.analysis;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.android.service.ServiceConfig;
import com.valretix.android.service.ServiceDatabase;
import com.valretix.android.service.ServiceDatabase.AdAnalysis;
import com.valretix.android.service.ServiceDatabase.DownloadRecord;
import com.valretix.android.service.ServicePlugin;
import com.valretix.lib.config.ConfigLoader;
import com.valretix.lib.internal.RequestExecutor;
import com.valretix.lib.internal.ResponseParser;
import com.valretix.lib.security.CipherKeyProvider;
import com.valretix.lib.security.DisplayUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计流程：加入到pendingEvents队列，便是表示已知的事件<br>
 */
public final class AnalysisManager {

	private static final String TAG = "AdAnalysisHandler";

	/**
	 * Numeric event codes. ActionManager sends 21 to 24 for clicks, and recordDownloadEvent
	 * accepts only codes from 11 up.
	 */
	private static int EVENT_TYPE_1 = 1;
	private static int EVENT_TYPE_2 = 2;
	private static int EVENT_TYPE_3 = 3;
	private static int EVENT_TYPE_4 = 4;
	private static int EVENT_TYPE_5 = 5;
	private static int EVENT_TYPE_6 = 6;
	private static int EVENT_TYPE_7 = 7;
	private static int EVENT_TYPE_8 = 8;
	private static int EVENT_TYPE_9 = 9;
	private static int EVENT_TYPE_11 = 11;
	private static int EVENT_TYPE_10 = 10;
	private static int EVENT_TYPE_12 = 12;
	private static int EVENT_TYPE_13 = 13;
	private static int EVENT_TYPE_14 = 14;
	private static int EVENT_TYPE_15 = 15;
	private static int EVENT_TYPE_16 = 16;
	private static int EVENT_TYPE_17 = 17;
	private static int EVENT_TYPE_18 = 18;
	private static int EVENT_TYPE_19 = 19;
	private static int EVENT_TYPE_20 = 20;
	private static int EVENT_TYPE_21 = 21;
	private static int EVENT_TYPE_22 = 22;
	private static int EVENT_TYPE_23 = 23;
	private static int EVENT_TYPE_24 = 24;
	@Deprecated
	private static int EVENT_TYPE_25 = 25;
	private static int EVENT_TYPE_26 = 26;
	private static int EVENT_TYPE_27 = 27;
	private static int EVENT_TYPE_28 = 28;

	/**
	 * what codes for the worker handler: ENQUEUE carries a PendingEvent, and FLUSH re-enqueues
	 * unposted database rows.
	 */
	private static final int MSG_ENQUEUE = 0;
	private static final int MSG_FLUSH = 1;

	private HandlerThread analysisThread;
	private Handler handler;

	private static AnalysisManager instance;

	private Context context;

	/**
	 * Events queued but not yet posted or given up. The list is used to drop duplicates, is shared
	 * between callers and the worker, and is guarded by the AnalysisManager class lock.
	 */
	private ArrayList<PendingEvent> pendingEvents = new ArrayList<PendingEvent>();

	private AnalysisManager(Context context) {
		// The thread is only created here; start launches it and builds the handler on its looper.
		analysisThread = new HandlerThread("analysis_thread");
		this.context = context;
	}

	/**
	 * Only the first caller's context is kept; later calls return the same instance whatever
	 * context they pass.
	 */
	public synchronized static AnalysisManager getInstance(Context context) {
		if (instance == null) {
			instance = new AnalysisManager(context);
		}
		return instance;
	}

	/**
	 * Must be called once before recordEvent, reportBatch or requestFlush, because handler stays
	 * null until then. A HandlerThread cannot be started twice.
	 */
	public void start() {
		if (analysisThread != null) {
			analysisThread.start();

			handler = new Handler(analysisThread.getLooper()) {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what == MSG_ENQUEUE) {
						processMessage(msg);
					} else if (msg.what == MSG_FLUSH) {
						reportUnposted();
					}
				}

			};
		}
	}

	public void stop() {
		if (analysisThread != null) {
			// Quitting the looper discards messages still queued, so those events are not posted.
			analysisThread.quit();
		}
	}

	public void recordEvent(int eventType, String extras) {
		String requestId = null;
		// The extras' request_id becomes the event's serial number. An absent or empty value, the
		// literal text "null", or extras that are not JSON get a freshly generated id instead.
		try {
			JSONObject extrasObj = new JSONObject(extras);
			if (extrasObj.has("request_id")) {
				requestId = extrasObj.getString("request_id");
				if (TextUtils.isEmpty(requestId) || "null".equals(requestId)) {
					requestId = DisplayUtil.generateRequestId(ServicePlugin
							.getInstance().getApplicationContext());
				}
			} else {
				requestId = DisplayUtil
						.generateRequestId(ServicePlugin.getInstance()
								.getApplicationContext());
			}
		} catch (Exception e) {
			requestId = DisplayUtil.generateRequestId(ServicePlugin
					.getInstance().getApplicationContext());
		}
		enqueueEvent(eventType, extras, false, -1, requestId);
	}

	@Deprecated
	public void recordDownloadEvent(int eventType, String targetPkg,
			String version) {
		// Codes below 11 are ignored. The extras come from the stored download record for the
		// package and version.
		if (eventType < EVENT_TYPE_11) {
			return;
		}

		DownloadRecord dr = ServiceDatabase.getDownloadByPkgAndVersion(
				targetPkg, version);
		if (dr == null) {
			Log.w(TAG, "targetPkg:" + targetPkg + " and version:" + version
					+ " don't exsit the download table");
			return;
		}

		enqueueEvent(eventType, dr.extras, false, -1,
				DisplayUtil.generateRequestId(ServicePlugin.getInstance()
						.getApplicationContext()));
	}

	/**
	 * 需要保证eventType是同一种类型
	 */
	public void reportBatch(final int eventType, final JSONArray array) {
		// Null or empty batches are rejected before they reach the worker thread.
		if (array == null || array.length() <= 0) {
			Log.w(TAG, "array should not be empty!");
			return;
		}

		// Batch items go out in one request and are never added to pendingEvents, so they are not
		// checked for duplicates and the later removal finds nothing to drop.
		handler.post(new Runnable() {

			@Override
			public void run() {
				JSONArray sendArray = new JSONArray();
				int size = array.length();
				for (int i = 0; i < size; i++) {
					try {
						// Each element must be a string of extras JSON. Request ids are resolved
						// as in recordEvent, and an element that fails with JSONException is
						// skipped while the rest are still sent.
						String extrasJson = (String) array.get(i);
						String requestId = null;
						try {
							JSONObject extrasObj = new JSONObject(extrasJson);
							if (extrasObj.has("request_id")) {
								requestId = extrasObj
										.getString("request_id");
								if (TextUtils.isEmpty(requestId)
										|| "null".equals(requestId)) {
									requestId = DisplayUtil
											.generateRequestId(ServicePlugin
													.getInstance()
													.getApplicationContext());
								}
							} else {
								requestId = DisplayUtil
										.generateRequestId(ServicePlugin
												.getInstance()
												.getApplicationContext());
							}
						} catch (Exception e) {
							requestId = DisplayUtil
									.generateRequestId(ServicePlugin
											.getInstance()
											.getApplicationContext());
						}
						// buildEventParams also inserts the database row, so a batch item that
						// fails to post is picked up later by reportUnposted.
						HashMap<String, Object> params = buildEventParams(
								eventType, extrasJson, false, -1, requestId);
						sendArray.put(new JSONObject(params));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				postEvents(eventType, sendArray);
			}

		});
	}

	private void postEvents(int eventType, JSONArray sendArray) {
		String url = ConfigLoader.statUrl + "report";
		// Only the three error sentinels count as a failure. Any other result, null included,
		// marks every item as posted.
		Object resp = RequestExecutor.requestSync("POST", url, sendArray,
				16 * 1024 * 1024, String.class, null);
		if (resp != null) {
			if (resp == ResponseParser.serverError || resp == ResponseParser.ioError
					|| resp == ResponseParser.timeoutError) {
				if (ConfigLoader.foundEasterEgg) {
					Log.d(TAG, "post exception with error " + resp.toString());
				}
				// Left unmarked for the re-send, but no longer counted as queued.
				markPosted(eventType, sendArray, false);
				return;
			}
		}

		markPosted(eventType, sendArray, true);
	}

	private void markPosted(int eventType, JSONArray array, boolean posted) {
		// Each sent item is matched back to its database row by event type, serial_num and aid.
		int size = array.length();
		for (int i = 0; i < size; i++) {
			String serialNum = null;
			String targetExtras = null;
			try {
				JSONObject item = array.getJSONObject(i);
				if (item.has("serial_num")) {
					serialNum = (String) item.get("serial_num");
				}
				String adInfoId = null;
				if (item.has("aid")) {
					adInfoId = item.getString("aid");
				}
				// The stored extras are fetched so that removeEvent can match the pending entry.
				// When no row is found, targetExtras stays null, which matches any extras of that
				// type and serial number.
				AdAnalysis analysis = ServiceDatabase.findAdAnalysis(eventType,
						serialNum, adInfoId);
				if (analysis != null) {
					targetExtras = analysis.extras;
				}

				if (posted) {
					ServiceDatabase.markAdAnalysisProcessed(eventType, serialNum,
							adInfoId);
				}
				if (posted && ServiceConfig.debug) {
					Log.e(TAG, "update post " + eventType
							+ " success");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Removal runs for every item, whether or not the post succeeded and even after a JSON
			// error, so a failed event can be queued again on the next flush.
			removeEvent(eventType, targetExtras, serialNum);
		}
	}

	public void requestFlush() {
		// Repeated calls while a flush is already pending collapse into one.
		if (!handler.hasMessages(MSG_FLUSH)) {
			handler.sendEmptyMessage(MSG_FLUSH);
		} else {
			Log.i(TAG,
					"network contains message,post unpost-------------------------");
		}
	}

	/**
	 * 已在队列中的相同事件不再重复加入
	 */
	private void enqueueEvent(int eventType, String extras, boolean retry,
			long timestamp, String serialNum) {
		Message msg = Message.obtain();
		msg.what = MSG_ENQUEUE;

		PendingEvent pe = new PendingEvent(eventType, extras, retry,
				timestamp, serialNum);
		msg.obj = pe;

		// The check and the add happen under one lock so two threads cannot queue the same event.
		// The message is sent only after the lock is released.
		synchronized (AnalysisManager.class) {
			// contains calls equals on the new event, so a queued entry with the same type and
			// serial number matches when its extras are null or equal. For example, a flush
			// replaying a row that is still pending does not send it twice.
			if (pendingEvents.contains(pe)) {
				if (ServiceConfig.debug) {
					Log.d(TAG, "msg:" + pe.extraJson + " alreay in queue");
				}
				return;
			}
			pendingEvents.add(pe);
		}

		handler.sendMessage(msg);
	}

	/**
	 * 删除封装事件
	 */
	private void removeEvent(int eventType, String extras, String serialNum) {
		PendingEvent pe = new PendingEvent(eventType, extras, false, -1,
				serialNum);

		synchronized (AnalysisManager.class) {
			for (PendingEvent se : pendingEvents) {
				// The queued entry's equals is called with the removal key, so the key's null
				// extras act as a wildcard for that type and serial number.
				if (se.equals(pe)) {
					pendingEvents.remove(se);
					break;
				}
			}
		}

	}

	/**
	 * The unit of work passed to the worker. retry and timestamp mark events replayed from the
	 * database, whose original client time is reused.
	 */
	static final class PendingEvent {
		public PendingEvent(int eventType, String extras, boolean retry,
				long timestamp, String serialNum) {
			this.eventType = eventType;
			this.serialNum = serialNum;
			this.retry = retry;
			this.timestamp = timestamp;
			this.extraJson = extras;
		}

		int eventType;
		String extraJson;
		String serialNum;
		boolean retry;
		long timestamp;

		@Override
		public boolean equals(Object o) {
			PendingEvent pe = (PendingEvent) o;
			if (pe.eventType == this.eventType) {
				if (pe.extraJson == null
						|| pe.extraJson.equals(this.extraJson)) {
					if (pe.serialNum.equals(this.serialNum)) {
						return true;
					}
				}
			}
			return super.equals(o);
		}
	}

	/**
	 * Flattens the extras into the request map, then adds device and client fields. The fixed
	 * fields are put after the extras, so an extras key with the same name is overwritten.
	 */
	private HashMap<String, Object> buildEventParams(int eventType,
			String extras, boolean retry, long timestamp, String serialNum) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		JSONObject extrasObj = null;

		String adInfoId = null;
		String productId = null;
		int statisticsType = 0;
		try {
			extrasObj = new JSONObject(extras);
			map = toMap(extrasObj);
			if (ServiceConfig.debug) {
				Log.d(TAG, "stat extras:" + map.toString());
			}
			// aid and pid are kept for the database row only when both are present.
			// statistics_type defaults to 0.
			if (extrasObj.has("aid") && extrasObj.has("pid")) {
				adInfoId = extrasObj.getString("aid");
				productId = extrasObj.getString("pid");
			}
			if (extrasObj.has("statistics_type")) {
				statisticsType = extrasObj.getInt("statistics_type");
			}
		} catch (Exception ex) {
			if (ServiceConfig.debug) {
				ex.printStackTrace();
			}
		}

		// Only first-time events with non-empty extras are stored, so a replay from reportUnposted
		// does not add a second row.
		if (retry == false) {
			if (extrasObj != null && extrasObj.length() > 0) {
				ServiceDatabase.insertAdAnalysis(eventType, productId, adInfoId,
						serialNum,
						extrasObj.toString());
			}
		}
		
		map.put("version", "v1.3");
		map.put("eventtype", eventType);
		// A replay keeps its stored time, while a new event is stamped with the current time.
		map.put("client_time", retry ? timestamp : System.currentTimeMillis());
		map.put("uuid", DisplayUtil.getUuid(context));
		map.put("udid", CipherKeyProvider.getUdid(context));
		map.put("domain", "1");
		map.put("imei", DisplayUtil.getImei(context));
		map.put("imsi", DisplayUtil.getImsi(context));
		map.put("net_type", DisplayUtil.getNetType(context));
		map.put("resolution", DisplayUtil.getResolution(context));
		map.put("device_brand", Build.BRAND);
		map.put("device_model", Build.MODEL);
		map.put("cpu_freq", DisplayUtil.getCpuFreq());
		map.put("nonce", Math.abs(new Random().nextInt()));
		map.put("android_id", Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));
		map.put("statistics_type", statisticsType);
		map.put("operator", DisplayUtil.getOperator(context));
		map.put("serial_num", serialNum);
		map.put("os", "0");
		if (ServiceConfig.debug) {
			Log.d(TAG, "stat params:" + map.toString());
		}
		return map;
	}

	private static HashMap<String, Object> toMap(JSONObject extras) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// A null object yields an empty map. Otherwise every top-level key is copied before the
		// contents of expands are lifted up.
		if (extras == null) {
			return new HashMap<String, Object>();
		}

		@SuppressWarnings("unchecked")
		Iterator<String> it = extras.keys();
		while (it.hasNext()) {
			String name = it.next();
			try {
				map.put(name, extras.get(name));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return mergeExpands(map);
	}

	// 将expands中的键值合并到顶层，并移除expands
	private static HashMap<String, Object> mergeExpands(HashMap<String, Object> map) {
		Object expands = map.get("expands");
		if (expands == null) {
			return map;
		}
		JSONObject expandsObj;
		try {
			// expands must be a string holding a JSON object. For example,
			// {"aid":"a1","expands":"{\"k\":1}"} becomes {aid:a1, k:1}, and expands keys overwrite
			// top-level keys of the same name.
			expandsObj = new JSONObject((String) expands);
			@SuppressWarnings("unchecked")
			Iterator<String> it = expandsObj.keys();
			while (it.hasNext()) {
				String name = it.next();
				try {
					map.put(name, expandsObj.get(name));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// expands is dropped even when its text did not parse.
		map.remove("expands");

		return map;
	}

	public void processMessage(Message msg) {
		// Runs on the worker thread; each enqueued event is sent on its own as a one-element
		// array.
		PendingEvent pe = (PendingEvent) msg.obj;

		HashMap<String, Object> params = buildEventParams(pe.eventType, pe.extraJson, pe.retry,
				pe.timestamp, pe.serialNum);

		JSONArray array = new JSONArray();
		array.put(new JSONObject(params));

		postEvents(pe.eventType, array);
	}

	public void reportUnposted() {
		// Runs on the worker for MSG_FLUSH. Each unprocessed row is re-enqueued with retry set and
		// its stored timestamp and serial number, and enqueueEvent skips rows that are already
		// pending.
		ArrayList<AdAnalysis> unposted = ServiceDatabase.getUnprocessedAdAnalysis();
		if (unposted != null && unposted.size() > 0) {
			for (AdAnalysis analysis : unposted) {
				enqueueEvent(analysis.type, analysis.extras, true,
						analysis.timestamp, analysis.serialNumber);
			}
		}
	}
}

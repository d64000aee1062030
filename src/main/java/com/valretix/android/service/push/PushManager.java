package com.valretix.android.service.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.valretix.android.service.ServiceConfig;
import com.valretix.android.service.ServiceDatabase;
import com.valretix.android.service.bean.PushConfig;
import com.google.gson.Gson;
import com.valretix.lib.config.ConfigLoader;
import com.valretix.lib.internal.RequestExecutor;
import com.valretix.lib.internal.ResponseCallback;
import com.valretix.lib.security.DisplayUtil;

import java.util.ArrayList;

/**
 * 推送管理器，只应作为一个单例存在
 *
 */
public final class PushManager {

	private static final short UNUSED_SHORT_VALUE = 2;

	static final long DEFAULT_INTERVAL_MILLIS = 60 * 60 * 1000; // 默认请求间隔1小时

	private static final String LOG_TAG = "PushManager";

	/** 请求推送配置 */
	static final byte MSG_FETCH_CONFIG = 1;
	/** 解析推送配置 */
	static final byte MSG_PARSE_CONFIG = 2;

	/** 单例对象 */
	private static PushManager instance;

	private Context context;

	private PushMessageReceiver receiver;

	Handler handler;

	private boolean started;

	private static String actionName = "action_p8";

	private PushManager(Context context) {
		this.context = context;
	}

	public synchronized static PushManager getInstance(Context context) {
		if (instance == null) {
			instance = new PushManager(context);
		}
		return instance;
	}

	public final void start() {
		if (started) {
			return;
		}
		started = true;
		registerReceiver();
		HandlerThread thread = new HandlerThread("Valretix_Push");
		thread.start();
		handler = new PushHandler(thread.getLooper());
		handler.sendEmptyMessageDelayed(MSG_FETCH_CONFIG, 20 * 1000);
	}

	/**
	 * 请求服务端获取推送的配置文件
	 */
	private void requestConfig() {
		PushConfig pushConfig = ServiceDatabase.getPushConfig();
		boolean needRequest = true;
		long intervalMills = 0;
		if (pushConfig != null) { // 若数据不为空，判断距下次请求间隔已经有多久
			intervalMills = System.currentTimeMillis() - pushConfig.timestamp - pushConfig.interval;
			if (intervalMills <= 0) {
				needRequest = false;
			}
		}
		if (needRequest) { // 距离上次请求的时间已超过规定间隔，重新请求服务端
			String url = ConfigLoader.apiUrl + "config/pushconfig.json";
			ResponseCallback callback = new ConfigCallback(this);
			PushRetryPolicy retryPolicy = new PushRetryPolicy(this);
			RequestExecutor.request("GET", url, null,
					16777216, PushConfig.class,
					null, false, retryPolicy, callback);
		} else {
			// 距离下次请求时间的还差intervalMills
			handler.sendEmptyMessageDelayed(MSG_FETCH_CONFIG, -intervalMills);
		}
	}

	/**
	 * 判断手机中的app是否需要推送
	 * @param pushConfig 服务端返回的推送列表
	 */
	private void dispatchPush(PushConfig pushConfig) {
		ArrayList<ServiceDatabase.GameLog> logs = ServiceDatabase.getGameLogs();
		if (logs != null && logs.size() > 0) {
			for (ServiceDatabase.GameLog log : logs) {
				boolean installed = DisplayUtil.isAppInstalled(context, log.targetPkg);
				boolean canPush = true;
				if (pushConfig.app_list != null && pushConfig.app_list.size() > 0) {
					canPush = pushConfig.app_list.contains(log.appkey);
				}
				if (installed && canPush) {
					//已安装该应用，并且服务端配置了推送，则进行推送
					PushTask task = new PushTask(
							log.appkey, log.channel, log.targetPkg);
					task.start();
				} else if (ServiceConfig.debug) {
					Log.d(LOG_TAG, "pkg:" + log.targetPkg + " appkey:" + log.appkey
							+ " channel:" + log.channel + " is install or not contain the appkey");
				}
			}
		} else if (ServiceConfig.debug) {
			Log.w(LOG_TAG, "no game log");
		}
	}

	private void registerReceiver() {
		if (receiver == null) {
			receiver = new PushMessageReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction(actionName);
			filter.addDataScheme("valretix://");
			// From Android 13 on, only this app's own broadcasts (the notifications' pending
			// intents) reach it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(receiver, filter);
			}
		}
	}

	/**
	 * 在新线程中请求一次前台推送
	 */
	public final void sendForegroundPush(final int subType,
			final String blockId, final String pkgName,
			final String channel, final String appKey) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				PushCell cell = new PushCell(subType, blockId, 1);
				cell.setConfig("consumerkey", appKey);
				cell.setConfig("channel", channel);
				cell.setConfig("gpkg", pkgName);
				cell.requestPush();
			}
		}, "foreground-push"
		).start();
	}

	final class PushHandler extends Handler {
		private PushManager manager;

		public PushHandler(Looper looper) {
			super(looper);
			this.manager = PushManager.this;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FETCH_CONFIG:
				removeMessages(MSG_FETCH_CONFIG);
				manager.requestConfig();
				break;
			case MSG_PARSE_CONFIG:
				String content = (String) msg.obj;
				Gson parser = new Gson();
				PushConfig pushConfig = parser.fromJson(
						content, PushConfig.class);
				manager.dispatchPush(pushConfig);
				break;
			}
		}
	}
}

package com.valretix.android.service.push;

import android.os.Message;
import android.text.format.DateUtils;

import com.valretix.android.service.ServiceDatabase;
import com.valretix.android.service.bean.PushConfig;
import com.google.gson.Gson;
import com.valretix.lib.internal.ResponseCallback;
import com.valretix.lib.internal.ServerError;

final class ConfigCallback implements ResponseCallback {
	
	private PushManager manager;

	ConfigCallback(PushManager manager) {
		this.manager = manager;
	}

	@Override
	public void onSuccess(Object obj) {
		PushConfig pushConfig = (PushConfig) obj;
		// 转换为毫秒
		pushConfig.interval = pushConfig.interval * DateUtils.SECOND_IN_MILLIS;
		pushConfig.timestamp = System.currentTimeMillis();
		if (pushConfig.interval <= PushManager.DEFAULT_INTERVAL_MILLIS) { // 请求间隔至少1小时
			pushConfig.interval = PushManager.DEFAULT_INTERVAL_MILLIS;
		}
		ServiceDatabase.savePushConfig(pushConfig);
		manager.handler.sendEmptyMessageDelayed(
				PushManager.MSG_FETCH_CONFIG, pushConfig.interval);
		Message msg = new Message();
		msg.what = PushManager.MSG_PARSE_CONFIG;
		Gson parser = new Gson();
		msg.obj = parser.toJson(pushConfig);
		manager.handler.sendMessage(msg);
	}

	@Override
	public void onError(ServerError error) {
		manager.handler.sendEmptyMessageDelayed(
				PushManager.MSG_FETCH_CONFIG, PushManager.DEFAULT_INTERVAL_MILLIS);
	}

}

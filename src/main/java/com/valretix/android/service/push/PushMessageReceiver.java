package com.valretix.android.service.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valretix.android.service.ServiceConfig;
import com.valretix.android.service.action.ActionManager;
import com.valretix.android.service.analysis.AnalysisManager;
import com.valretix.android.service.bean.SourceProduct;
import com.google.gson.Gson;

/**
 * 监听到点击推送消息后的对应action
 *
 */
final class PushMessageReceiver extends BroadcastReceiver {
	
	private PushManager manager;

	PushMessageReceiver(PushManager manager) {
		super();
		this.manager = manager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String extras = intent.getStringExtra("extras");
		String data = intent.getStringExtra("analysis_extras");
		AnalysisManager.getInstance(null).recordEvent(
				4, data);
		try {
			SourceProduct sp = new Gson().fromJson(extras, SourceProduct.class);
			ActionManager.getInstance().execute(sp, data, null);
		} catch (Exception e) {
			if (ServiceConfig.debug) {
				e.printStackTrace();
			}
		}
	}

}

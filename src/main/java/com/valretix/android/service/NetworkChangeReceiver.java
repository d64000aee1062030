/*
 * Runs on every connectivity broadcast. It always notifies DownloadManager of the change, and asks
 * AnalysisManager to flush recorded events only when a network is available. ValretixService
 * registers it and passes itself to DownloadManager.getInstance.
 */
package com.valretix.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valretix.android.service.analysis.AnalysisManager;
import com.valretix.android.service.report.DownloadManager;
import com.valretix.lib.security.DisplayUtil;

final class NetworkChangeReceiver extends BroadcastReceiver{
	
	private ValretixService service;
	
	NetworkChangeReceiver(ValretixService service){
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("ValretixService", "network changed!");
		DownloadManager.getInstance(service).onNetworkChanged(context);
		// The download notice above goes out whatever the connectivity; the flush request is made
		// only when a connection is up.
		if(DisplayUtil.isNetworkAvailable(context)){
			Log.i("ValretixService", "network changed well!");
			AnalysisManager.getInstance(null).requestFlush();
		}
	}

}

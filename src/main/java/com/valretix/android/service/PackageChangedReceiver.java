/*
 * Handles the package-added broadcasts that ValretixService registers for. It hands each intent to
 * DownloadManager first and then asks PushShortcutManager to restore its shortcuts.
 */
package com.valretix.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valretix.android.service.push.PushShortcutManager;
import com.valretix.android.service.report.DownloadManager;

final class PackageChangedReceiver extends BroadcastReceiver{
	
	private ValretixService service;
	
	PackageChangedReceiver(ValretixService service){
		this.service = service;
	}

	//应用安装
	@Override
	public void onReceive(Context context, Intent intent) {
		DownloadManager.getInstance(service).onPackageAdded(intent);
		PushShortcutManager.getInstance(service).restoreShortcuts();
	}

}

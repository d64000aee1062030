/*
 * Follows external storage: on eject it closes and clears the shared ServiceDatabase handle, and
 * on mount it initializes the database again; unmount broadcasts arrive but change nothing.
 */
package com.valretix.android.service.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valretix.android.service.ServiceDatabase;

final class MediaReceiver extends BroadcastReceiver {

	MediaReceiver(DownloadManager downloadManager) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
			if (ServiceDatabase.db != null) {
				ServiceDatabase.db.close();
				ServiceDatabase.db = null;
			}
		} else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
			ServiceDatabase.initialize(context);
		}
	}
}

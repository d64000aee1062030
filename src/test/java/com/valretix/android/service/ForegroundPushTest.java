package com.valretix.android.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valretix.android.ad.AdPlugin;
import com.valretix.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

/**
 * On its own: the shortcut broadcast goes through the first app of the test JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ForegroundPushTest {
	@Test
	public void foregroundPushAddsAShortcutThenDownloadsOnWifi() throws Exception {
		SdkHost.initialize();
		final Application app = (Application) AdPlugin.getInstance().getApplicationContext();
		AdPlugin.getInstance().push("push_1");
		SdkHost.waitFor(SdkHost.serverGot("eventtype=2 aid=ad503"));
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Intent intent : shadowOf(app).getBroadcastIntents()) {
					if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())
							&& "Block Puzzle".equals(intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))) {
						return true;
					}
				}
				return false;
			}
		});

		// On Wi-Fi the next push, the least shown ad, downloads in the background.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		AdPlugin.getInstance().push("push_1");
		SdkHost.waitFor(SdkHost.serverGot("eventtype=27 aid=ad502"));
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ServiceDatabase.DownloadRecord record = ServiceDatabase.getDownloadByMd5("racer-md5");
				return record != null && new java.io.File(record.path).exists();
			}
		});
	}
}

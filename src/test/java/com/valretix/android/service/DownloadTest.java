/*
 * Follows a download end to end against the stub server. The test covers resuming a partial file,
 * the start and completed broadcasts, the stored bytes and the state code. It then checks the
 * install prompt and notification, the statistics events, and the install broadcast. It ends with
 * a URL the server lacks. getDownloadState for the same md5 and URL gives "1" before and "4"
 * after.
 */
package com.valretix.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valretix.android.ad.AdPlugin;
import com.valretix.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.valretix.android.ad.AdLocalDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * On its own: the download broadcasts go through the first app of the test JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * filePath derives the partial file's name from this URL, and the download below fetches it.
	 */
	private static final String APK = "http://127.0.0.1:18080/apk/demo.apk";

	@Test
	public void downloadFetchesTheApkBroadcastsAndPromptsInstall() throws Exception {
		SdkHost.initialize();
		final Application app = (Application) AdPlugin.getInstance().getApplicationContext();
		final List<String> broadcasts = SdkHost.broadcasts("ss_cb_start", "ss_cb_completed");
		assertEquals("1", AdPlugin.getInstance().getDownloadState("demo-md5", APK));
		// A first part is already on the card: the rest is asked for with Range.
		byte[] whole = Files.readAllBytes(Paths.get("stubs/adserver/data/apk/demo.apk"));
		File partial = new File(AdLocalDatabase.AdFilter.filePath(APK) + ".tmp");
		partial.getParentFile().mkdirs();
		// The first 100 bytes go to filePath(APK) plus ".tmp", where the download looks for its
		// partial file. The finished file must equal the whole APK.
		Files.write(partial.toPath(), Arrays.copyOf(whole, 100));
		AdPlugin.getInstance().download("com.valretix.demo.game", APK, "Star Runner", 1, "demo-md5",
				"{\"aid\":\"ad101\",\"pid\":\"1\",\"product_v\":\"1.0\"}");
		SdkHost.waitFor(SdkHost.contains(broadcasts, "ss_cb_completed:demo-md5"));
		assertTrue(broadcasts.contains("ss_cb_start:demo-md5"));
		// The stored path comes from the download row found by md5.
		File apk = new File(ServiceDatabase.getDownloadByMd5("demo-md5").path);
		assertTrue(Arrays.equals(whole, Files.readAllBytes(apk.toPath())));
		assertEquals("4", AdPlugin.getInstance().getDownloadState("demo-md5", APK));
		// On completion an activity is started with the APK MIME type, the install prompt.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = shadowOf(nm).getNotification("demo-md5".hashCode());
		assertEquals("Star Runner下载完成", String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TITLE)));
		// Event 8 for ad101 is reported with the extras passed to download.
		SdkHost.waitFor(SdkHost.serverGot("eventtype=8 aid=ad101"));

		// An event about the downloaded app, by package and version.
		AdPlugin.getInstance().adAnalysis(12, "com.valretix.demo.game", "1.0");
		// The event is matched to ad101 through the package and the version 1.0 given in the
		// download's extras.
		SdkHost.waitFor(SdkHost.serverGot("eventtype=12 aid=ad101"));

		// The user installs it: event 10, and the notification goes.
		SdkHost.install("com.valretix.demo.game");
		// The package is made known first; ACTION_PACKAGE_ADDED with its package: URI then sends
		// event 10 and removes the notification with the md5's hashCode id.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.valretix.demo.game")));
		SdkHost.waitFor(SdkHost.serverGot("eventtype=10 aid=ad101"));
		assertNull(shadowOf(nm).getNotification("demo-md5".hashCode()));

		// An APK the server does not have, asked for with no extras: a failure, not a download.
		List<String> outcomes = SdkHost.broadcasts("ss_cb_exception", "ss_cb_completed");
		// A new recorder keeps the first download's completion out of this check. Null extras and
		// a missing file must end in ss_cb_exception, never ss_cb_completed.
		AdPlugin.getInstance().download("com.valretix.demo.gone", "http://127.0.0.1:18080/apk/gone.apk", "Gone", 1,
				"gone-md5", null);
		SdkHost.waitFor(SdkHost.contains(outcomes, "ss_cb_exception:gone-md5"));
		assertFalse(outcomes.contains("ss_cb_completed:gone-md5"));
	}
}

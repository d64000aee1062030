/*
 * Follows one download through a failure, a resume from its notification, and a later install
 * reminder. broadcasts() records the exception and completed broadcasts as "action:md5". With the
 * server stopped the download fails, and the notification with id "demo-md5".hashCode() shows the
 * paused text. Restarting the server and sending the continue action completes the download.
 * Setting the install_notice_config timestamp 25 hours back and idling an hour of looper time
 * makes the reminder appear with one reminder counted.
 */
package com.valretix.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.valretix.android.ad.AdPlugin;
import com.valretix.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/**
 * On its own: the download broadcasts go through the first app of the test JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadContinueTest {
	@Test
	public void failedDownloadContinuesFromItsNotification() throws Exception {
		SdkHost.initialize();
		final Application app = (Application) AdPlugin.getInstance().getApplicationContext();
		final List<String> broadcasts = SdkHost.broadcasts("ss_cb_exception", "ss_cb_completed");
		SdkHost.stopServer();
		AdPlugin.getInstance().download("com.valretix.demo.game", "http://127.0.0.1:18080/apk/demo.apk",
				"Star Runner", 1, "demo-md5", "{\"aid\":\"ad101\"}");
		SdkHost.waitFor(SdkHost.contains(broadcasts, "ss_cb_exception:demo-md5"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the md5's hashCode, the same id the reminder later uses.
		assertEquals("已暂停, 点击继续下载", String.valueOf(shadowOf(nm).getNotification("demo-md5".hashCode())
				.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
		SdkHost.server();
		// Uri.fromParts makes id the scheme-specific part and demo-md5 the fragment; the continue
		// action's receiver gets the download from this URI.
		app.sendBroadcast(new Intent("ss_download_continue_action").setData(Uri.fromParts("download://", "id", "demo-md5")));
		SdkHost.waitFor(SdkHost.contains(broadcasts, "ss_cb_completed:demo-md5"));

		// Not installed a day later: a reminder to install.
		nm.cancelAll();
		// A day goes by: the wall clock the reminder compares with, and the hourly check.
		ServiceDatabase.db.execSQL("UPDATE install_notice_config SET timestamp = ?",
				new Object[]{System.currentTimeMillis() - Duration.ofHours(25).toMillis()});
		// One hour of fake looper time runs the hourly check, which now sees the timestamp over a
		// day old.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		assertEquals("点击安装", String.valueOf(shadowOf(nm).getNotification("demo-md5".hashCode())
				.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
		// times counts reminders sent, 1 after this single overdue check.
		assertEquals(1, ServiceDatabase.getInstallNotices().get(0).times);
	}
}

/*
 * Checks a background push: after enough main-looper time the SDK must post a notification keyed
 * by the ad id's hash. Firing its content intent must then bring a further server event and a
 * completed download recorded in ServiceDatabase.
 */
package com.valretix.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.valretix.android.ad.AdPlugin;
import com.valretix.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * On its own: the notification's click goes through the first app of the test JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@Test
	public void backgroundPushPostsANotificationWhoseClickDownloads() throws Exception {
		SdkHost.initialize();
		final Application app = (Application) AdPlugin.getInstance().getApplicationContext();
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The push configuration is asked for 20 s after the service starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		SdkHost.waitFor(SdkHost.serverGot("eventtype=2 aid=ad501"));
		// The notification id is "ad501".hashCode(); if nothing is posted under it, the next line
		// fails with a NullPointerException.
		Notification notification = shadowOf(nm).getNotification("ad501".hashCode());
		assertEquals("Play Star Runner now", String.valueOf(notification.tickerText));
		// Sending the PendingIntent stands for the user's tap on the notification.
		notification.contentIntent.send();
		SdkHost.waitFor(SdkHost.serverGot("eventtype=4 aid=ad501"));
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ServiceDatabase.DownloadRecord record = ServiceDatabase.getDownloadByMd5("push-md5");
				return record != null && new java.io.File(record.path).exists();
			}
		});
	}
}

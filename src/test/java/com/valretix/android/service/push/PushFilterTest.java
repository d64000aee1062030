/*
 * Runs PushTask directly for app keys whose filter files the ad server serves, and judges each run
 * only by whether the ad501 notification gets posted. The failing keys run first so that one
 * assertFalse covers them all. The passing key runs next, under a German default locale. Last, a
 * date filter is written into a copy of the data folder, served by a second AdServer on the
 * default port.
 */
package com.valretix.android.service.push;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.NotificationManager;
import android.content.Context;

import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.filter.FilterProviderManager;
import com.valretix.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class PushFilterTest {
	/** Whether a push notification is up: the pushed ad's, posted by the task itself. */
	private static boolean pushed() {
		NotificationManager nm = (NotificationManager) AdPlugin.getInstance().getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Once posted, the notification stays, so after the passing run this remains true for the
		// rest of the test.
		return shadowOf(nm).getNotification("ad501".hashCode()) != null;
	}

	/** Runs the push task of an app key whose filters the stand-in serves. */
	private static void runPushTask(String appKey) throws Exception {
		// The task runs on its own thread and join waits at most 10 s; a task still running then
		// is not stopped, and the check that follows may come too early.
		PushTask task = new PushTask(appKey, null, "com.valretix.android");
		task.start();
		task.join(10000);
	}

	@Test
	public void filtersAllowPushOnlyWhenEveryOperatorHolds() throws Exception {
		SdkHost.initialize();
		// The config items are in once the share of demo apps installed is among the values.
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return FilterProviderManager.getInstance(null).getFilterValues().containsKey("demo_installed");
			}
		});
		// A failed filter ends the task before any push request.
		for (String failing : new String[]{"filter_eq", "filter_notin", "filter_in", "filter_ge", "filter_date",
				"filter_op"}) {
			runPushTask(failing);
		}
		// This must come before the passing key, which posts under the same notification id.
		assertFalse(pushed());
		// Numbers read the same on a device whose locale writes 1,5 for 1.5.
		Locale locale = Locale.getDefault();
		// Restored in finally, so the default locale is back even if the task throws.
		Locale.setDefault(Locale.GERMANY);
		try {
			runPushTask("filter_pass");
		} finally {
			Locale.setDefault(locale);
		}
		assertTrue(pushed());

		// A date range that ends today takes in today: the push is asked for.
		Path data = Paths.get("stubs/adserver/data");
		Path today = Files.createTempDirectory("adserver");
		try (Stream<Path> files = Files.walk(data)) {
			// Files.walk gives the root first and parents before their children, so each directory
			// is copied (as an empty directory) before the files inside it.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, today.resolve(data.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Files.createDirectories(today.resolve("appkeys/filter_today"));
		// Built at run time so the range's upper bound is today's date in yyyy-MM-dd form.
		Files.write(today.resolve("appkeys/filter_today/CURRENT00000.json"), ("[{\"params\":\"date\",\"operate\":\"in\","
				+ "\"expected_value\":\"[2000-01-01," + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "]\"}]")
				.getBytes(StandardCharsets.UTF_8));
		// The shared server holds the default port and must release it before the new server can
		// bind it.
		SdkHost.stopServer();
		final AdServer server = new AdServer(AdServer.DEFAULT_PORT, today.toFile(), System.out);
		server.start();
		try {
			runPushTask("filter_today");
			SdkHost.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// events() returns a snapshot, so each poll sees the lines logged up to that
					// moment.
					return server.events().toString().contains("block_id=PUSH eventtype=1");
				}
			});
		} finally {
			server.stop();
			// Rebuilds the shared server from the original data folder for later tests; the stop
			// above has to come first to free the port.
			SdkHost.server();
		}
	}
}

package com.valretix.android.service.push;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.valretix.android.ad.AdPlugin;
import com.valretix.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushFilterTest {
	/** Whether a push notification is up: the pushed ad's, posted by the task itself. */
	private static boolean pushed() {
		NotificationManager nm = (NotificationManager) AdPlugin.getInstance().getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification("ad501".hashCode()) != null;
	}

	/** Runs the push task of an app key whose filters the stand-in serves. */
	private static void runPushTask(String appKey) throws Exception {
		PushTask task = new PushTask(appKey, null, "com.valretix.android");
		task.start();
		task.join(10000);
	}

	@Test
	public void filtersAllowPushOnlyWhenEveryOperatorHolds() throws Exception {
		SdkHost.initialize();
		// A failed filter ends the task before any push request.
		for (String failing : new String[]{"filter_eq", "filter_notin", "filter_ge", "filter_date", "filter_op"}) {
			runPushTask(failing);
		}
		assertFalse(pushed());
		runPushTask("filter_pass");
		assertTrue(pushed());
	}
}

/*
 * Checks that a statistics event that fails to post is kept in ServiceDatabase and posted after a
 * connectivity broadcast. The test waits for event type 17, then stops the server and records
 * event 2 for ad900. It waits until that event sits among the unprocessed rows, then restarts the
 * server, sends the broadcast, and waits for the post and for the row to leave.
 */
package com.valretix.android.service;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.valretix.android.ad.AdPlugin;
import com.valretix.android.service.ServiceDatabase.AdAnalysis;
import com.valretix.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * On its own: the network broadcast goes through the first app of the test JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalysisResendTest {
	/**
	 * True when the presence of a row whose extras mention ad900 equals expected, so the same
	 * check waits for the row to appear and then to go.
	 */
	private static Callable<Boolean> unposted(final boolean expected) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				boolean found = false;
				for (AdAnalysis analysis : ServiceDatabase.getUnprocessedAdAnalysis()) {
					found |= analysis.extras.contains("ad900");
				}
				return found == expected;
			}
		};
	}

	@Test
	public void failedStatisticsAreSentWhenTheNetworkComesBack() throws Exception {
		SdkHost.initialize();
		SdkHost.waitFor(SdkHost.serverGot("eventtype=17"));
		SdkHost.stopServer();
		ServicePlugin.getInstance().adAnalysis(2, "{\"aid\":\"ad900\",\"pid\":\"9\",\"bid\":\"interstitial_1\"}");
		SdkHost.waitFor(unposted(true));
		Thread.sleep(1000);
		SdkHost.server();
		AdPlugin.getInstance().getApplicationContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		SdkHost.waitFor(SdkHost.serverGot("eventtype=2 aid=ad900"));
		// After the resend the row is no longer unprocessed.
		SdkHost.waitFor(unposted(false));
	}
}

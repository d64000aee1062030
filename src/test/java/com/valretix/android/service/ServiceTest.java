/*
 * Three checks of the SDK's service side after SdkHost.initialize: payments are summed, a game log
 * is kept under the demo app key, and the game config reaches a result handler exactly as the
 * server's data file holds it. Each result is polled with waitFor because the work completes off
 * the test thread.
 */
package com.valretix.android.service;

import static org.junit.Assert.assertEquals;

import com.valretix.android.ad.AdPlugin;
import com.valretix.lib.plugin.PluginResult;
import com.valretix.lib.plugin.PluginResultHandler;
import com.valretix.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	@Test
	public void paymentsAddUpThroughTheLocalServer() throws Exception {
		SdkHost.initialize();
		AdPlugin.getInstance().trackPayment(6f);
		AdPlugin.getInstance().trackPayment(4.5f);
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Exact float equality holds here: 6 + 4.5 = 10.5, and all three are exactly
				// representable in binary.
				return AdPlugin.getInstance().getAddupAmount() == 10.5f;
			}
		});
	}

	@Test
	public void gameLogIsKeptForTheApp() throws Exception {
		SdkHost.initialize();
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ServiceDatabase.GameLog log = ServiceDatabase.getLatestGameLog(
						AdPlugin.getInstance().getApplicationContext().getPackageName());
				return log != null && "demo_appkey".equals(log.appkey);
			}
		});
	}

	@Test
	public void gameConfigReachesTheHandler() throws Exception {
		SdkHost.initialize();
		// Filled by the handler callback and read by waitFor's polling.
		final ArrayList<PluginResult> results = new ArrayList<PluginResult>();
		AdPlugin.getInstance().retrieveGameConfig(new PluginResultHandler() {
			@Override
			public void onHandlePluginResult(PluginResult result) {
				results.add(result);
			}
		});
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !results.isEmpty();
			}
		});
		assertEquals(PluginResult.Status.OK, results.get(0).getStatus());
		// The message must match the file decoded as UTF-8 character for character; the path is
		// relative to the working directory.
		assertEquals(new String(Files.readAllBytes(Paths.get("stubs/adserver/data/adsconfig/gameconfig.json")), "utf-8"),
				results.get(0).getMessage());
	}
}

/*
 * Exercises interstitial ads end to end against a local ad server. It covers showing in a popup
 * and closing by button or by timer, and failing when a block is gated off or the server is down.
 * It also covers caching through the plugin, ad ordering from a custom server data set, and
 * cancelling before display. Outcomes are read from a Recorder of callback names and from the
 * server's logged events.
 */
package com.valretix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.Activity;
import android.os.Looper;

import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.provider.ProviderManager;
import com.valretix.android.ad.view.TabButton;
import com.valretix.lib.plugin.PluginResult;
import com.valretix.lib.plugin.PluginResultHandler;
import com.valretix.testing.Recorder;
import com.valretix.testing.SdkHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
	@Test
	public void interstitialShowsInAPopupAndClosesOnItsButton() throws Exception {
		Activity activity = SdkHost.initialize();
		Recorder recorder = new Recorder();
		ValretixAd.activatePromotionAd(activity, "interstitial_1", recorder);
		SdkHost.waitFor(recorder.has("onAdPresent"));
		// While the ad is shown, the server must also log an eventtype=2 event for ad101.
		SdkHost.waitFor(SdkHost.serverGot("eventtype=2 aid=ad101"));
		TabButton close = SdkHost.findInWindows(activity, TabButton.class);
		assertNotNull(close);
		close.performClick();
		SdkHost.waitFor(recorder.has("onAdDismiss"));
		// The full callback sequence must be exactly these three, in this order, with no failure
		// or extra event.
		assertEquals(Arrays.asList("onAdReady", "onAdPresent", "onAdDismiss"), recorder.events);
	}

	@Test
	public void interstitialClosesItselfAfterShowTime() throws Exception {
		Activity activity = SdkHost.initialize();
		Recorder recorder = new Recorder();
		ValretixAd.activatePromotionAd(activity, "interstitial_1", recorder);
		SdkHost.waitFor(recorder.has("onAdPresent"));
		// Advancing the main looper five seconds, with no click, must be enough for the popup to
		// dismiss itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		SdkHost.waitFor(recorder.has("onAdDismiss"));
	}

	@Test
	public void interstitialFailsWhenGatedOffOrWithoutServer() throws Exception {
		Activity activity = SdkHost.initialize();
		Recorder gated = new Recorder();
		ValretixAd.activatePromotionAd(activity, "closed_1", gated);
		SdkHost.waitFor(gated.has("onAdFailed"));
		// With the server stopped, the block that works elsewhere must fail. The finally block
		// restarts the server so later tests find one.
		SdkHost.stopServer();
		try {
			Recorder noAd = new Recorder();
			ValretixAd.activatePromotionAd(activity, "interstitial_1", noAd);
			SdkHost.waitFor(noAd.has("onAdFailed"));
		} finally {
			SdkHost.server();
		}
	}

	@Test
	public void cachedInterstitialFromThePlugin() throws Exception {
		final Activity activity = SdkHost.initialize();
		final AdPlugin plugin = AdPlugin.getInstance();
		final ArrayList<PluginResult> results = new ArrayList<PluginResult>();
		PluginResultHandler handler = new PluginResultHandler() {
			@Override
			public void onHandlePluginResult(PluginResult result) {
				results.add(result);
			}
		};
		plugin.refreshPromotionAd(activity, "interstitial_1", handler);
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for both the refresh result and the cache entry for type 2 and this block.
				return !results.isEmpty() && plugin.isCachedProductReady(2, "interstitial_1");
			}
		});
		// The result message must contain "Star Runner", and the cached product text must contain
		// ad101.
		assertTrue(results.get(0).getMessage().contains("Star Runner"));
		assertTrue(plugin.getCachedProduct(2, "interstitial_1").contains("ad101"));
		Recorder recorder = new Recorder();
		ValretixAd.showCachedPromotionAd(activity, "interstitial_1", recorder);
		SdkHost.waitFor(recorder.has("onAdPresent"));
		// Reporting a click on ad101 must reach the server as an eventtype=4 event for that ad.
		plugin.onProductClick("ad101", "req-1");
		SdkHost.waitFor(SdkHost.serverGot("eventtype=4 aid=ad101"));

		// A cached product without its ad detail: no ad to give or show.
		ProviderManager.cacheProduct(1, 2, "interstitial_1", new Product());
		assertFalse(plugin.getCachedProduct(2, "interstitial_1").contains("ad101"));
		Recorder none = new Recorder();
		ValretixAd.showCachedPromotionAd(activity, "interstitial_1", none);
		SdkHost.waitFor(none.has("onAdFailed"));
	}

	@Test
	public void everyLocallySortedAdStaysForTheOrientationCheck() throws Exception {
		Activity activity = SdkHost.initialize();
		// A block of its own, ordered by the local server: ad102 first, for landscape only, then ad101.
		Path data = Paths.get("stubs/adserver/data");
		JSONObject fits = new JSONArray(new String(Files.readAllBytes(data.resolve("ads/notembedded.json")),
				StandardCharsets.UTF_8)).getJSONObject(0);
		// The object is copied through its JSON text so the edits below leave fits untouched. The
		// copy gets id 2, c_ctrl true, ad id ad102 and screen_type 0.
		JSONObject landscape = new JSONObject(fits.toString()).put("id", "2").put("c_ctrl", true);
		landscape.getJSONObject("ad_info_detail").put("ad_info_id", "ad102").put("screen_type", 0);
		Path block = Files.createTempDirectory("adserver");
		Files.createDirectories(block.resolve("ads"));
		Files.createDirectories(block.resolve("img"));
		// The copy goes first, so the server lists ad102 then ad101. The interstitial image from
		// the standard data set is copied alongside.
		Files.write(block.resolve("ads/notembedded.json"),
				new JSONArray().put(landscape).put(fits).toString().getBytes(StandardCharsets.UTF_8));
		Files.copy(data.resolve("img/interstitial.png"), block.resolve("img/interstitial.png"));
		// Only one server can hold the default port, so the standard one is stopped first and
		// restarted in finally.
		SdkHost.stopServer();
		AdServer server = new AdServer(AdServer.DEFAULT_PORT, block.toFile(), System.out);
		server.start();
		try {
			// Subtype 1 takes the first sorted ad that fits the portrait screen: ad101.
			Recorder recorder = new Recorder();
			AdPlugin.getInstance().activatePromotionAd(activity, 1, "interstitial_1", new RecorderHandler(recorder));
			SdkHost.waitFor(recorder.has("onAdPresent"));
		} finally {
			server.stop();
			SdkHost.server();
		}
	}

	@Test
	public void cancelStopsAPendingInterstitial() throws Exception {
		Activity activity = SdkHost.initialize();
		Recorder recorder = new Recorder();
		AdPlugin.getInstance().activatePromotionAd(activity, "interstitial_1", new RecorderHandler(recorder));
		// Cancels right after the request, before the ad can be shown.
		AdPlugin.getInstance().cancelTopPreemptive();
		SdkHost.waitFor(recorder.has("onAdReady"));
		long end = System.currentTimeMillis() + 2000;
		// For two seconds, keeps calling waitFor on a condition that already holds and sleeping,
		// which gives a late onAdPresent time to arrive before the check.
		while (System.currentTimeMillis() < end) {
			SdkHost.waitFor(recorder.has("onAdReady"));
			Thread.sleep(50);
		}
		assertFalse(recorder.events.contains("onAdPresent"));
	}

	/**
	 * Adapts plugin results to a Recorder by storing each result's message as an event. This way,
	 * results whose message is a callback name such as onAdPresent match recorder.has.
	 */
	private static final class RecorderHandler implements PluginResultHandler {
		private final Recorder recorder;

		RecorderHandler(Recorder recorder) {
			this.recorder = recorder;
		}

		@Override
		public void onHandlePluginResult(PluginResult result) {
			recorder.events.add(result.getMessage());
		}
	}
}

/*
 * Checks what initialize() leaves behind. This covers synced server config and local databases, a
 * single work thread across repeated calls, package collection, block gating by saved rates,
 * tracking of the current activity, and the package-added receiver and its removal.
 */
package com.valretix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.valretix.android.ad.AdLocalDatabase;
import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.BlockConfigManager;
import com.valretix.android.ad.PackageInfoCollector;
import com.valretix.android.ad.bean.Ad;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.provider.ProviderManager;
import com.valretix.android.service.ServiceDatabase;
import com.valretix.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {
	@Test
	public void initializeSyncsConfigAndReportsStart() throws Exception {
		SdkHost.initialize();
		final Context app = AdPlugin.getInstance().getApplicationContext();
		assertEquals("demo_appkey", AdPlugin.getInstance().getConsumerKey());
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// All four must hold together: the server logged an eventtype=17 event, the block
				// config was saved, and the function config exists with allowDownloadPause set.
				return SdkHost.server().events().toString().contains("eventtype=17")
						&& app.getSharedPreferences("valretix_sp", Context.MODE_PRIVATE).contains("block_config")
						&& ServiceDatabase.getFunctionConfig() != null
						&& ServiceDatabase.getFunctionConfig().allowDownloadPause;
			}
		});
		assertTrue(AdLocalDatabase.getInstance(null).loadGlobalConfig().timestamp > 0);
		assertNotNull(ServiceDatabase.db);

		// A second initialize, as from another activity's onCreate: told it has finished, on the
		// same work thread.
		int threads = workThreads();
		// A one-element array lets the anonymous listener set a flag that the polling condition
		// can read.
		final boolean[] finished = new boolean[1];
		ValretixAd.initialize(SdkHost.activity(), "demo_appkey", new ValretixAd.InitializeListener() {
			@Override
			public void onInitializeFinish() {
				finished[0] = true;
			}
		});
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return finished[0];
			}
		});
		// The count of threads named ad_interface_handler must be the same before and after, so
		// the second initialize started no new work thread.
		assertEquals(threads, workThreads());
	}

	/**
	 * Counts live threads by name across the whole JVM, so threads left from earlier work in the
	 * same process count too.
	 */
	private static int workThreads() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("ad_interface_handler")) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void packageInfoIsCollectedForInstalledPackages() throws Exception {
		SdkHost.initialize();
		SdkHost.install("com.valretix.demo.game");
		// After the demo package is installed, fetching config must end with the collected ids
		// equal to "101".
		PackageInfoCollector.getInstance().fetchConfig();
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "101".equals(PackageInfoCollector.getInstance().getCollectedIds());
			}
		});
	}

	@Test
	public void blockGatingFollowsTheSavedRates() throws Exception {
		SdkHost.initialize();
		SharedPreferences prefs = AdPlugin.getInstance().getApplicationContext()
				.getSharedPreferences("valretix_sp", Context.MODE_PRIVATE);
		// Keeps the synced config so it can be put back at the end, since the lines below change
		// the same shared preferences.
		String synced = prefs.getString("block_config", null);
		prefs.edit().putString("block_config", "[{\"block_id\":\"on\",\"rate\":1.0},{\"block_id\":\"off\",\"rate\":0.0}]").commit();
		BlockConfigManager blocks = BlockConfigManager.getInstance();
		// The gate reads the saved rates at each call: rate 1.0 enables and 0.0 disables. While a
		// list is saved, any block not in it, the empty id included, is off.
		assertTrue(blocks.isBlockEnabled("on"));
		assertFalse(blocks.isBlockEnabled("off"));
		assertFalse(blocks.isBlockEnabled("unlisted"));
		assertFalse(blocks.isBlockEnabled(""));
		prefs.edit().remove("block_config").commit();
		// With no saved list at all, an unlisted block is on.
		assertTrue(blocks.isBlockEnabled("unlisted"));
		prefs.edit().putString("block_config", synced).commit();
	}

	@Test
	public void currentActivityFollowsTheApp() throws Exception {
		SdkHost.initialize();
		final Activity next = SdkHost.activity();
		ValretixAd.setCurrentActivity(next);
		// The new activity is taken up asynchronously, so the check polls.
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AdPlugin.getInstance().getCurrentActivity() == next;
			}
		});
		assertSame(next, AdPlugin.getInstance().getCurrentActivity());
	}

	@Test
	public void packageAddedDropsCachedAdsAndDestoryUnregisters() throws Exception {
		SdkHost.initialize();
		Product product = new Product();
		product.product_package = "com.valretix.demo.racer";
		product.ad_info_detail = new Ad();
		// Caches a product whose package then gets the package-added broadcast.
		ProviderManager.cacheProduct(1, 0, "interstitial_1", product);
		Application app = (Application) AdPlugin.getInstance().getApplicationContext();
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.valretix.demo.racer")));
		// Idling the main looper delivers the broadcast to the registered receiver before the
		// cache is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ProviderManager.getCachedProduct(1, 0, "interstitial_1"));
		int before = shadowOf(app).getRegisteredReceivers().size();
		ValretixAd.destory();
		// destory() must unregister exactly two receivers from the application.
		assertEquals(before - 2, shadowOf(app).getRegisteredReceivers().size());
	}
}

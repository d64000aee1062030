/*
 * Tests the list ad and the exit ad, shown both through ValretixAd and through the AdPlugin
 * singleton. Each test starts from SdkHost.initialize() and triggers a show call. It then waits on
 * the windows' views, on the events the stub server got, or on the callback messages gathered by
 * Results or Recorder. The exit ad test runs three shows in order: the first has to fill the
 * plug-in's cache for block quit_1, the second uses that cache, and the third replaces it with an
 * empty Product.
 */
package com.valretix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.provider.ProviderManager;
import com.valretix.android.ad.view.TabButton;
import com.valretix.lib.plugin.PluginResult;
import com.valretix.lib.plugin.PluginResultHandler;
import com.valretix.testing.Recorder;
import com.valretix.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ListAndExitAdTest {
	/**
	 * Collects each plug-in result in arrival order, so a test can wait for a text or compare the
	 * whole list. has() searches the list's joined toString, so a text matches if it occurs in any
	 * message.
	 */
	private static final class Results implements PluginResultHandler {
		final ArrayList<String> messages = new ArrayList<String>();

		@Override
		public void onHandlePluginResult(PluginResult result) {
			// Status OK with message onAdPresent gives "OK:onAdPresent", the form the frequency
			// count and the exact-list asserts compare against.
			messages.add(result.getStatus() + ":" + result.getMessage());
		}

		Callable<Boolean> has(final String text) {
			return new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return messages.toString().contains(text);
				}
			};
		}
	}

	@Test
	public void listAdShowsOneRowPerAdAndClosesOnItsButton() throws Exception {
		final Activity activity = SdkHost.initialize();
		Recorder recorder = new Recorder();
		ValretixAd.showListAdView(activity, "list_1", recorder);
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView list = SdkHost.findInWindows(activity, ListView.class);
				// The list ad is ready once its adapter holds exactly three rows, one per ad.
				return list != null && list.getAdapter().getCount() == 3;
			}
		});
		// Showing the list also reports event type 2 for ad303 to the stub server.
		SdkHost.waitFor(SdkHost.serverGot("eventtype=2 aid=ad303"));
		// The list sits in a window of its own, so it is searched for across all windows, and that
		// window's root view is used for the heading text and the id lookup.
		View root = SdkHost.findInWindows(activity, ListView.class).getRootView();
		assertTrue(SdkHost.findText(root, "精品推荐") != null);
		// Clicking the view with id 112 in that window must lead to onAdDismiss on the listener.
		root.findViewById(112).performClick();
		SdkHost.waitFor(recorder.has("onAdDismiss"));
	}

	@Test
	public void pluginPreloadsTheListAndReportsItsImpression() throws Exception {
		Activity activity = SdkHost.initialize();
		Results results = new Results();
		AdPlugin.getInstance().preloadAdList(activity, results);
		SdkHost.waitFor(results.has("Block Puzzle"));
		// The first message carries Road Racer; the wait above only needed Block Puzzle somewhere
		// in the list.
		assertTrue(results.messages.get(0).contains("Road Racer"));
		// Even with a null argument, the list impression goes out as event type 2 for ad302.
		AdPlugin.getInstance().analysisListAdImpression(null);
		SdkHost.waitFor(SdkHost.serverGot("eventtype=2 aid=ad302"));

		// Shown through the plug-in, the list is shown once.
		Results shown = new Results();
		AdPlugin.getInstance().showListAdView(activity, "list_1", shown);
		SdkHost.waitFor(shown.has("onAdPresent"));
		// Exactly one OK:onAdPresent is accepted; a second would mean the list was presented
		// twice.
		assertEquals(1, Collections.frequency(shown.messages, "OK:onAdPresent"));
	}

	@Test
	public void exitAdShowsTheCachedAdWithBothButtons() throws Exception {
		Activity activity = SdkHost.initialize();
		final AdPlugin plugin = AdPlugin.getInstance();
		Results first = new Results();
		// The block id comes first, then the two button labels. This first call has to fetch the
		// ad, so the wait is on the plug-in's cached product for type 2 and quit_1, not on a
		// callback.
		plugin.showQuiltAdView(activity, "quit_1", "Quit", "Stay", first);
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return plugin.isCachedProductReady(2, "quit_1");
			}
		});
		// Quit, the first label, gives a single callback ending in onLeft.
		touch(ShadowDialog.getLatestDialog(), "Quit");
		assertEquals("[OK:onAdActionCallback|onLeft]", first.messages.toString());

		Results second = new Results();
		// The second show uses the cached product and reports event type 2 for ad101 on block
		// quit_1 before the touch.
		plugin.showQuiltAdView(activity, "quit_1", "Quit", "Stay", second);
		SdkHost.waitFor(SdkHost.serverGot("block_id=quit_1 eventtype=2 aid=ad101"));
		// Stay, the second label, gives onRight.
		touch(ShadowDialog.getLatestDialog(), "Stay");
		assertEquals("[OK:onAdActionCallback|onRight]", second.messages.toString());

		// A cached ad without its detail: the dialog still asks, with no ad in it.
		ProviderManager.cacheProduct(1, 2, "quit_1", new Product());
		Results third = new Results();
		plugin.showQuiltAdView(activity, "quit_1", "Quit", "Stay", third);
		// Even with the empty product the dialog still has a Stay button, and touching it gives
		// the same single onRight result.
		touch(ShadowDialog.getLatestDialog(), "Stay");
		assertEquals("[OK:onAdActionCallback|onRight]", third.messages.toString());
	}

	/**
	 * Dispatches ACTION_DOWN and then ACTION_UP at (0,0), a full tap on the view showing the
	 * label. The assert fails the test first if the label is not in the dialog's decor view.
	 */
	private static void touch(Dialog dialog, String button) {
		View view = SdkHost.findText(dialog.getWindow().getDecorView(), button);
		assertNotNull(view);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}
}

/*
 * Tests the native group ad for block native_1: the loaded fields, the template views, the error
 * messages, and the show and click events. load() resets the shared group and events fields and
 * asks ValretixAd for the group. It then waits until the success callback sets group or any event
 * is recorded, and returns null after an error. NativeDownloadListenerTest calls the one-argument
 * load() from the same package.
 */
package com.valretix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.customized.NativeAdItemView;
import com.valretix.android.ad.customized.NativeAdItemView2;
import com.valretix.testing.SdkHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NativeTest {
	/**
	 * Error, show and click callbacks in order, as "error:message" or "kind:title". load() clears
	 * it, so asserts only see what followed the latest load.
	 */
	private final ArrayList<String> events = new ArrayList<String>();
	private ValretixGroupNativeAd group;

	ValretixGroupNativeAd load(Activity activity) throws Exception {
		// 600 by 300 gives the NativeAdItemView2 template in the first test, while 640 by 100
		// gives NativeAdItemView.
		return load(activity, 600, 300);
	}

	private ValretixGroupNativeAd load(Activity activity, int width, int height) throws Exception {
		// Both are cleared first, so the wait below cannot be met by a group or an event left from
		// an earlier load.
		group = null;
		events.clear();
		ValretixAd.createNativeGroupAds(activity, "native_1", width, height, 3, new ValretixAd.ValretixNativeAdListener() {
			@Override
			public void onValretixNativeGroupSuccess(ValretixGroupNativeAd adInfo) {
				group = adInfo;
			}

			@Override
			public void onValretixNativeGroupError(String message) {
				events.add("error:" + message);
			}
		}, new ValretixAd.ValretixNativeAdEventListener() {
			@Override
			public void onValretixNativeAdEventShow(ValretixNativeAd adInfo) {
				events.add("show:" + adInfo.title);
			}

			@Override
			public void onValretixNativeAdEventClick(ValretixNativeAd adInfo) {
				events.add("click:" + adInfo.title);
			}
		});
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Any recorded event ends the wait, not only an error; after an error, group stays
				// null and load returns null.
				return group != null || !events.isEmpty();
			}
		});
		return group;
	}

	private Callable<Boolean> has(String event) {
		return SdkHost.contains(events, event);
	}

	@Test
	public void groupArrivesWithoutInstalledAppsAndEachTemplateShowsTheAd() throws Exception {
		Activity activity = SdkHost.initialize();
		SdkHost.install("com.valretix.demo.game");
		ValretixGroupNativeAd group = load(activity);
		// With the demo game installed, the group holds two ads, Block Puzzle first.
		assertEquals(2, group.getNativeAds().size());
		ValretixNativeAd ad = group.getNativeAds().get(0);
		assertEquals("Block Puzzle", ad.title);
		assertEquals("Play Block Puzzle now", ad.des);
		assertEquals(4.5f, ad.rate, 0f);
		assertEquals(1200, ad.players);
		assertTrue(ad.image.endsWith("native.png") && ad.icon.endsWith("icon.png"));
		// With the default size, the single-ad template is NativeAdItemView2. It, the text
		// template and the group template all show the ads' titles.
		View template = ad.getTemplateNativeView(activity);
		assertTrue(template instanceof NativeAdItemView2);
		assertNotNull(SdkHost.findText(template, "Block Puzzle"));
		assertNotNull(SdkHost.findText(ad.getTextTemplateNativeView(activity), "Block Puzzle"));
		assertNotNull(SdkHost.findText(group.getTemplateGroupNativeView(activity), "Road Racer"));
	}

	@Test
	public void templateFollowsTheSizeRatioAndErrorsCarryTheMessage() throws Exception {
		Activity activity = SdkHost.initialize();
		// A wide, low request of 640 by 100 picks NativeAdItemView instead.
		ValretixNativeAd wide = load(activity, 640, 100).getNativeAds().get(0);
		assertTrue(wide.getTemplateNativeView(activity) instanceof NativeAdItemView);
		// With all three demo packages installed, no ad is left, and the error callback carries
		// the message checked below.
		SdkHost.install("com.valretix.demo.game", "com.valretix.demo.puzzle", "com.valretix.demo.racer");
		load(activity);
		assertEquals("[error:some app is install!]", events.toString());
		// A stopped server yields the server error message. The finally block restarts the server
		// so later loads and tests have it again.
		SdkHost.stopServer();
		try {
			load(activity);
			assertEquals("[error:server error!!!]", events.toString());
		} finally {
			SdkHost.server();
		}
	}

	@Test
	public void attachClickAndDetachReportTheirEvents() throws Exception {
		Activity activity = SdkHost.initialize();
		ValretixNativeAd ad = load(activity).getNativeAds().get(0);
		FrameLayout parent = new FrameLayout(activity);
		activity.setContentView(parent);
		// Attaching to a parent that is in the content view is what sends the show event and the
		// type 2 report for ad401.
		ad.attachToView(parent);
		SdkHost.waitFor(has("show:Star Runner"));
		SdkHost.waitFor(SdkHost.serverGot("eventtype=2 aid=ad401"));
		ad.handleClick();
		SdkHost.waitFor(has("click:Star Runner"));
		SdkHost.waitFor(SdkHost.serverGot("eventtype=4 aid=ad401"));
		// After detachView a click does nothing: draining the looper lets any posted callback run,
		// and the click count stays at one.
		ad.detachView();
		ad.handleClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Collections.frequency(events, "click:Star Runner"));
		// The local server orders the next group: the ad just shown comes last.
		ArrayList<ValretixNativeAd> next = load(activity).getNativeAds();
		assertEquals("Star Runner", next.get(next.size() - 1).title);
	}

	@Test
	public void adInfoGivesItsJson() throws Exception {
		ValretixAdInfo info = new ValretixAdInfo();
		info.id = "ad101";
		info.name = "Star Runner";
		// toJSONString must give a JSON object whose id and name keys hold the fields set above.
		JSONObject json = new JSONObject(info.toJSONString());
		assertEquals("ad101", json.getString("id"));
		assertEquals("Star Runner", json.getString("name"));
	}
}

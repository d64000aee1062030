/*
 * Drives the banner and interstitial adapters the way a mediation host would. host() builds each
 * adapter with a config, a ration key in JSON and a listener; each test then calls handle() and
 * checks the listener's reports in order. Reports are plain strings such as "fail" or
 * "request:true", kept in one list per test instance. Views the adapter adds are kept in a second
 * list.
 */
package com.adsmogo.adapters.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.adapters.AdsMogoCoreListener;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.valretix.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The mediation host's part: an activity, a ration, the listener, handle().
 */
@RunWith(RobolectricTestRunner.class)
public class AdsMogoAdapterTest {
	private final List<String> reports = new ArrayList<String>();
	private final List<ViewGroup> added = new ArrayList<ViewGroup>();

	/**
	 * The key is built by string concatenation with no escaping, so a quote in appKey or blockId
	 * breaks the JSON; the malformed-key case relies on this.
	 */
	private <T extends AdsMogoAdapter> T host(final Activity activity, Class<T> type, String appKey, String blockId)
			throws Exception {
		final AdsMogoConfigCenter center = new AdsMogoConfigCenter();
		Ration ration = new Ration();
		ration.key = "{\"APP_KEY\":\"" + appKey + "\",\"BLOCK_ID\":\"" + blockId + "\"}";
		AdsMogoConfigInterface config = new AdsMogoConfigInterface() {
			@Override
			public WeakReference<Activity> getActivityReference() {
				return new WeakReference<Activity>(activity);
			}

			@Override
			public AdsMogoConfigCenter getAdsMogoConfigCenter() {
				return center;
			}

			@Override
			public void addMogoView(ViewGroup view, RelativeLayout.LayoutParams params) {
				added.add(view);
			}
		};
		// Reflection needs the adapter class to have a public constructor taking exactly the
		// config and the ration.
		T adapter = type.getConstructor(AdsMogoConfigInterface.class, Ration.class).newInstance(config, ration);
		adapter.setAdsMogoCoreListener(new AdsMogoCoreListener() {
			@Override
			public void requestAdSuccess(ViewGroup adView, int adType) {
				reports.add("success:" + adType);
			}

			@Override
			public void requestAdFail(ViewGroup adView) {
				reports.add("fail");
			}

			@Override
			public void onInterstitialRequestResult(boolean succeed) {
				reports.add("request:" + succeed);
			}

			@Override
			public void onInterstitialShowSucceed() {
				reports.add("shown");
			}

			@Override
			public void onInterstitialClosed(boolean byUser) {
				reports.add("closed");
			}

			@Override
			public void onInterstitialClick() {
				reports.add("click");
			}
		});
		return adapter;
	}

	/**
	 * Gives a condition for SdkHost.waitFor that holds once the report list contains the given
	 * string.
	 */
	private Callable<Boolean> reported(String report) {
		return SdkHost.contains(reports, report);
	}

	@Test
	public void bannerAdapterAddsTheBannerAndReportsSuccess() throws Exception {
		SdkHost.server();
		Activity activity = SdkHost.activity();
		host(activity, ValretixAdapter.class, "demo_appkey", "banner_1").handle();
		SdkHost.waitFor(reported("success:168"));
		// Exactly one container must be added to the host, and it must hold at least one view.
		assertEquals(1, added.size());
		assertNotNull(SdkHost.find(added.get(0), View.class));
	}

	@Test
	public void bannerAdapterFailsOnAnEmptyKeyOrTimesOut() throws Exception {
		SdkHost.server();
		Activity activity = SdkHost.activity();
		host(activity, ValretixAdapter.class, "", "banner_1").handle();
		// No wait is needed: with an empty app key the failure is reported during handle() itself.
		assertEquals("[fail]", reports.toString());
		reports.clear();
		host(activity, ValretixAdapter.class, "demo_appkey", "banner_1").handle();
		// Advancing the main looper's clock by exactly the adapter's timeout must leave a single
		// fail report, with no success before it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdsMogoAdapter.TIMEOUT));
		assertEquals("[fail]", reports.toString());
	}

	@Test
	public void interstitialAdapterFailsOnAMalformedKey() throws Exception {
		SdkHost.server();
		// The block id's quote ends the key's JSON too early.
		host(SdkHost.activity(), ValretixInterstitialAdapter.class, "demo_appkey", "\"").handle();
		// The bad key is reported as one failed interstitial request during handle(), and nothing
		// else is reported.
		assertEquals("[request:false]", reports.toString());
	}

	@Test
	public void interstitialAdapterShowsClosesAndCountsTheClick() throws Exception {
		SdkHost.server();
		final Activity activity = SdkHost.activity();
		ValretixInterstitialAdapter adapter = host(activity, ValretixInterstitialAdapter.class, "demo_appkey",
				"interstitial_1");
		adapter.handle();
		SdkHost.waitFor(reported("request:true"));
		adapter.showInterstitialAd();
		SdkHost.waitFor(reported("shown"));
		// The popup may appear after the shown report, so the lookup is retried until a clickable
		// image exists; it is clicked once, and then the condition holds.
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ImageView ad = adImage(activity);
				if (ad != null) {
					ad.performClick();
				}
				return ad != null;
			}
		});
		SdkHost.waitFor(reported("click"));
		// Clicking the picture must lead to both a click report and a close report.
		SdkHost.waitFor(reported("closed"));
	}

	/** The interstitial's picture: the image in the popup that takes clicks. */
	private static ImageView adImage(Activity activity) {
		// Any image in the activity's windows locates the popup. The search then restarts at that
		// window's root to pick the clickable image.
		ImageView image = SdkHost.findInWindows(activity, ImageView.class);
		if (image == null) {
			return null;
		}
		return clickable(image.getRootView());
	}

	/**
	 * Searches depth-first, parent before children, in child order. Returns the first image with a
	 * click listener, or null.
	 */
	private static ImageView clickable(View view) {
		if (view instanceof ImageView && view.hasOnClickListeners()) {
			return (ImageView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ImageView found = clickable(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

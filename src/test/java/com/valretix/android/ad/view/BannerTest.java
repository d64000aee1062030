/*
 * Tests the banner from ValretixAd.generateBannerView for block banner_1: an image banner, a
 * detailed banner when one app is installed, and the carousel timer. Each test sets the banner as
 * the activity's content so it is attached to a window. It then waits for onAdReady or for the
 * expected content. The carousel test moves the main looper's fake clock and reads the banner's
 * index and its handler's pending CAROUSEL_TICK.
 */
package com.valretix.android.ad.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.valretix.android.ValretixAd;
import com.valretix.testing.Recorder;
import com.valretix.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	@Test
	public void imageBannerShowsThePicture() throws Exception {
		Activity activity = SdkHost.initialize();
		Recorder recorder = new Recorder();
		final View banner = ValretixAd.generateBannerView(activity, "banner_1", recorder);
		activity.setContentView(banner);
		SdkHost.waitFor(recorder.has("onAdReady"));
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The switcher's current view holds the picture in the view with id 109. The
				// banner counts as shown once it is visible and that view has a bitmap drawable.
				ImageView image = (ImageView) ((BaseBannerView) banner).switcher.getCurrentView().findViewById(109);
				return banner.getVisibility() == View.VISIBLE && image != null
						&& image.getDrawable() instanceof BitmapDrawable;
			}
		});
	}

	@Test
	public void detailedBannerForTheFirstUninstalledAd() throws Exception {
		Activity activity = SdkHost.initialize();
		// With the first ad's package installed, the banner shows Block Puzzle with both its title
		// and its description.
		SdkHost.install("com.valretix.demo.game");
		Recorder recorder = new Recorder();
		final View banner = ValretixAd.generateBannerView(activity, "banner_1", recorder);
		activity.setContentView(banner);
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SdkHost.findText(banner, "Block Puzzle") != null && SdkHost.findText(banner, "Play Block Puzzle now") != null;
			}
		});
	}

	@Test
	public void carouselReloadsAtTheAppsInterval() throws Exception {
		Activity activity = SdkHost.initialize();
		Recorder recorder = new Recorder();
		// 15000 is the reload interval in milliseconds: after 15 seconds of looper time the index
		// goes from 0 to 1.
		final BaseBannerView banner = (BaseBannerView) ValretixAd.generateBannerView(activity, "banner_1", 15000, recorder);
		activity.setContentView(banner);
		SdkHost.waitFor(recorder.has("onAdReady"));
		assertEquals(0, banner.getIndex());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals(1, banner.getIndex());

		// Out of its window the banner stops its carousel; attached again, it goes on.
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return banner.handler.hasMessages(CAROUSEL_TICK);
			}
		});
		// Replacing the content detaches the banner; 30 seconds, two intervals, pass with no tick
		// left pending.
		activity.setContentView(new View(activity));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertFalse(banner.handler.hasMessages(CAROUSEL_TICK));
		activity.setContentView(banner);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		// Reattached, one interval moves the index to 2, not 3 or 4, so no reload ran while the
		// banner was detached.
		assertEquals(2, banner.getIndex());
	}

	/** BaseBannerView's message for the next carousel reload. */
	private static final int CAROUSEL_TICK = 1001;
}

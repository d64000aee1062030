/*
 * Shows the app side of the ad SDK. onCreate makes a vertical LinearLayout the content view and
 * initializes the SDK. Only when the initialize listener fires does showAds request a banner, an
 * interstitial, a list ad and a group of native ads. Every callback goes through log, which
 * appends to the static list and prints the line, so the list keeps the order in which events
 * arrived. showAds adds views to root, so it depends on onCreate having set root before initialize
 * is called.
 */
package com.valretix.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.valretix.android.ValretixAd;
import com.valretix.android.ValretixGroupNativeAd;
import com.valretix.android.ValretixNativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * What an app developer writes: start the SDK, then show a banner, an interstitial, the list ad
 * and native ads, and click one.
 */
public class ExampleActivity extends Activity {
	/** What the SDK gave back, in order. */
	static final List<String> log = new ArrayList<String>();

	/**
	 * Set in onCreate before the SDK is initialized; the banner and the first native ad's template
	 * view are added to it.
	 */
	LinearLayout root;

	/**
	 * Static so the nested Listener and code outside the activity can record lines without an
	 * activity instance.
	 */
	static void log(String line) {
		log.add(line);
		System.out.println("[example] " + line);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		setContentView(root);
		ValretixAd.initialize(this, "demo_appkey", new ValretixAd.InitializeListener() {
			@Override
			public void onInitializeFinish() {
				log("initialize: onInitializeFinish");
				// Ads are requested here rather than in onCreate, so every request is made after
				// the SDK reports that initialization is finished.
				showAds();
			}
		});
	}

	private void showAds() {
		// One Listener class serves both banner and interstitial; the form string passed in tells
		// their log lines apart.
		View banner = ValretixAd.generateBannerView(this, "banner_1", new Listener("banner"));
		root.addView(banner);
		ValretixAd.activatePromotionAd(this, "interstitial_1", new Listener("interstitial"));
		ValretixAd.showListAdView(this, "list_1", new ValretixAd.AdListEventListener() {
			@Override
			public void onAdDismiss() {
				log("list ad: onAdDismiss");
			}
		});
		ValretixAd.createNativeGroupAds(this, "native_1", 600, 300, 3, new ValretixAd.ValretixNativeAdListener() {
			@Override
			public void onValretixNativeGroupSuccess(ValretixGroupNativeAd group) {
				for (ValretixNativeAd ad : group.getNativeAds()) {
					log("native ad: " + ad.title + " (" + ad.des + ", rate " + ad.rate + ", " + ad.players + " players)");
				}
				// Only the first ad is shown, so this callback expects the group to hold at least
				// one ad; an empty list would throw here.
				ValretixNativeAd first = group.getNativeAds().get(0);
				root.addView(first.getTemplateNativeView(ExampleActivity.this));
				// The ad is attached to root before handleClick, so the click is issued from code
				// on a view that is already on screen.
				first.attachToView(root);
				first.handleClick();
			}

			@Override
			public void onValretixNativeGroupError(String message) {
				log("native ads: error " + message);
			}
		}, new ValretixAd.ValretixNativeAdEventListener() {
			@Override
			public void onValretixNativeAdEventShow(ValretixNativeAd ad) {
				log("native ad shown: " + ad.title);
			}

			@Override
			public void onValretixNativeAdEventClick(ValretixNativeAd ad) {
				log("native ad clicked: " + ad.title);
			}
		});
	}

	/** Banner and interstitial events. */
	static final class Listener implements ValretixAd.BannerAdEventListener, ValretixAd.PromotionAdEventListener {
		/**
		 * Prefix for every line this listener logs, giving lines such as "banner: onAdReady".
		 */
		private final String form;

		Listener(String form) {
			this.form = form;
		}

		@Override
		public void onAdReady() {
			log(form + ": onAdReady");
		}

		@Override
		public void onAdFailed() {
			log(form + ": onAdFailed");
		}

		@Override
		public void onAdPresent() {
			log(form + ": onAdPresent");
		}

		@Override
		public void onAdDismiss() {
			log(form + ": onAdDismiss");
		}

		@Override
		public void onAdActionCallback(String action) {
			log(form + ": onAdActionCallback " + action);
		}
	}
}

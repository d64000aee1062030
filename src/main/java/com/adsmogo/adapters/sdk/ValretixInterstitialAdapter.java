/*
 * Prepares a Valretix interstitial for AdsMogo in two phases. handle resolves the config
 * interface, activity and config center, reads APP_KEY and BLOCK_ID from the ration's JSON key,
 * starts a timer and initializes the Valretix SDK. It reports request success as soon as
 * initialization finishes, and no ad is fetched at that point. showInterstitialAd later activates
 * the promotion ad with the stored BLOCK_ID and turns its callbacks into show, click, close or
 * failure reports. It relies on handle having set adsMogoConfigInterface and BLOCK_ID first.
 */
package com.adsmogo.adapters.sdk;

import android.app.Activity;
import android.text.TextUtils;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.L;
import com.valretix.android.ValretixAd;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ValretixInterstitialAdapter extends AdsMogoAdapter {
	private Activity activity;
	private AdsMogoConfigInterface adsMogoConfigInterface;
	private AdsMogoConfigCenter configCenter;

	/**
	 * Kept as fields because BLOCK_ID is needed again in showInterstitialAd, after handle has
	 * returned.
	 */
	private String APP_KEY;
	private String BLOCK_ID;
	
	public ValretixInterstitialAdapter(
			AdsMogoConfigInterface adsMogoConfigInterface, Ration ration) {
		super(adsMogoConfigInterface, ration);
	}

	@Override
	public void handle() {
		adsMogoConfigInterface = adsMogoConfigInterfaceReference.get();

		if (adsMogoConfigInterface == null) {
			return;
		}

		WeakReference<Activity> weakReference = adsMogoConfigInterface
				.getActivityReference();
		if (weakReference == null) {
			return;
		}
		activity = weakReference.get();

		if (activity == null) {
			return;
		}
		configCenter = adsMogoConfigInterface.getAdsMogoConfigCenter();

		if (configCenter == null) {
			return;
		}

		try {

			JSONObject keyObj = new JSONObject(getRation().key);
			APP_KEY = keyObj.getString("APP_KEY");
			BLOCK_ID = keyObj.getString("BLOCK_ID");

			// Empty values fail before any timer is started. Missing names also fail before the
			// timer starts, because getString throws into the catch below.
			if (TextUtils.isEmpty(APP_KEY) || TextUtils.isEmpty(BLOCK_ID)) {
				sendInterstitialRequestResult(false);
				return;
			}
			try {
				// If startFullTimer throws, the plain startTimer is used instead.
				startFullTimer();
			} catch (Exception e) {
				startTimer();
			}
			
			ValretixAd.initialize(activity, APP_KEY, new ValretixAd.InitializeListener (){

				@Override
				public void onInitializeFinish() {
					ValretixAd.setCurrentActivity(activity);
					// Success here means only that the SDK is ready; the ad itself is requested in
					// showInterstitialAd.
					sendInterstitialRequestResult(true);
				}
				
			});

		} catch (Exception e) {
			L.e("AdsMOGO SDK", "Valretix Interstitial Exception ", e);
			sendInterstitialRequestResult(false);
		}
	}

	@Override
	public Ration click() {
		// Clicks are counted through sendInterstitialClickCount in onAdActionCallback rather than by
		// returning a ration.
		return null;
	}

	@Override
	public void finish() {
		L.d("AdsMOGO SDK", "Valretix Interstitial finish");
		if (adsMogoCoreListener != null) {
			adsMogoCoreListener = null;
		}
	}

	@Override
	public void clearCache() {
		super.clearCache();
		L.d("AdsMOGO SDK", "Valretix Interstitial clearCache");
	}

	@Override
	public void requestTimeOut() {
		L.e("AdsMOGO SDK", "Valretix Interstitial time out");
		// The timeout is reported the same way as a failed request.
		sendInterstitialRequestResult(false);
	}

	@Override
	public void showInterstitialAd() {
		L.d("AdsMOGO SDK", "Valretix Interstitial  showInterstitialAd");
		WeakReference<Activity> weakReference = adsMogoConfigInterface
				.getActivityReference();
		if (weakReference == null) {
			return;
		}
		// The activity is read again from the weak reference rather than from the field set in
		// handle, because it may have been released since then. A released or finishing activity
		// skips showing without any report.
		Activity activity = weakReference.get();
		if (activity == null) {
			return;
		}
		if (activity.isFinishing()) {
			return;
		}

		super.showInterstitialAd();
		
		ValretixAd.activatePromotionAd(activity, BLOCK_ID, new ValretixAd.PromotionAdEventListener() {
			
			@Override
			public void onAdReady() {
				L.d("AdsMOGO SDK", "Valretix Interstitial onAdReady");
			}
			
			@Override
			public void onAdPresent() {
				L.d("AdsMOGO SDK", "Valretix Interstitial onAdPresent");
				sendInterstitialShowSucceed();
			}
			
			@Override
			public void onAdFailed() {
				L.d_developer("AdsMOGO SDK", "Valretix Interstitial onAdFailed");
				// A failure at show time is reported as a failed request, not through a
				// show-specific call.
				sendInterstitialRequestResult(false);
			}
			
			@Override
			public void onAdDismiss() {
				L.d("AdsMOGO SDK", "Valretix Interstitial onAdDismiss");
				sendInterstitialCloseed(false);
			}
			
			@Override
			public void onAdActionCallback(String action) {
				// A click reaches the app as an action callback.
				L.d("AdsMOGO SDK", "Valretix Interstitial onAdClick");
				// Every action callback counts as one click, whatever the action string holds.
				sendInterstitialClickCount();
			}
		});
	}

}

/*
 * Loads a Valretix banner for the AdsMogo mediation layer and reports the outcome to the core
 * listener. handle resolves the config interface, activity and config center, starts the request
 * timer and reads APP_KEY and BLOCK_ID from the ration's JSON key. It then initializes the
 * Valretix SDK. Once that finishes, handle builds the banner view, wraps it in a LinearLayout and
 * hands it to the host, centered. The SDK callbacks, an exception and requestTimeOut each end in
 * sendResult, which stops the timer and reports at most one result.
 */
package com.adsmogo.adapters.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.L;
import com.valretix.android.ValretixAd;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ValretixAdapter extends AdsMogoAdapter {
	private Activity activity;
	private AdsMogoConfigInterface adsMogoConfigInterface;
	private AdsMogoConfigCenter configCenter;
	/**
	 * The same container is added to the host and passed in success and failure reports.
	 */
	LinearLayout linearLayout;

	public ValretixAdapter(AdsMogoConfigInterface adsMogoConfigInterface,
			Ration ration) {
		super(adsMogoConfigInterface, ration);
	}

	@Override
	public void handle() {

		// Each missing reference ends handle silently, before the timer starts, so nothing is
		// reported for this attempt.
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

		// From here, the failure paths, the SDK callbacks and the timeout each end in sendResult,
		// which shuts this timer down.
		startTimer();

		try {
			linearLayout = new LinearLayout(activity);
			JSONObject keyObj = new JSONObject(getRation().key);
			// getString throws if either name is missing from the key JSON, which lands in the
			// catch below. Names that are present but have empty values are handled by the next
			// check.
			String APP_KEY = keyObj.getString("APP_KEY");
			final String BLOCK_ID = keyObj.getString("BLOCK_ID");
			
			if(TextUtils.isEmpty(APP_KEY)||TextUtils.isEmpty(BLOCK_ID)){
				sendResult(false, linearLayout);
				return;
			}
			
			ValretixAd.initialize(activity, APP_KEY, new ValretixAd.InitializeListener (){

				@Override
				public void onInitializeFinish() {
					// The view is attached to the host here whether onAdReady or onAdFailed
					// follows.
					ValretixAd.setCurrentActivity(activity);
					
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
										
					View view = ValretixAd.generateBannerView(activity, BLOCK_ID, 999000L,
							new ValretixAd.BannerAdEventListener() {

								@Override
								public void onAdReady() {
									L.d_developer("AdsMOGO SDK","valretix banner onAdReady");
									sendResult(true, linearLayout);
								}

								@Override
								public void onAdFailed() {
									L.e("AdsMOGO SDK", "valretix banner onAdFailed");
									sendResult(false, linearLayout);
								}

								@Override
								public void onAdActionCallback(String action) {
									// Actions are only logged and never report a result.
									L.e("AdsMOGO SDK", "valretix banner onAdActionCallback  " + action);
								}
								
							});
					
					linearLayout.addView(view, params);					
					RelativeLayout.LayoutParams relativeLayout_params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					relativeLayout_params
							.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					adsMogoConfigInterface.addMogoView(linearLayout, relativeLayout_params);
				}
				
				
			});		
			
			
			
		} catch (Exception e) {
			L.e("AdsMOGO SDK", "Valretix banner Exception ", e);
			// Passes null instead of the container, so this failure report carries no view.
			sendResult(false, null);
		}
	}

	@Override
	public Ration click() {
		return getRation();
	}

	@Override
	public void finish() {
		L.d("AdsMOGO SDK", "Valretix banner finsh");

	}

	@Override
	public void requestTimeOut() {
		
		super.requestTimeOut();
		// If a result was already sent, the listener is null and this report does nothing.
		sendResult(false, linearLayout);	
		L.e("AdsMOGO SDK", "Valretix banner " + " timeout");
	}

	/**
	 * synchronized so the SDK callbacks and the timeout cannot report at the same time. The timer
	 * is shut down even when the activity is gone or finishing, but then nothing is reported.
	 */
	private synchronized void sendResult(boolean isSucceed, ViewGroup adView) {
		shoutdownTimer();
		if (activity == null) {
			return;
		}
		if (activity != null && !activity.isFinishing()) {
			if (adsMogoCoreListener != null) {
				if (!isSucceed) {
					adsMogoCoreListener.requestAdFail(adView);
				} else {
					adsMogoCoreListener.requestAdSuccess(adView, 168);
				}
				// Clearing the listener means the first call wins. For example, onAdReady reports
				// success, then a later requestTimeOut finds the listener null and reports
				// nothing.
				adsMogoCoreListener = null;
			}
		}
	}
}

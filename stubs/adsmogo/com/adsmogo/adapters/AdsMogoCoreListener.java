/*
 * STAND-IN for the AdsMogo mediation SDK, which loads the adapters in com.adsmogo.adapters.sdk and
 * can't be had here. Only the members the adapters use, written from their callers; not the real SDK.
 */
package com.adsmogo.adapters;

import android.view.ViewGroup;

/**
 * What an adapter reports to the host.
 */
public interface AdsMogoCoreListener {
	void requestAdSuccess(ViewGroup adView, int adType);

	void requestAdFail(ViewGroup adView);

	void onInterstitialRequestResult(boolean succeed);

	void onInterstitialShowSucceed();

	void onInterstitialClosed(boolean byUser);

	void onInterstitialClick();
}

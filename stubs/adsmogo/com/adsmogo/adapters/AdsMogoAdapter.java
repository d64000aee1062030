/*
 * STAND-IN for the AdsMogo mediation SDK, which loads the adapters in com.adsmogo.adapters.sdk and
 * can't be had here. Only the members the adapters use, written from their callers; not the real SDK.
 */
package com.adsmogo.adapters;

import android.os.Handler;
import android.os.Looper;

import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;

import java.lang.ref.WeakReference;

/**
 * An ad network's adapter as the host sees it: it handles a ration, reports to the host's listener
 * and times out when its network does not answer.
 */
public abstract class AdsMogoAdapter {
	/** How long a request may take before requestTimeOut. */
	public static final long TIMEOUT = 30 * 1000L;
	/** The same for a full-screen ad. */
	public static final long FULL_TIMEOUT = 60 * 1000L;

	protected WeakReference<AdsMogoConfigInterface> adsMogoConfigInterfaceReference;
	protected AdsMogoCoreListener adsMogoCoreListener;
	private final Ration ration;
	private final Handler timer = new Handler(Looper.getMainLooper());
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			requestTimeOut();
		}
	};

	public AdsMogoAdapter(AdsMogoConfigInterface adsMogoConfigInterface, Ration ration) {
		this.adsMogoConfigInterfaceReference = new WeakReference<AdsMogoConfigInterface>(adsMogoConfigInterface);
		this.ration = ration;
	}

	public void setAdsMogoCoreListener(AdsMogoCoreListener listener) {
		this.adsMogoCoreListener = listener;
	}

	public Ration getRation() {
		return ration;
	}

	public abstract void handle();

	public abstract Ration click();

	public abstract void finish();

	public void requestTimeOut() {
		shoutdownTimer();
	}

	public void clearCache() {
	}

	public void showInterstitialAd() {
	}

	protected void startTimer() {
		shoutdownTimer();
		timer.postDelayed(timeout, TIMEOUT);
	}

	protected void startFullTimer() {
		shoutdownTimer();
		timer.postDelayed(timeout, FULL_TIMEOUT);
	}

	protected void shoutdownTimer() {
		timer.removeCallbacks(timeout);
	}

	protected void sendInterstitialRequestResult(boolean succeed) {
		shoutdownTimer();
		if (adsMogoCoreListener != null) {
			adsMogoCoreListener.onInterstitialRequestResult(succeed);
		}
	}

	protected void sendInterstitialShowSucceed() {
		if (adsMogoCoreListener != null) {
			adsMogoCoreListener.onInterstitialShowSucceed();
		}
	}

	protected void sendInterstitialCloseed(boolean byUser) {
		if (adsMogoCoreListener != null) {
			adsMogoCoreListener.onInterstitialClosed(byUser);
		}
	}

	protected void sendInterstitialClickCount() {
		if (adsMogoCoreListener != null) {
			adsMogoCoreListener.onInterstitialClick();
		}
	}
}

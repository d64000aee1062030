/*
 * One recorder implements three listener interfaces, so a single instance fits wherever any of
 * them is asked for. Each callback appends its name to events, and action callbacks append the
 * action as well.
 */
package com.valretix.testing;

import com.valretix.android.ValretixAd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Records what the SDK tells the app, in order.
 */
public final class Recorder implements ValretixAd.PromotionAdEventListener, ValretixAd.BannerAdEventListener,
		ValretixAd.AdListEventListener {
	public final List<String> events = new ArrayList<String>();

	/**
	 * Gives SdkHost.waitFor a condition that checks the live list on every poll, so events added
	 * later still count.
	 */
	public Callable<Boolean> has(String event) {
		return SdkHost.contains(events, event);
	}

	@Override
	public void onAdReady() {
		events.add("onAdReady");
	}

	@Override
	public void onAdFailed() {
		events.add("onAdFailed");
	}

	@Override
	public void onAdPresent() {
		events.add("onAdPresent");
	}

	@Override
	public void onAdDismiss() {
		events.add("onAdDismiss");
	}

	@Override
	public void onAdActionCallback(String action) {
		events.add("onAdActionCallback:" + action);
	}
}

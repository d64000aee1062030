/*
 * STAND-IN for the AdsMogo mediation SDK, which loads the adapters in com.adsmogo.adapters.sdk and
 * can't be had here. Only the members the adapters use, written from their callers; not the real SDK.
 */
package com.adsmogo.interstitial;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;

import java.lang.ref.WeakReference;

/**
 * The host's side of an adapter: its activity, its configuration and the view ads are shown in.
 */
public interface AdsMogoConfigInterface {
	WeakReference<Activity> getActivityReference();

	AdsMogoConfigCenter getAdsMogoConfigCenter();

	void addMogoView(ViewGroup view, RelativeLayout.LayoutParams params);
}

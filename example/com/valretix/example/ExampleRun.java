/*
 * Runs ExampleActivity end to end under Robolectric against SdkHost's server. It polls until the
 * log shows the interstitial presented and the native click, and a ListView with rows is found in
 * the activity's windows. It then logs each list row's texts and the root's texts, clicks view 112
 * in the list's root view, and waits for the list ad's dismiss callback and for the server to
 * receive "eventtype=2 aid=ad101". The finally block stops the server even when a wait fails.
 */
package com.valretix.example;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valretix.android.ad.view.TabButton;
import com.valretix.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The host's part for the example: Robolectric plays Android (it creates the activity, runs the
 * SDK's service and lets its threads and clock run) and the stand-in ad server plays the ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	@Test
	public void run() throws Exception {
		SdkHost.server();
		try {
			final ExampleActivity activity = SdkHost.activity(ExampleActivity.class);
			SdkHost.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// findInWindows is checked for null before getCount is called, and getCount >
					// 0 makes sure the rows read below exist.
					return ExampleActivity.log.contains("interstitial: onAdPresent")
							&& ExampleActivity.log.contains("native ad clicked: Star Runner")
							&& SdkHost.findInWindows(activity, ListView.class) != null
							&& SdkHost.findInWindows(activity, ListView.class).getCount() > 0;
				}
			});
			ListView list = SdkHost.findInWindows(activity, ListView.class);
			for (int i = 0; i < list.getCount(); i++) {
				// A null convertView makes the adapter build a fresh row view for each position.
				ExampleActivity.log("list ad row: " + names(list.getAdapter().getView(i, null, list)));
			}
			ExampleActivity.log("native template shows: " + names(activity.root));
			// The user closes the list ad.
			list.getRootView().findViewById(112).performClick();
			SdkHost.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return ExampleActivity.log.contains("list ad: onAdDismiss");
				}
			});
			// Waits until the server has received that event, so the printed event list below
			// includes it.
			SdkHost.waitFor(SdkHost.serverGot("eventtype=2 aid=ad101"));
			System.out.println("[example] the stand-in ad server received:");
			for (String event : SdkHost.server().events()) {
				System.out.println("[example]   " + event);
			}
		} finally {
			SdkHost.stopServer();
		}
	}

	/** The texts a view shows. */
	private static String names(View view) {
		// A TabButton adds no text here; every other TextView adds its text followed by one space,
		// so rows "A" and "B" give "A B ".
		if (view instanceof TextView && !(view instanceof TabButton)) {
			return ((TextView) view).getText() + " ";
		}
		StringBuilder texts = new StringBuilder();
		// Children are visited depth first in child order, so the texts come out in layout order.
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				texts.append(names(((android.view.ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}
}

/*
 * Checks that download broadcasts sent through the application context reach a native ad's
 * download listener as state codes. The test loads a group with NativeTest's helper and sets the
 * listener on its first ad. It then sends four broadcasts for ad401 and drains the main looper so
 * the receivers have run before the assert.
 */
package com.valretix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.valretix.android.ad.AdPlugin;
import com.valretix.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * On its own: the SDK's receivers belong to the first app of the test JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeDownloadListenerTest {
	@Test
	public void downloadBroadcastsReachTheListener() throws Exception {
		Activity activity = SdkHost.initialize();
		final ArrayList<String> states = new ArrayList<String>();
		new NativeTest().load(activity).getNativeAds().get(0).setDownloadListener(new ValretixNativeAd.ValretixDownloadListener() {
			@Override
			public void onStateUpdate(int state, String packagename) {
				states.add(state + ":" + packagename);
			}
		});
		for (String action : new String[]{"ss_cb_start", "ss_cb_pause", "ss_cb_completed", "ss_cb_exception"}) {
			AdPlugin.getInstance().getApplicationContext().sendBroadcast(
					new Intent(action).putExtra("adid", "ad401").putExtra("path", "/sdcard/demo.apk"));
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Start, pause, completed and exception arrive as 2, 3, 4 and 5, and only the completed
		// state passes on the path extra; the others give null.
		assertEquals("[2:null, 3:null, 4:/sdcard/demo.apk, 5:null]", states.toString());
	}

}

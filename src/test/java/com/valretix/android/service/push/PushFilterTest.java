package com.valretix.android.service.push;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valretix.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushFilterTest {
	private static int pushRequests() throws Exception {
		int count = 0;
		for (String event : SdkHost.server().events()) {
			if (event.contains("block_id=PUSH") && event.contains("eventtype=1 ")) {
				count++;
			}
		}
		return count;
	}

	/** Runs the push task of an app key whose filters the stand-in serves; whether it pushed. */
	private static boolean pushes(String appKey) throws Exception {
		int before = pushRequests();
		PushTask task = new PushTask(appKey, null, "com.valretix.android");
		task.start();
		task.join(10000);
		Thread.sleep(500);
		return pushRequests() > before;
	}

	@Test
	public void filtersAllowPushOnlyWhenEveryOperatorHolds() throws Exception {
		SdkHost.initialize();
		assertTrue(pushes("filter_pass"));
		assertFalse(pushes("filter_eq"));
		assertFalse(pushes("filter_notin"));
		assertFalse(pushes("filter_ge"));
		assertFalse(pushes("filter_date"));
		assertFalse(pushes("filter_op"));
	}
}

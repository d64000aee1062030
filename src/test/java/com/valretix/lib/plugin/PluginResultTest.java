/*
 * Checks PluginResult's conversions. An OpenNativeAd passed to success comes back as a
 * ValretixNativeAd with the same id and rate. A number becomes its string, and a result made with
 * a status alone has a null message.
 */
package com.valretix.lib.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valretix.android.ValretixNativeAd;
import com.valretix.android.ad.customized.OpenNativeAd;

import org.junit.Test;

public class PluginResultTest {
	@Test
	public void objectsTravelAsJsonIntoTheFacadeBeans() {
		OpenNativeAd ad = new OpenNativeAd();
		ad.id = "ad401";
		ad.title = "Star Runner";
		ad.rate = 4.5f;
		PluginResult result = PluginResult.success(ad);
		ValretixNativeAd nativeAd = (ValretixNativeAd) result.getObject(ValretixNativeAd.class);
		assertEquals(PluginResult.Status.OK, result.getStatus());
		assertEquals("ad401", nativeAd.id);
		// A delta of 0 demands exactly 4.5, which survives the round trip because it is exactly
		// representable.
		assertEquals(4.5f, nativeAd.rate, 0f);
		assertEquals("3", new PluginResult(PluginResult.Status.OK, 3).getMessage());
		assertNull(new PluginResult(PluginResult.Status.ERROR).getMessage());
	}
}

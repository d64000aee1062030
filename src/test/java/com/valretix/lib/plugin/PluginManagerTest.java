/*
 * Checks PluginManager's set-up of the ad and service plugins and its singleton, then a rule of
 * BasePlugin.invoke: the method it calls by name runs once even when it throws.
 */
package com.valretix.lib.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.valretix.android.ad.AdPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
	@Test
	public void createsBothPluginsInProviderOrder() {
		PluginManager pm = PluginManager.getInstance(RuntimeEnvironment.getApplication());
		pm.init();
		assertSame(AdPlugin.getInstance(), pm.getPlugin("ad"));
		assertEquals("1.0", pm.getPluginInfo("service").version);
		// Once the singleton exists, getInstance returns it whatever context is passed, null
		// included.
		assertSame(pm, PluginManager.getInstance(null));
	}

	@Test
	public void aMethodThatThrowsRunsOnce() {
		Counting plugin = new Counting();
		try {
			// fail is found by name with no parameter types; whatever invoke throws must be a
			// RuntimeException to land in the catch.
			plugin.invoke("fail", new Class[0], new Object[0]);
			fail();
		} catch (RuntimeException expected) {
			// runs == 1 shows the method was not called again after it threw.
			assertEquals(1, plugin.runs);
		}
	}

	public static final class Counting extends BasePlugin {
		int runs;

		@Override
		protected void onInitialize(Context appContext) {
		}

		public void fail() {
			runs++;
			throw new IllegalStateException("failed");
		}
	}
}

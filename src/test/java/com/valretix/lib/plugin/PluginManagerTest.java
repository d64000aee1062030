package com.valretix.lib.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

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
		assertSame(pm, PluginManager.getInstance(null));
	}
}

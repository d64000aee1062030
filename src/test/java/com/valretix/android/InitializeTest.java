package com.valretix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valretix.android.ad.AdLocalDatabase;
import com.valretix.android.ad.AdPlugin;
import com.valretix.android.service.ServiceDatabase;
import com.valretix.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {
	@Test
	public void initializeSyncsConfigAndReportsStart() throws Exception {
		SdkHost.initialize();
		final Context app = AdPlugin.getInstance().getApplicationContext();
		assertEquals("demo_appkey", AdPlugin.getInstance().getConsumerKey());
		SdkHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return SdkHost.server().events().toString().contains("eventtype=17")
						&& app.getSharedPreferences("valretix_sp", Context.MODE_PRIVATE).contains("block_config")
						&& ServiceDatabase.getFunctionConfig() != null
						&& ServiceDatabase.getFunctionConfig().allowDownloadPause;
			}
		});
		assertTrue(AdLocalDatabase.getInstance(null).loadGlobalConfig().timestamp > 0);
		assertNotNull(ServiceDatabase.db);
	}
}

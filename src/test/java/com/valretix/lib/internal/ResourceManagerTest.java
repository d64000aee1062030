/*
 * Checks ResourceManager with drawables registered from two density folders and string files for
 * zh_CN and zh_TW under valretix/ad. load chooses strings by the default locale, so BTN_SURE reads
 * the zh_TW text under TAIWAN and the zh_CN text after switching to US and loading again. Unknown
 * drawables and keys give null.
 */
package com.valretix.lib.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {
	@Test
	public void readsDrawablesAndTheLocaleStrings() {
		// Set before load, which picks the strings; a later change takes effect only after another
		// load.
		Locale.setDefault(Locale.TAIWAN);
		ResourceManager rm = new ResourceManager(RuntimeEnvironment.getApplication());
		rm.registerDirectories("valretix/ad", new String[]{"drawable-mdpi"});
		rm.registerDirectories("valretix/ad", new String[]{"drawable-hdpi"});
		rm.registerFiles("valretix/ad", "string-zh_CN", new String[]{"values.xml"});
		rm.registerFiles("valretix/ad", "string-zh_TW", new String[]{"values.xml"});
		rm.load();
		assertNotNull(rm.getDrawable("valretix_icon.png"));
		assertNull(rm.getDrawable("no_such.png"));
		assertEquals("確定", rm.getString("BTN_SURE"));
		Locale.setDefault(Locale.US);
		rm.load();
		// US has no string file of its own, and the zh_CN text is what it gets.
		assertEquals("确定", rm.getString("BTN_SURE"));
		assertNull(rm.getString("no_such_key"));
	}
}

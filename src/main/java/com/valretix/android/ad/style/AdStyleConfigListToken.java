/*
 * Supplies Gson with the generic list type needed to parse the bundled style-config array.
 */
package com.valretix.android.ad.style;

import com.google.gson.reflect.TypeToken;

import java.util.List;

final class AdStyleConfigListToken extends TypeToken<List<AdStyleConfigProvider.AdStyleConfigInner>>{
	
}

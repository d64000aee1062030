package com.valretix.android.ad.style;

import com.valretix.thirdparty.gson.reflect.TypeToken;

import java.util.List;

final class AdStyleConfigListToken extends TypeToken<List<AdStyleConfigProvider.AdStyleConfigInner>>{
	
}

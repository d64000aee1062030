/*
 * Border image references, one for portrait orientation and one for landscape.
 */
package com.valretix.android.ad.style;

import com.valretix.lib.internal.EmptyHolder;

public class BorderConfig extends EmptyHolder {

	public String portraitImageUri;
	
	public String landscapeImageUri;
	
}

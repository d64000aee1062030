/*
 * Close-button image reference together with an integer site value.
 */
package com.valretix.android.ad.style;

import com.valretix.lib.internal.EmptyHolder;

public class CloseButtonConfig extends EmptyHolder {

	public String imageUri;
	
	public int site;
	
}

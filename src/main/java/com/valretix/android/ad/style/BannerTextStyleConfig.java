/*
 * Colour values, held as strings, for a banner's title, content, address text and background.
 */
package com.valretix.android.ad.style;

import com.valretix.lib.internal.EmptyHolder;

public class BannerTextStyleConfig extends EmptyHolder {

	public String titleColor;
	
	public String contentColor;
	
	public String internetAddressColor;
	
	public String backgroundColor;
	
}

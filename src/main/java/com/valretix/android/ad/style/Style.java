/*
 * Base style object parsed from config text, holding border and animation settings.
 */
package com.valretix.android.ad.style;

import com.valretix.lib.internal.EmptyHolder;

public class Style extends EmptyHolder{
	
	public BorderConfig borderConfig;
	
	public AnimationConfig animationConfig;
	
}

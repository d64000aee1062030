/*
 * Animation settings held inside a Style: an animation type code and a duration.
 */
package com.valretix.android.ad.style;

import com.valretix.lib.internal.EmptyHolder;

public class AnimationConfig extends EmptyHolder{
	
	public int animationType;
	
	public long duration;

}

/*
 * Result record pairing a block id, subType and type with one parsed Style.
 */
package com.valretix.android.ad.style;

import com.valretix.lib.internal.EmptyHolder;

public class AdStyleConfig extends EmptyHolder{
	
	public String block_id;
	
	public int subType;
	
	public int type;
	
	public Style style;

}

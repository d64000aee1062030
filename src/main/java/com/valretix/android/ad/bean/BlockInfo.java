/*
 * Holds a block_id string and a float rate as public fields.
 */
package com.valretix.android.ad.bean;

import com.valretix.lib.internal.EmptyHolder;

public class BlockInfo extends EmptyHolder {
    public String block_id;
    public float rate;
}

package com.valretix.android.ad.bean;

import com.valretix.lib.internal.EmptyHolder;

/**
 * Holds a single public boolean, quitapptips, read and written directly.
 */
public class GlobalQuitConfig extends EmptyHolder {
    public boolean quitapptips;
}

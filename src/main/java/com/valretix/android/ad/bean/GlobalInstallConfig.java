package com.valretix.android.ad.bean;

import com.valretix.lib.internal.EmptyHolder;

/**
 * Holds a single public boolean, sound, read and written directly.
 */
public class GlobalInstallConfig extends EmptyHolder {
    public boolean sound;
}

package com.valretix.android.ad.bean;

import com.valretix.lib.internal.EmptyHolder;

/**
 * Holds a single public boolean, pause, read and written directly.
 */
public class GlobalDownloadConfig extends EmptyHolder {
    public boolean pause;
}

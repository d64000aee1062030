/*
 * Holds API and statistics URLs with an expiry interval.
 */
package com.valretix.android.ad.bean;

import com.valretix.lib.internal.EmptyHolder;

public class Domain extends EmptyHolder{
    public String api_url;
    public String stat_url;
    public long   expired_interval;
}

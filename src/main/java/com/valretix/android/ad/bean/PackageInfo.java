/*
 * Holds an id and a pkg string; these are the entries of CollectedPackages.
 */
package com.valretix.android.ad.bean;

import com.valretix.lib.internal.EmptyHolder;

public class PackageInfo  extends EmptyHolder {
    public String id;
    public String pkg;
}

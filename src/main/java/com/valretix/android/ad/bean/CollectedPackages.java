/*
 * Pairs a list of PackageInfo entries with a last-modified string.
 */
package com.valretix.android.ad.bean;

import com.valretix.lib.internal.EmptyHolder;

import java.util.ArrayList;

public class CollectedPackages extends EmptyHolder {
    public ArrayList<PackageInfo> pkgs;
    public String last_modify;
};

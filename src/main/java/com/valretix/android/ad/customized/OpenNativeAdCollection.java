/*
 * Public model returned by NativeAdCollection.toOpenCollection: the collection id plus one
 * OpenNativeAd per ad, in order.
 */
package com.valretix.android.ad.customized;

import com.valretix.lib.internal.EmptyHolder;

import java.util.ArrayList;

/**
 * 供开发者使用的原生广告模型类的群集
 *
 */
public class OpenNativeAdCollection extends EmptyHolder {
    public String id;
    public ArrayList<OpenNativeAd> nativeads;
}

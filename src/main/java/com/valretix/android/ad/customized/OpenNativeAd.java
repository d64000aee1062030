/*
 * Plain public-field model of one native ad, produced by CustomizedNativeAd.toOpenNativeAd and
 * collected into an OpenNativeAdCollection. App code reads these fields without touching the
 * internal ad object.
 */
package com.valretix.android.ad.customized;

import com.valretix.lib.internal.EmptyHolder;

/**
 * 供开发者使用的原生广告模型类
 *
 */
public class OpenNativeAd extends EmptyHolder {
    public String id;
    /**
     * 原生广告标题
     */
    public String title;
    public String des;
    /**
     * 应用icon地址
     */
    public String icon;
    /**
     * 应用实拍图地址
     */
    public String image;
    /**
     * 安装地址
     */
    public String url;
    /**
     * 综合评分 （0.0-5.0）
     */
    public float rate;
    /**
     * 在玩人数
     */
    public int players;
    /**
     * 应用下载状态
     */
    public int download_state;
    /**
     * 当前模板的宽度
     */
    public int width;
    /**
     * 当前模板的高度
     */
    public int height;
}

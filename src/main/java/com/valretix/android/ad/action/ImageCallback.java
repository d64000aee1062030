package com.valretix.android.ad.action;

/**
 * 图片加载回调标记
 */
public interface ImageCallback {
}

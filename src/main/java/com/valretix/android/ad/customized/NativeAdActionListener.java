package com.valretix.android.ad.customized;

/**
 * 自定义原生广告交互监听
 */
public interface NativeAdActionListener {
	
	/**
	 * 广告展示时回调
	 */
	public void onAdShow();
	
	/**
	 * 点击时回调
	 */
	public void onAdClick();
}

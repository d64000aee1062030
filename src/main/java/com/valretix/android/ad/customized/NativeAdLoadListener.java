package com.valretix.android.ad.customized;

/**
 * 原生广告数据加载监听
 */
public interface NativeAdLoadListener {
	
	/**
	 * 加载数据成功后回调
	 * 
	 * @param adCollection 原生广告集合
	 */
	public void onAdLoaded(NativeAdCollection adCollection);
	
	/**
	 * 加载数据失败后回调
	 * 
	 * @param errorMsg 错误描述
	 */
	public void onAdFailed(String errorMsg);
}

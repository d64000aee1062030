/*
 * Single callback that receives each PluginResult a plugin produces later.
 */
package com.valretix.lib.plugin;

/**
 * 接收插件异步返回的结果
 */
public interface PluginResultHandler {
	public void onHandlePluginResult(PluginResult result);
}

/*
 * Returns a new list on each call holding two enabled plugin entries, "ad" then "service", both at
 * version "1.0", each naming its class by a fully qualified string, so callers can change the list
 * freely.
 */
package com.valretix.lib.plugin;

import java.util.ArrayList;

/**
 * 提供默认插件配置
 * 
 */
public final class DefaultPluginProvider extends PluginProvider {
	@Override
	public final ArrayList<PluginInfo> getPluginInfos() {
		ArrayList<PluginInfo> infos = new ArrayList<PluginInfo>();
		PluginInfo adPlugin = new PluginInfo();
		adPlugin.enabled = true;
		adPlugin.className = "com.valretix.android.ad.AdPlugin";
		adPlugin.name = "ad";
		adPlugin.version = "1.0";
		PluginInfo servicePlugin = new PluginInfo();
		servicePlugin.enabled = true;
		servicePlugin.className = "com.valretix.android.service.ServicePlugin";
		servicePlugin.name = "service";
		servicePlugin.version = "1.0";
		infos.add(adPlugin);
		infos.add(servicePlugin);
		return infos;
	}
}

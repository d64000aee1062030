/*
 * Supplies the list of plugin settings that PluginManager reads.
 */
package com.valretix.lib.plugin;

import java.util.ArrayList;

/**
 * 提供插件配置列表
 */
public abstract class PluginProvider {
	public abstract ArrayList<PluginInfo> getPluginInfos();
}

/*
 * Plain settings record for one plugin, read by PluginManager when it creates plugins.
 */
package com.valretix.lib.plugin;

/**
 * 插件配置信息
 */
public class PluginInfo {
	public boolean enabled;
	public String className;
	public String name;
	public String version;
}

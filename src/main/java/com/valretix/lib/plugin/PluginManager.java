/*
 * Creates the plugins listed by DefaultPluginProvider once per process and keeps them by name.
 * getInstance must first receive a non-null context. init() must then run before getPlugin or
 * getPluginInfo can return anything but null.
 */
package com.valretix.lib.plugin;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 管理插件: 按DefaultPluginProvider的顺序创建并初始化插件.
 */
public final class PluginManager {
	private static PluginManager instance;

	private final Context appContext;

	/**
	 * Keyed by plugin name; insertion order is list order, which is also the order plugins are
	 * initialized in.
	 */
	private final LinkedHashMap<String, BasePlugin> plugins = new LinkedHashMap<String, BasePlugin>();

	private PluginManager(Context appContext) {
		this.appContext = appContext;
	}

	/**
	 * The first non-null context is kept; later calls, null included, return the same instance.
	 */
	public static synchronized PluginManager getInstance(Context context) {
		if (instance == null && context != null) {
			instance = new PluginManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Creates each enabled plugin through its class's static getInstance() and initializes them in
	 * list order. Exceptions propagate; a repeated call only re-runs init, which runs once.
	 */
	public synchronized void init() {
		ArrayList<PluginInfo> infos = new DefaultPluginProvider().getPluginInfos();
		for (PluginInfo info : infos) {
			// Disabled entries are skipped. A name already present keeps its first plugin, so a
			// repeated init creates nothing new.
			if (!info.enabled || plugins.containsKey(info.name))
				continue;
			try {
				// The named class needs a public static no-argument getInstance that returns a
				// BasePlugin. Any lookup, call or cast failure is wrapped and stops init partway.
				BasePlugin plugin = (BasePlugin) Class.forName(info.className).getMethod("getInstance").invoke(null);
				plugin.pluginInfo = info;
				plugins.put(info.name, plugin);
			} catch (Exception e) {
				throw new RuntimeException("Failed to create plugin " + info.name, e);
			}
		}
		for (BasePlugin plugin : plugins.values()) {
			plugin.init(appContext);
		}
	}

	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	public PluginInfo getPluginInfo(String name) {
		BasePlugin plugin = plugins.get(name);
		return plugin == null ? null : plugin.pluginInfo;
	}
}

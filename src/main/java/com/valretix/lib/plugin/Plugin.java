package com.valretix.lib.plugin;

import android.content.Context;

public interface Plugin {
	/**
	 * 获取当前插件版本
	 */
	public String getVersion();

	/**
	 * 获取当前插件描述信息
	 */
	public String getDescription();

	/**
	 * 调用方法.
	 * 
	 * @param methodName 方法名, 区分大小写
	 * @param parameterTypes 参数类型列表
	 * @param params 参数列表, 类型与parameterTypes一致
	 */
	public Object invoke(String methodName, Class<?>[] parameterTypes, Object[] params);

	/**
	 * 获取该插件所对应的运行期应用的上下文环境
	 */
	public Context getApplicationContext();
	
	/**
	 * BasePlugin posts this to the main thread and shows it only while the plugin is active.
	 */
	public void makeToast(CharSequence msg);
}

/*
 * Carries a plugin's status and a text message. success() turns any object into JSON with Gson,
 * and getObject parses the message back into a given class.
 */
package com.valretix.lib.plugin;

import com.google.gson.Gson;

/**
 * 插件返回结果: 状态和消息文本. 对象以JSON文本作为消息传递.
 */
public class PluginResult {
	public enum Status {
		OK, ERROR
	}

	private final Status status;

	private final String message;

	public PluginResult(Status status) {
		this(status, (String) null);
	}

	public PluginResult(Status status, String message) {
		this.status = status;
		this.message = message;
	}

	/**
	 * Numbers are stored as their decimal text, e.g. 42 becomes "42".
	 */
	public PluginResult(Status status, int message) {
		this(status, String.valueOf(message));
	}

	public static PluginResult success(Object object) {
		return new PluginResult(Status.OK, new Gson().toJson(object));
	}

	public Status getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public Object getObject(Class<?> clazz) {
		return new Gson().fromJson(message, clazz);
	}
}

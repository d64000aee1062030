/*
 * A new instance has timestamp 0 until another value is stored in it.
 */
package com.valretix.android.service.notice;

/**
 * 安装提醒配置, timestamp 为上次提醒的时间
 */
public class InstallNoticeConfig {
	public long timestamp;
}

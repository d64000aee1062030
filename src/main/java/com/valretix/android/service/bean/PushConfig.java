/*
 * Plain holder for push settings, whose interval, timestamp and app_list are read and written
 * directly.
 */
package com.valretix.android.service.bean;

import com.valretix.lib.internal.EmptyHolder;

import java.util.ArrayList;

/**
 * 推送配置: interval 服务端给出秒, 保存时为毫秒; app_list 为允许推送的appkey, 空表示全部
 */
public class PushConfig extends EmptyHolder {
	public long interval;
	public long timestamp;
	public ArrayList<String> app_list;
}

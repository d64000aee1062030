package com.valretix.android.ad.filter;

import com.valretix.lib.internal.EmptyHolder;

/**
 * 数据实体类,通过反射映射成员变量
 */
public class FilterItem extends EmptyHolder {
	// 对应 custom_install,custom_imei,default
	public String type;
	// 对应 resolution,app_type," "
	public String params;
	// 对应判断值
	public String value;
	// 描述或空
	public String des;
}

/*
 * One filter rule from the fetched JSON list; PushTask evaluates params, operate and
 * expected_value and stores the outcome in valid.
 */
package com.valretix.android.service.push;

import com.valretix.lib.internal.EmptyHolder;

/**
 * 推送配置项
 */
public class PushFilterItem extends EmptyHolder{
	public String params;
	public String type;
	public String operate;
    public String expected_value;
    public String des;
    
    public String value;
    
    public boolean valid = true;
}

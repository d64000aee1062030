/*
 * Public mutable fields describing one ad; Product holds one of these as ad_info_detail.
 */
package com.valretix.android.service.bean;

import com.valretix.lib.internal.EmptyHolder;

public class Ad extends EmptyHolder {

	public int type;
	public String ad_info_id;
	public String ad_name;
	public String ad_click_type_object;
	public String ad_pic_url;
	public float screen_ratio;
	public long show_time;
	public String ad_desc;
	public String ad_target;
	public int screen_type;
	
	/**
	 * The class name kept as a string constant.
	 */
	public static final String CLASS_NAME = "Ad";
}

package com.valretix.android.service.bean;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.valretix.lib.internal.EmptyHolder;

public class Product extends EmptyHolder {

	public String id;
	public String product_name;
	public String product_desc;
	public String product_url;
	public String product_icon;
	public String click_type_object;
	public Ad ad_info_detail;
	public String product_package;
	public String product_version;
	
	public int net_type;
	public int showType;
	
	@Override
	public String toString() {
		
		Gson jsonParser = new Gson();
		return jsonParser.toJson(this);
	}

	@Override
	public boolean equals(Object o) {
		// A product always equals itself.
		boolean equal = o == this;
		// The argument must be a non-null Product; anything else throws instead of returning
		// false.
		Product another = (Product) o;
		
		// Otherwise equal only when both sides have ad_info_detail and both id and ad_info_id
		// match; a missing detail on either side makes them unequal.
		if (another.ad_info_detail != null && ad_info_detail != null)
			equal = TextUtils.equals(another.id, id)
					&& TextUtils.equals(another.ad_info_detail.ad_info_id, ad_info_detail.ad_info_id);
		
		return equal;
	}

}

package com.valretix.android.service.bean;

import com.google.gson.Gson;

public class SourceProduct extends Product {

	public String bid;

	public int subType;
	public int type;
	
	/**
	 * 转换对象
	 */
	public static SourceProduct fromProduct(Product product, String bid, int type, int subType) {
		
		// Builds a new object from product through Gson's toJson and fromJson; bid, subType and type are set
		// afterwards so they override anything carried over.
		SourceProduct sourceProduct = new Gson().fromJson(new Gson().toJson(product), SourceProduct.class);
		
		sourceProduct.bid = bid;
		sourceProduct.subType = subType;
		sourceProduct.type = type;
		
		return sourceProduct;
	}
	
}

package com.valretix.android.service.bean;

import com.valretix.c.a.k;

public class SourceProduct extends Product {

	public String bid;

	public int subType;
	public int type;
	
	/**
	 * 转换对象
	 */
	public static SourceProduct fromProduct(Product product, String bid, int type, int subType) {
		
		// Builds a new object from product through k's b and a; bid, subType and type are set
		// afterwards so they override anything carried over.
		SourceProduct sourceProduct = new k().a(new k().b(product), SourceProduct.class);
		
		sourceProduct.bid = bid;
		sourceProduct.subType = subType;
		sourceProduct.type = type;
		
		return sourceProduct;
	}
	
}

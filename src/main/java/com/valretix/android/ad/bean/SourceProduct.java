package com.valretix.android.ad.bean;

import com.google.gson.Gson;

//更加详细的产品信息
public class SourceProduct extends Product {

    public int subType;
    public int type;
    public String bid;

    /**
     * The product goes through parser.toJson and then parser.fromJson to produce a new SourceProduct, and only
     * then are bid, type and subType set on it.
     */
    public static SourceProduct fromProduct(Product product, String bid, int type, int subType) {
        Gson parser = new Gson();
        SourceProduct source = parser.fromJson(parser.toJson(product), SourceProduct.class);
        source.bid = bid;
        source.subType = subType;
        source.type = type;
        return source;
    }
}

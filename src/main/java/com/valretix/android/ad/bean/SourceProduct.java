package com.valretix.android.ad.bean;

import com.valretix.c.a.k;

//更加详细的产品信息
public class SourceProduct extends Product {

    public int subType;
    public int type;
    public String bid;

    /**
     * The product goes through parser.b and then parser.a to produce a new SourceProduct, and only
     * then are bid, type and subType set on it.
     */
    public static SourceProduct fromProduct(Product product, String bid, int type, int subType) {
        k parser = new k();
        SourceProduct source = parser.a(parser.b(product), SourceProduct.class);
        source.bid = bid;
        source.subType = subType;
        source.type = type;
        return source;
    }
}

/*
 * Describes one promoted product, with the ad record it wraps in ad_info_detail. toLiteProduct
 * reduces the product to an id, name, icon, description and request id, and it prefers a locally
 * stored copy of the picture over the URL. equals compares products by their own id, the wrapped
 * ad's id and the request id.
 */
package com.valretix.android.ad.bean;

import com.valretix.android.ad.AdFiles;
import com.google.gson.Gson;
import com.valretix.lib.internal.EmptyHolder;

import java.io.File;

/**
 * <b>Product</b><br/>
 * 相当于广告对象
 */
public class Product extends EmptyHolder {

    public String id; //应用自己的ID
    public float star;
    public String product_package; //广告包名
    public String product_name; //广告名称

    public String product_icon; //icon地址
    public String product_url; //产品商店地址

    public String product_version; //广告版本号
    public String product_desc; //广告描述

    public int showType; //显示类型

    public boolean c_ctrl;

    public String click_type_object;

    public int source; //广告来源
    public String request_id; //请求业务id，传递数据使用
    public int playering;
    public int net_type;

    public Ad ad_info_detail;

    /**
     * The id, name, icon and description stay null when ad_info_detail is null.
     */
    public final LiteProduct toLiteProduct() {
        LiteProduct product = new LiteProduct();
        product.id = (ad_info_detail != null ? ad_info_detail.ad_info_id : null);
        product.name = (ad_info_detail != null ? ad_info_detail.ad_name : null);
        product.request_id = this.request_id;
        if (ad_info_detail == null) {
            return product;
        }
        // The file check runs only for a non-empty URL, so a null or empty URL makes the icon fall
        // back to that same URL value.
        boolean picExists = ad_info_detail.ad_pic_url != null && !"".equals(ad_info_detail.ad_pic_url) ?
                (new File(AdFiles.getLocalPath(ad_info_detail.ad_pic_url))).exists() : false;

        if (picExists) {
            product.icon = AdFiles.getLocalPath(ad_info_detail.ad_pic_url);
        } else {
            product.icon = ad_info_detail.ad_pic_url;
        }
        product.description = ad_info_detail.ad_desc;
        return product;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        // Equality requires ad detail on both sides. After that, both the product ids and the ad
        // ids must match, and null matches only null.
        Product p = (Product) o;
        if (p.ad_info_detail == null || this.ad_info_detail == null) {
            return false;
        }
        if ((p.id == null ? this.id == null : p.id.equals(this.id))
                && (p.ad_info_detail.ad_info_id == null
                        ? this.ad_info_detail.ad_info_id == null
                        : p.ad_info_detail.ad_info_id.equals(this.ad_info_detail.ad_info_id))) {
            // The request id is compared only when the argument has one. For example, "r1" against
            // "r2" is unequal, but an argument with a null request id matches any value here.
            if (p.request_id != null && !p.request_id.equals(this.request_id)) {
                return false;
            }
            return true;
        }
        return false;
    }
}

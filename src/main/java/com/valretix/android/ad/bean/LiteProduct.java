/*
 * Trimmed product view, built by Product.toLiteProduct to pass data along; toString gives its Gson
 * JSON form.
 */
package com.valretix.android.ad.bean;

import com.google.gson.Gson;
import com.valretix.lib.internal.EmptyHolder;

public class LiteProduct extends EmptyHolder {
    //    精简的产品信息
    public String id; //广告id
    public String name; //广告名称
    public String icon; //icon地址
    public String description; //广告语
    public String request_id; //请求业务id，传递数据使用

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

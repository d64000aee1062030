/*
 * Turns a list of server products into CustomizedNativeAd objects for one placement, registering
 * each ad with NativeAdFactory as soon as it is built. The collection can then be drawn as a group
 * template or copied into an OpenNativeAdCollection for app code. All ads are built once, in the
 * constructor, so later calls only read the stored list. Both the collection id and every ad id
 * come from the clock at construction time.
 */
package com.valretix.android.ad.customized;

import android.app.Activity;
import android.view.View;

import com.valretix.android.ad.bean.Product;
import com.valretix.lib.internal.EmptyHolder;

import java.util.ArrayList;
import java.util.List;

public class NativeAdCollection extends EmptyHolder {

    public String id;
    private ArrayList<CustomizedNativeAd> items;

    public NativeAdCollection(List<Product> products, String placementId, int width, int height,
            CustomizedNativeAd.ViewAttachListener listener) {
        // The id is the current time in milliseconds, so two collections built in the same
        // millisecond get the same id.
        id = Long.toString(System.currentTimeMillis());
        items = new ArrayList<>();
        addProducts(products, placementId, width, height, listener);
    }

    private void addProducts(List<Product> products, String placementId, int width, int height,
            CustomizedNativeAd.ViewAttachListener listener) {
        // A null list leaves items empty, which later makes toOpenCollection return null.
        if (products == null) {
            return;
        }

        for (Product product : products) {

            CustomizedNativeAd ad = new CustomizedNativeAd();
            // Each product must carry ad_info_detail, because it is read here with no null check.
            final String adInfoId = product.ad_info_detail.ad_info_id;
            // The ad id is the clock value with the ad info id appended, e.g. time 1000 and key
            // "ab" give "1000ab".
            final String adId = buildId(adInfoId);
            ad.adId = adId;
            // Unlike adId, slotId keeps the bare ad info id with no time prefix.
            ad.slotId = product.ad_info_detail.ad_info_id;
            ad.title = product.product_name;
            ad.description = product.ad_info_detail.ad_desc;
            ad.iconUrl = product.product_icon;
            ad.imageUrl = product.ad_info_detail.ad_pic_url;
            ad.url = product.product_url;
            ad.product = product;
            ad.placementId = placementId;
            ad.playerCount = product.playering;
            // Caps the rating at 5, so a star of 7 becomes 5.0 while 3.5 stays 3.5; values below
            // zero are not clamped.
            ad.rating = product.star > 5 ? 5.0F : product.star;
            ad.width = width;
            ad.height = height;
            ad.addAttachListener(listener);
            items.add(ad);

            // 添加广告 整个内容
            NativeAdFactory.addAd(ad);
        }
    }

    /**
     * 生成 唯一标识id
     *
     * @param key 是 广告id
     * @return 唯一标识 id
     */
    private static String buildId(String key) {
        return System.currentTimeMillis() + key;
    }

    public final View createView(Activity activity) {
        // Draws every item through the group template, always passing the constant 1.
        return NativeTemplateFactory.createGroupTemplate(activity,
                1, getItems());
    }

    private View createViewWith(Activity activity, NativeAdState type) {
        return NativeTemplateFactory.createGroupTemplate(activity, 1, getItems());
    }

    private ArrayList<CustomizedNativeAd> getItems() {
        return items;
    }

    /**
     * Gets a open model of the native ad collection.
     *
     * @return a open model of the native ad collection.
     */
    public final OpenNativeAdCollection toOpenCollection() {
        // With no items the result stays null, so callers must check it; otherwise each item
        // yields one OpenNativeAd in list order, under the collection's id.
        OpenNativeAdCollection model = null;
        if (items != null && items.size() > 0) {
            ArrayList<OpenNativeAd> list = new ArrayList<OpenNativeAd>();
            for (CustomizedNativeAd item : items) {
                list.add(item.toOpenNativeAd());
            }
            model = new OpenNativeAdCollection();
            model.nativeads = list;
            model.id = id;
        }
        return model;
    }
}

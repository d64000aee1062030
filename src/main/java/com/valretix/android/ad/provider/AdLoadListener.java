/*
 * Callbacks for a single-ad load: the product chosen, its picture loaded, or a failure.
 */
package com.valretix.android.ad.provider;

import com.valretix.android.ad.bean.Product;

public interface AdLoadListener {
//    拿到product回调
    public void onProductSelected(Product product);
//    图片加载完成
    public void onAdLoaded(Product product);
//    加载失败
    public void onAdFailed();
}

/*
 * Callback for receiving one product, or a failure.
 */
package com.valretix.android.ad.provider;

import com.valretix.android.ad.bean.Product;

public interface ProductCallback {
    public void onProduct(Product product);
    
    public void onFailed();
}

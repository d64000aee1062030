/*
 * Callback for receiving a list of products, or a failure.
 */
package com.valretix.android.ad.provider;

import com.valretix.android.ad.bean.Product;

import java.util.ArrayList;

public interface ProductListListener {
    public void onProducts(ArrayList<Product> products);
    
    public void onFailed();
}

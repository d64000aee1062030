/*
 * Declares the two calls a click handler implements: one for a Uri and one for a product with its
 * JSON data, both reporting through an ActionCallback.
 */
package com.valretix.android.ad.action;

import android.net.Uri;

import com.valretix.android.ad.action.ActionManager.ActionCallback;
import com.valretix.android.ad.bean.Product;

/**
 * 点击动作的处理者, 由ActionManager按点击类型选用
 */
public abstract class ActionHandler {
    public abstract void handleUri(Uri uri, ActionCallback callback);

    public abstract void handleProduct(String jsonData, Product product, ActionCallback callback);
}

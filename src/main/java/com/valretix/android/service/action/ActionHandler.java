/*
 * Declares the two calls a push click handler implements: execute for a Uri, and
 * executeWithProduct for data with a Product.
 */
package com.valretix.android.service.action;

import android.net.Uri;

import com.valretix.android.service.bean.Product;

/**
 * 推送点击动作的处理者, 由ActionManager按点击类型选用
 */
public abstract class ActionHandler {
    public abstract void execute(Uri uri, ActionManager.Callback callback);

    public abstract void executeWithProduct(String data, Product product, ActionManager.Callback callback);
}

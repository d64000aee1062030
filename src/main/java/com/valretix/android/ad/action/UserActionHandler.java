/*
 * Hands a product click's jsonData straight to the callback unchanged; a Uri click does nothing.
 */
package com.valretix.android.ad.action;

import android.net.Uri;

import com.valretix.android.ad.action.ActionManager.ActionCallback;
import com.valretix.android.ad.bean.Product;

/**
 * 用户自定义点击行为: 把user_action的值交给回调, 它以onAdActionCallback到达应用
 */
public final class UserActionHandler extends ActionHandler {
    @Override
    public final void handleUri(Uri uri, ActionCallback callback) {
        // nothing to do
    }

    @Override
    public final void handleProduct(String jsonData, Product product, ActionCallback callback) {
        // With a null callback the data is dropped and no error is raised.
        if (callback != null) {
            callback.onResult(jsonData);
        }
    }
}

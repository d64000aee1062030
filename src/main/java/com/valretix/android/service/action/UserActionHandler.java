/*
 * Both entry points return at once and never call the callback, so a caller must not wait on it
 * for either kind of click.
 */
package com.valretix.android.service.action;

import android.net.Uri;

import com.valretix.android.service.bean.Product;

/**
 * 服务端没有用户行为的监听者: 不做任何事 (统计由ActionManager记录)
 */
public final class UserActionHandler extends ActionHandler {
    @Override
    public final void execute(Uri uri, ActionManager.Callback callback) {
    }

    @Override
    public final void executeWithProduct(String data, Product product, ActionManager.Callback callback) {
    }
}

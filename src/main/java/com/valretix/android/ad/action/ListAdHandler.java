/*
 * Shows the list ad view over the current activity when a product action arrives. The action JSON
 * and product are not read. Of all the ad events, only a load failure is reported back, through
 * the action callback with its reason.
 */
package com.valretix.android.ad.action;

import android.app.Activity;
import android.net.Uri;

import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.action.ActionManager.ActionCallback;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.view.AdListener;

/**
 * 显示列表广告
 */

public final class ListAdHandler extends ActionHandler {
    @Override
    public final void handleUri(Uri uri, ActionCallback callback) {
        //nothing to do
    }

    @Override
    public final void handleProduct(String jsonData, Product product, final ActionCallback callback) {
        final Activity context = AdPlugin.getInstance().getCurrentActivity();
        // With no foreground activity nothing is shown and the callback is never invoked.
        if (context == null) {
            return;
        }
        AdPlugin.getInstance().showListAdView(context, new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdShown() {

            }

            @Override
            public void onAdFailed(String reason) {
                // The callback may be null, and the failure reason is the only result this handler
                // ever delivers.
                if (callback != null) {
                    callback.onResult(reason);
                }
            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdDismissed() {

            }
        });
    }
}

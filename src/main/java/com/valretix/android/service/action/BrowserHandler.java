package com.valretix.android.service.action;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.valretix.android.service.ServicePlugin;
import com.valretix.android.service.bean.Product;

public final class BrowserHandler extends ActionHandler {

    @Override
    public final void execute(Uri uri, ActionManager.Callback callback) {
        String fragment = uri.getFragment();
        String url = toHttpUrl(fragment);
        if (url == null) {
            return;
        }
        openUrl(url);
    }

    @Override
    public final void executeWithProduct(String data, Product product, ActionManager.Callback callback) {
        if (product == null) {
            return;
        }
        // The data string is not read here; the ad target wins over the product URL when it is
        // non-empty.
        String url = "";
        if (TextUtils.isEmpty(product.ad_info_detail.ad_target)) {
            url = toHttpUrl(product.product_url);
        } else {
            url = toHttpUrl(product.ad_info_detail.ad_target);
        }
        openUrl(url);
    }

    @SuppressLint("DefaultLocale")
    private static String toHttpUrl(String url) {
        if (url == null) {
            return null;
        }
        String lower = url.toLowerCase();
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            return "http://" + url;
        }
        return url;
    }

    private static int primaryCode = 1;
    private static int secondaryCode = 2;
    private static void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity. Failures such as no matching app are caught and printed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ServicePlugin.getInstance().getApplicationContext().startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

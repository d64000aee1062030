/*
 * Turns a product action into a download request. It reads the file checksum, the package name and
 * an optional background flag from the action JSON. It then wraps the product as a SourceProduct
 * so analytics extras can be built, and passes everything to AdPlugin.download.
 */
package com.valretix.android.ad.action;

import android.net.Uri;

import com.valretix.android.ad.AdConfig;
import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.action.ActionManager.ActionCallback;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.bean.SourceProduct;

import org.json.JSONObject;

public final class DownloadHandler extends ActionHandler {
    @Override
    public final void handleUri(Uri uri, ActionCallback callback) {
        // Not implement
    }

    @Override
    public final void handleProduct(String jsonData, Product product, ActionCallback callback) {
        try {
            AdPlugin instance = AdPlugin.getInstance();
            JSONObject jo = new JSONObject(jsonData);
            String fileMD5 = jo.getString("file_md5");
            String packageName = jo.getString("product_package");
            // "background" is optional, so when the key is absent the download is a foreground one
            // and mode 1 is sent.
            boolean isSilentDownload = false;
            if (jo.has("background")) {
                isSilentDownload = jo.getBoolean("background");
            }
            // A null product returns silently, but only after the JSON has been parsed, so bad
            // JSON still ends in the catch below.
            if (product == null) {
                return;
            }
            SourceProduct sourceProduct;
            if (product instanceof SourceProduct) {
                sourceProduct = (SourceProduct) product;
            } else {
                // A plain Product is converted with an empty source and -1 values, so
                // generateAnalysisExtraExpand always receives a SourceProduct.
                sourceProduct = SourceProduct.fromProduct(product, "", -1, -1);
            }
            String analysisExtra = instance.generateAnalysisExtraExpand(sourceProduct, null);
            // 后台下载为2，否则为1
            instance.download(packageName, product.product_url, product.product_name,
                    isSilentDownload ? 2 : 1, fileMD5, analysisExtra);
        } catch (Exception e) {
            // Any failure, such as a missing file_md5 or product_package, aborts without a
            // download and without calling the callback; the trace is printed only in debug
            // builds.
            if (AdConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }
}

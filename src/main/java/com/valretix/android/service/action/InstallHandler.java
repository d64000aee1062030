/*
 * Starts downloading an ad's install package. executeWithProduct reads the checksum and package
 * name from the click-type payload, builds a JSON string of report fields and queues everything on
 * DownloadManager. The URI entry point does nothing. Any parse or lookup failure abandons the
 * download, and the error is printed only in debug builds.
 */
package com.valretix.android.service.action;

import android.content.Context;
import android.net.Uri;

import com.valretix.android.ad.AdLocalDatabase;
import com.valretix.android.service.ServiceConfig;
import com.valretix.android.service.ServicePlugin;
import com.valretix.android.service.bean.Product;
import com.valretix.android.service.bean.SourceProduct;
import com.valretix.android.service.report.DownloadManager;
import com.valretix.lib.plugin.PluginManager;
import com.valretix.lib.security.DisplayUtil;

import java.util.HashMap;

import org.json.JSONObject;

public final class InstallHandler extends ActionHandler {

    @Override
    public final void execute(Uri uri, ActionManager.Callback callback) {
    }

    @Override
    public final void executeWithProduct(String data, Product product, ActionManager.Callback callback) {
        try {
            Context context = ServicePlugin.getInstance().getApplicationContext();
            // data is the value under inner_install_manage and must hold both file_md5 and
            // product_package. getString throws if either is missing, so nothing is queued.
            JSONObject obj = new JSONObject(data);
            String md5 = obj.getString("file_md5");
            String targetPkg = obj.getString("product_package");
            SourceProduct request = null;
            // A plain Product is wrapped with empty and -1 request fields, so those report fields
            // carry -1 unless the product already arrived as a SourceProduct.
            if (product instanceof SourceProduct) {
                request = (SourceProduct) product;
            } else {
                request = SourceProduct.fromProduct(product, "", -1, -1);
            }
            String pid = product.id;
            String adInfoId = product.ad_info_detail.ad_info_id;
            String productVersion = product.product_version;
            int adType = product.ad_info_detail.type;
            String params = buildReportParams(pid, adInfoId, productVersion, adType, request.type,
                    request.subType, request.bid);
            // When there is no product name, a name derived from the product URL labels the
            // download.
            String productName = product.product_name == null
                    ? AdLocalDatabase.AdFilter.encodeName(product.product_url)
                    : product.product_name;
            DownloadManager.getInstance(context).enqueue(productName, product.product_url,
                    targetPkg, -1, 1, md5, params);
        } catch (Exception ex) {
            if (ServiceConfig.debug) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Collects the ad, app and request identifiers into one map and serialises it, so the download
     * manager can carry them as a single string.
     */
    private static String buildReportParams(String pid, String aid, String productV,
            int adType, int requestType, int requestSubtype, String bid) {
        Context context = ServicePlugin.getInstance()
                .getApplicationContext();
        HashMap<String, Object> req = new HashMap<String, Object>();
        // The plugin version lookup has its own catch, so a missing ad plugin only drops
        // sdk_version instead of aborting the whole install.
        try {
            req.put("sdk_version",
                    PluginManager.getInstance(context).getPluginInfo("ad").version);
        } catch (Exception ex) {
            if (ServiceConfig.debug) {
                ex.printStackTrace();
            }
        }
        req.put("gpkg", context.getPackageName());
        req.put("aid", aid);
        req.put("product_v", productV);
        req.put("adtype", adType);
        // The app key is read from the ad_preferences store and may be null if it was never saved.
        String appkey = context.getSharedPreferences("ad_preferences",
                Context.MODE_PRIVATE).getString("appkey", null);
        req.put("consumerkey", appkey);
        req.put("cid", ServicePlugin.getInstance().getChannelId());
        req.put("pid", pid);
        req.put("app_version",
                DisplayUtil.getAppVersion(context));
        req.put("request_type", requestType);
        req.put("request_subtype", requestSubtype);
        req.put("block_id", bid);

        return new JSONObject(req).toString();
    }
}

/*
 * Fetches customized native ads for one block on a background executor and hands the result to a
 * load listener. loadAds queues FetchTask. The task builds the request from the shared filter
 * values plus this block's settings and sends a GET to ads/customizedad, then passes the response
 * to handleResponse. That method drops products whose package is already installed. When the
 * server config asks for it, it reorders the rest through DataRequester using buildAdInfoJson and
 * reorderProducts. It then wraps them in a NativeAdCollection, registers that with
 * NativeAdFactory, and reports success. All listener calls happen on the thread that runs the
 * task, not on the caller's thread.
 */
package com.valretix.android.ad.customized;

import android.content.Context;
import android.util.Log;

import com.valretix.android.ad.AdConfig;
import com.valretix.android.ad.AdFiles;
import com.valretix.android.ad.AdLocalDatabase;
import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.PackageInfoCollector;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.filter.FilterProviderManager;
import com.valretix.android.ad.provider.ProviderManager;
import com.valretix.android.ad.socket.DataRequester;
import com.google.gson.reflect.TypeToken;
import com.valretix.lib.config.ConfigLoader;
import com.valretix.lib.internal.EmptyHolder;
import com.valretix.lib.internal.ServerError;
import com.valretix.lib.security.DisplayUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeAdProvider {

    private static final String TAG = "NativeAdProvider";

    private String blockId;
    private int width;
    private int height;
    private int pageSize;
    private int subtype;
    private boolean cacheBigImage;
    private CustomizedNativeAd.ViewAttachListener eventListener;
    private NativeAdLoadListener listener;

    public NativeAdProvider(String blockId, int width, int height, int pagesize,
            boolean needCacheBigImage, NativeAdLoadListener listener,
            CustomizedNativeAd.ViewAttachListener nativeEventListener) {
        this.blockId = blockId;
        this.width = width;
        this.height = height;
        this.pageSize = pagesize;
        this.listener = listener;
        // The subtype is fixed at 5 and sent as the request's subtype parameter.
        this.subtype = 5;
        this.cacheBigImage = true;
        this.eventListener = nativeEventListener;
    }

    public final void loadAds() {
        // No network work happens on the calling thread; the result arrives later through the
        // listener.
        ProviderManager.getExecutor().execute(new FetchTask());
    }

    final class FetchTask implements Runnable {

        /**
         * Keeps the outer provider so the task can read its block settings and call
         * handleResponse.
         */
        private NativeAdProvider provider = NativeAdProvider.this;

        @Override
        public final void run() {
            AdPlugin plugin = AdPlugin.getInstance();
            final Context context = plugin.getApplicationContext();
            plugin.adAnalysis(1, 5, 0, provider.blockId, 0);
            FilterProviderManager filter = FilterProviderManager.getInstance(context);
            // The shared filter values form the base of the request; the keys put below replace
            // any entries with the same names.
            HashMap<String, Object> filterValue = filter.getFilterValues();
            filterValue.put("appkey", plugin.getConsumerKey());
            filterValue.put("subtype", provider.subtype);
            filterValue.put("channel_id", plugin.getChannel());
            filterValue.put("block_id", provider.blockId);
            filterValue.put("screen_type", AdFiles.getScreenType(context));
            filterValue.put("count", provider.pageSize);
            filterValue.put("w", provider.width);
            filterValue.put("h", provider.height);
            // The request also carries the ids gathered by PackageInfoCollector.
            filterValue.put("pkglist", PackageInfoCollector.getInstance()
                    .getCollectedIds());

            // The anonymous subclass keeps the generic type at runtime, so the response can be
            // parsed into InnnerProduct.
            TypeToken<InnnerProduct> type = new TypeToken<InnnerProduct>() {
            };
            Object object = AdLocalDatabase.AdStyle.requestObjectType("GET",
                    ConfigLoader.apiUrl + "ads/customizedad", filterValue,
                    type.getType());
            // A ServerError reaches the listener as onAdFailed; with no listener the task just
            // ends.
            if (object instanceof ServerError) {
                if (provider.listener != null) {
                    provider.listener.onAdFailed("server error!!!");
                    return;
                }
            } else {
                InnnerProduct product = (InnnerProduct) object;
                provider.handleResponse(product);
            }
        }
    }

    private void handleResponse(InnnerProduct product) {
        // A null response or a missing product list returns quietly, and the listener is never
        // called.
        if (product == null || product.products == null) {
            return;
        }

        // 上报 广告 自定义广告请求返回数据 有几条填充
        AdPlugin plugin = AdPlugin.getInstance();
        ArrayList<Product> list = product.products;
        NativeAdCollection collection;
        // An empty list reports "size is 0!!!"; a non-empty one is logged to analytics and then
        // filtered.
        if (list != null && list.size() > 0) {
            // 添加平台广告请求统计
            plugin.adAnalysis(15, 5, 0,
                    blockId, 0);

            // 成功获取到数据
            Context context = AdPlugin.getInstance().getApplicationContext();
            // The cast holds because filterInstalled builds an ArrayList. It returns null only for
            // empty input, which this branch has already excluded.
            list = (ArrayList<Product>) filterInstalled(context, list);
            int adCount = (list == null ? 0 : list.size());
            // If every product's app is already installed, nothing is left to show and the load
            // fails.
            if (adCount <= 0) {
                if (listener != null) {
                    listener.onAdFailed("some app is install!");
                }
                return;
            }
            // 自己广告排序
            if (product.config.c_ctrl) {
                list = sortProducts(list);
            }
            collection = new NativeAdCollection(list, blockId,
                    width, height, eventListener);
            // The collection is registered with the factory before the listener sees it.
            NativeAdFactory.addCollection(collection);

        } else {
            if (listener != null) {
                listener.onAdFailed("size is 0!!!");
            }
            return;
        }

        // 成功获取
        if (listener != null) {
            listener.onAdLoaded(collection);
        }
    }

    /**
     * Keeps products whose package is not installed, in order, e.g. [A installed, B not] gives
     * [B]; empty or null input gives null.
     */
    private static List<Product> filterInstalled(Context context, List<Product> list) {
        if (list != null && list.size() > 0) {
            List<Product> installs = new ArrayList<>();
            for (Product product : list) {
                boolean installed = DisplayUtil.isAppInstalled(context,
                        product.product_package);
                if (!installed) {
                    installs.add(product);
                }
            }
            return installs;
        }
        return null;
    }

    private ArrayList<Product> sortProducts(List<Product> list) {
        ArrayList<String> sortedIds = new ArrayList<String>();
        ArrayList<Product> sortedProducts = null;

        String requestJson = buildAdInfoJson(list);
        sortedIds = DataRequester.getInstance().getSortedAds(requestJson);
        // If the sorter returns no ids, the filtered list is used in its original order.
        if (sortedIds != null && sortedIds.size() > 0) {
            sortedProducts = reorderProducts(sortedIds, list);
            if (AdConfig.debugEnabled) {
                Log.d(TAG, "sortedAd:" + sortedIds.toString());
            }
        } else {
            Log.w(TAG, "client error!");
            sortedProducts = (ArrayList<Product>) list;
        }
        return sortedProducts;
    }

    /**
     * 构造[{'adid':'',"pid":''},{'adid':'',"pid":''}]
     */
    private static String buildAdInfoJson(List<Product> products) {
        JSONArray arrayid = new JSONArray();
        // With fewer than two products the result is "[]". Products lacking an ad info id are left
        // out, since they cannot be ranked.
        if (products != null && products.size() >= 2) {
            for (Product item : products) {
                if (item.ad_info_detail != null && item.ad_info_detail.ad_info_id != null) {
                    HashMap<String, Object> aMap = new HashMap<String, Object>();
                    aMap.put("adid", item.ad_info_detail.ad_info_id);
                    // pid carries the product's own id alongside its ad info id.
                    aMap.put("pid", item.id);
                    arrayid.put(new JSONObject(aMap));
                }
            }
        }
        return arrayid.toString();
    }

    private static ArrayList<Product> reorderProducts(ArrayList<String> sortedIds,
            List<Product> originalProducts) {
        ArrayList<Product> sortedProducts;
        // The output follows sortedIds, comparing trimmed ids. For example, ids [" b", "a"] over
        // products [a, b, c] give [b, a]. c is dropped because it has no id in the list, and a
        // repeated id adds its product twice.
        if (sortedIds != null && sortedIds.size() > 1) {
            sortedProducts = new ArrayList<Product>();
            for (String id : sortedIds) {
                for (Product item : originalProducts) {
                    if (item.ad_info_detail != null && item.ad_info_detail.ad_info_id != null
                            && item.ad_info_detail.ad_info_id.trim().equals(id.trim())) {
                        sortedProducts.add(item);
                    }
                }
            }
        } else {
            // With one id or none, the input list is returned as is.
            sortedProducts = (ArrayList<Product>) originalProducts;
        }
        return sortedProducts;
    }

    /**
     * Shape of the response body: the product list plus the NativeConfig that turns client sorting
     * on or off.
     */
    public static class InnnerProduct extends EmptyHolder {

        public ArrayList<Product> products;
        public NativeConfig config;
    }
}

/*
 * Loads one embedded ad for a fixed ad type and block id on the ProviderManager executor. The
 * request sends filter values plus app key, channel and collected package ids to the embedded
 * endpoint, and the reply list is narrowed to the first product whose app is not installed. The
 * listener hears onProductSelected first, then, once the picture loads, either onAdLoaded, with
 * the product stored, or onAdFailed. Every setListener call triggers a new request.
 */
package com.valretix.android.ad.provider;

import android.content.Context;
import android.graphics.Bitmap;

import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.AdLocalDatabase;
import com.valretix.android.ad.PackageInfoCollector;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.filter.FilterProviderManager;
import com.valretix.android.ad.image.ImageLoader;
import com.valretix.lib.config.ConfigLoader;
import com.valretix.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class EmbeddedProvider extends BaseProvider {
    /// 针对embedded广告的Provider

    private int adType;
    private String blockId;
    private Product product;

    public EmbeddedProvider(int adType, String blockId) {
        this.adType = adType;
        this.blockId = blockId;
        // Turns the base enabled flag off; setListener below also skips the stored-product check.
        setPrepared(false);
    }

    @Override
    protected final void loadAd(AdLoadListener listener) {
        ProviderManager.getExecutor().execute(new EmbeddedRequest(listener));
    }

    final class EmbeddedRequest implements Runnable {
        private AdLoadListener callback;

        EmbeddedRequest(AdLoadListener callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            final AdPlugin plugin = AdPlugin.getInstance();
            plugin.adAnalysis(1, 2, adType, blockId, 0);
            final Context context = plugin.getApplicationContext();
            final FilterProviderManager filter = FilterProviderManager.getInstance(context);
            final HashMap params = filter.getFilterValues();
            params.put("appkey", plugin.getConsumerKey());
            // For adType 10 the subtype parameter is left out; any other type is sent as subtype.
            if (adType != 10) {
                params.put("subtype", adType);
            }
            params.put("block_id", blockId);
            params.put("channel_id", plugin.getChannel());
            params.put("pkglist", PackageInfoCollector.getInstance().getCollectedIds());
            // The result is either a ServerError or, as the cast below assumes, the parsed product
            // list.
            Object result = AdLocalDatabase.AdStyle.requestObjectType("GET", ConfigLoader.apiUrl + "ads/embedded",
                    params, new com.google.gson.reflect.TypeToken<List<Product>>() {
                    }.getType());
            // A server error is reported only as onProductSelected(null); no onAdFailed follows.
            if (result instanceof ServerError) {
                if (callback != null) {
                    callback.onProductSelected(null);
                }
            } else {
                @SuppressWarnings("unchecked")
                final ArrayList<Product> destination = (ArrayList<Product>) result;
                dispatchProducts(destination, callback);
            }
        }
    }

    private void dispatchProducts(ArrayList<Product> products, final AdLoadListener listener) {
        final AdPlugin plugin = AdPlugin.getInstance();
        if (products != null && products.size() > 0) {
            // 数据解析成功
            plugin.adAnalysis(15, 2, adType, blockId, 0);
            // picked is null when every returned app is already installed; the listener is still
            // told, with null.
            final Product picked = pickUninstalled(plugin.getApplicationContext(), products);
            if (listener != null) {
                listener.onProductSelected(picked);
            }
            // Without a picked product or its detail no picture load starts, so onProductSelected
            // is the only callback.
            if (picked != null && picked.ad_info_detail != null) {
                // 开始加载图片
                final String url = picked.ad_info_detail.ad_pic_url;
                ImageLoader loader = ImageLoader.getInstance(plugin.getApplicationContext());
                loader.loadImageDefault(url, new ImageLoader.LoadListener() {
                    @Override
                    public void onLoaded(Bitmap bitmap, String url) {
                        // 图片加载完成
                        if (bitmap != null) {
                            // The product is stored only after a non-null bitmap, and only after
                            // the listener has been told.
                            if (listener != null) {
                                listener.onAdLoaded(picked);
                            }
                            setProduct(picked);
                        } else {
                            if (listener != null) {
                                listener.onAdFailed();
                            }
                        }
                    }
                });
            }
        } else if (listener != null) {
            // A null or empty reply ends here with onProductSelected(null) and no other callback.
            listener.onProductSelected(null);
        }
    }

    @Override
    protected final void loadList(AdErrorListener listener) {
        /// unavailable
    }

    @Override
    protected final Product getProduct() {
        return product;
    }

    @Override
    protected final void setProduct(Product product) {
        this.product = product;
    }

    /**
     * Overrides the base check so a stored product is never reused; each call issues a new
     * request.
     */
    @Override
    public final void setListener(AdLoadListener listener) {
        loadAd(listener);
    }
}

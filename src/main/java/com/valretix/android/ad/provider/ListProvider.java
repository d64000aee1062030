/*
 * Loads the ad list for one block id and keeps it both in the base-class field and in the
 * ProviderManager entry for that block id. loadList queries the lists endpoint on the
 * ProviderManager executor, keeps only products with a non-empty picture URL and marks them with
 * showType 1. It then stores them and re-enters setErrorListener so the stored branch delivers
 * them. getProduct always returns null and loadAd does nothing.
 */
package com.valretix.android.ad.provider;

import android.content.Context;

import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.AdLocalDatabase;
import com.valretix.android.ad.PackageInfoCollector;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.filter.FilterProviderManager;
import com.valretix.lib.config.ConfigLoader;
import com.valretix.lib.internal.ServerError;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class ListProvider extends BaseProvider {
    String blockId;

    public ListProvider(String blockId) {
        this.blockId = blockId;
    }

    @Override
    protected final void loadAd(AdLoadListener listener) {
        /// unavailable
    }

    @Override
    protected final void loadList(final AdErrorListener listener) {
        ProviderManager.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final AdPlugin plugin = AdPlugin.getInstance();
                final Context context = plugin.getApplicationContext();
                plugin.adAnalysis(1, 3, 0, blockId, 1);
                FilterProviderManager filter = FilterProviderManager.getInstance(context);
                HashMap params = filter.getFilterValues();
                params.put("appkey", plugin.getConsumerKey());
                params.put("block_id", blockId);
                params.put("channel_id", plugin.getChannel());
                params.put("pkglist", PackageInfoCollector.getInstance().getCollectedIds());
                Object result = AdLocalDatabase.AdStyle.requestObjectType("GET", ConfigLoader.apiUrl + "ads/lists",
                        params, new com.google.gson.reflect.TypeToken<List<Product>>() {
                        }.getType());
                // A ServerError whose err_code is HTTP_OK is treated as an empty result,
                // onProducts(null); any other code is a failure, onFailed.
                if (result instanceof ServerError) {
                    ServerError error = (ServerError) result;
                    if (listener != null) {
                        if (error.err_code != HttpURLConnection.HTTP_OK) {
                            listener.onFailed();
                        } else {
                            listener.onProducts(null);
                        }
                    }
                } else {
                    @SuppressWarnings("unchecked")
                    final ArrayList<Product> products = (ArrayList<Product>) result;
                    filterProducts(products, listener);
                }
            }
        });
    }

    private void filterProducts(ArrayList<Product> products, AdErrorListener listener) {
        final AdPlugin plugin = AdPlugin.getInstance();
        // For example, five products of which three carry a non-empty picture URL leave three,
        // each set to showType 1.
        ArrayList<Product> destination = filterPictureProducts(products);
        if (destination != null && destination.size() > 0) {
            // set show_type = 1
            int size = destination.size();
            Product product;
            for (int i = 0;i < size;i ++) {
                product = destination.get(i);
                product.showType = 1;
            }
            plugin.adAnalysis(15, 3, 0, blockId, 1);
            // Stored for getProductList; the cached branch hands them on and preloads pictures.
            setProducts(destination);
            setErrorListener(listener);
        } else if (listener != null) {
            listener.onProducts(destination);
        }
    }

    private static ArrayList<Product> filterPictureProducts(ArrayList<Product> products) {
        ArrayList<Product> destination = null;
        if (products != null && products.size() > 0) {
            destination = new ArrayList<Product>(products.size());
            for (Product product : products) {
                // Unlike toPictureUrls in the base class, empty URLs are dropped here as well as
                // null ones; the result is sized to the input and keeps its order.
                if (product.ad_info_detail != null && product.ad_info_detail.ad_pic_url != null && !"".equals(product.ad_info_detail.ad_pic_url)) {
                    destination.add(product);
                }
            }
        }
        return destination;
    }

    @Override
    protected final ArrayList<Product> getProducts() {
        ArrayList<Product> destination;
        // When enabled, a missing local list falls back to ProviderManager.getProductList for this
        // block id; when disabled, only this instance's own field is read.
        if (isEnabled()) {
            if ((destination = super.getProducts()) == null) {
                destination = ProviderManager.getProductList(blockId);
            }
        } else {
            destination = super.getProducts();
        }
        return destination;
    }

    @Override
    protected final void setProducts(ArrayList<Product> products) {
        // Writes the ProviderManager entry first and then the local field, so both sources hold
        // the same list.
        ProviderManager.putProductList(blockId, products);
        super.setProducts(products);
    }

    @Override
    protected final Product getProduct() {
        return null; // unavailable
    }

    @Override
    protected final void setProduct(Product product) {
        // unavailable
    }
}

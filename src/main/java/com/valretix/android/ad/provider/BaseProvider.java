/*
 * Shared base for ad providers that either serve a stored result or hand a fresh load to a
 * subclass. A single-ad request goes through setListener, which reuses the subclass's stored
 * product when the enabled flag allows it and otherwise calls loadAd. A list request goes through
 * setErrorListener, which hands on the stored list and preloads its pictures, or else calls
 * loadList. Subclasses supply storage through getProduct/setProduct and getProducts/setProducts.
 */
package com.valretix.android.ad.provider;

import android.content.Context;
import android.util.Log;

import com.valretix.android.ad.AdConfig;
import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.image.ImageLoader;
import com.valretix.lib.security.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseProvider implements AdProvider {

    private static final String TAG = "BaseProvider";

    /**
     * Set through setPrepared; when false, setListener always starts a new load even if a product
     * is stored.
     */
    private boolean enabled = true;
    private ArrayList<Product> products;

    /**
     * 设置是否使用已缓存的广告数据.
     */
    @Override
    public final void setPrepared(boolean prepared) {
        enabled = prepared;
    }

    protected final boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setListener(final AdLoadListener listener) {
        final Product destination;
        // The assignment inside the condition means getProduct runs only when enabled; in the
        // stored case both callbacks fire directly on the caller's thread.
        if (enabled && (destination = getProduct()) != null) {
            // 广告可用 且 product已存在
            if (listener != null) {
                listener.onProductSelected(destination);
                listener.onAdLoaded(destination);
            }
        } else {
            loadAd(listener);
        }
    }

    protected abstract void loadAd(AdLoadListener listener);

    @Override
    public final void setErrorListener(final AdErrorListener listener) {
        final ArrayList<Product> current = getProducts();
        // An empty stored list counts as nothing stored, so loadList decides what the listener
        // gets.
        if (current == null || current.size() <1) {
            loadList(listener);
        } else {
            if (listener != null) {
                listener.onProducts(current);
            }
            final ArrayList<String> urls = toPictureUrls(current);
            ImageLoader loader = ImageLoader.getInstance(AdPlugin.getInstance().getApplicationContext());
            // Every picture URL is preloaded and a failed image is ignored here; onPicturesReady
            // fires with the same list from onFinished.
            loader.preloadImages(urls, new ImageLoader.BatchLoadListener() {
                @Override
                public void onImageLoaded(int index, String url) {
                    if (AdConfig.debugEnabled) {
                        Log.i("onEachPictureDownloadFinish", "url:" + url + ",index:" + index);
                    }
                }

                @Override
                public void onImageFailed() {
                }

                @Override
                public void onFinished() {
                    if (listener != null) {
                        listener.onPicturesReady(current);
                    }
                }
            });
        }
    }

    protected abstract void loadList(AdErrorListener listener);

    protected ArrayList<Product> getProducts() {
        return products;
    }

    protected void setProducts(ArrayList<Product> products) {
        this.products = products;
    }

    protected abstract Product getProduct();

    protected abstract void setProduct(Product product);

    /**
     * Returns the first product, in list order, whose package DisplayUtil reports as not
     * installed; for example, with A installed and B and C not, B is returned. Null comes back for
     * a null or empty list or when every app is installed, and only the last case logs a warning.
     */
    protected static Product pickUninstalled(Context context, List<Product> products) {
        Product destination = null;
        if (products != null && products.size() > 0) {
            for (Product product : products) {
                if (!DisplayUtil.isAppInstalled(context, product.product_package)) {
                    // 是否已安装这个ads
                    destination = product;
                    break;
                }
            }
            if (destination == null) {
                Log.w(TAG, "all of the ads are installed");
            }
        }
        return destination;
    }

    private static ArrayList<String> toPictureUrls(ArrayList<Product> products) {
        // Products without a detail or picture URL are skipped but empty strings are kept; null
        // comes back only for a null or empty input.
        ArrayList<String> destination = null;
        if (products != null && products.size() > 0) {
            destination = new ArrayList<String>();
            for (Product product : products) {
                if (product.ad_info_detail != null && product.ad_info_detail.ad_pic_url != null) {
                    destination.add(product.ad_info_detail.ad_pic_url);
                }
            }
        }
        return destination;
    }

    interface Completion {
        void onComplete();
    }
}

/*
 * Maps a numeric style to a view for native ads. For single ads, style 1 is ProductListItemView, 2
 * is NativeAdItemView and 3 is NativeAdItemView2. For groups, style 1 is NativeAdListView. Any
 * other style returns null and logs only when ConfigLoader.foundEasterEgg is set. The private
 * constructor leaves only static calls.
 */
package com.valretix.android.ad.customized;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.valretix.lib.config.ConfigLoader;

import java.util.ArrayList;

/**
 * 实现自定义模板
 */
public final class NativeTemplateFactory {

	private NativeTemplateFactory() {}

    private static String TAG = "NativeTemplateFactory";

    /**
     * The switches match literal 1, 2 and 3; of these constants, only STYLE_SINGLE is used, by
     * createListTemplate.
     */
    private static int STYLE_SINGLE = 1;
    private static int STYLE_DEFAULT = STYLE_SINGLE;

    private static int STYLE_DOUBLE = 2;

    private static int STYLE_TRIPLE = 3;

    public static final class TemplateSize {
        private int width;
        private int height;
    }

    /**
     * Callers must handle null for styles outside 1–3; CustomizedNativeAd casts the result
     * straight to NativeTemplateView.
     */
    public static View createTemplate(Activity context, int style, CustomizedNativeAd nativeAd) {
        switch (style) {
            case 1: {
                return new ProductListItemView(context, nativeAd);
            }
            case 2: {
                return new NativeAdItemView(context, nativeAd);
            }
            case 3: {
                return new NativeAdItemView2(context, nativeAd);
            }
            default: {
                if (ConfigLoader.foundEasterEgg) {
                    Log.d(TAG, "syle not support!");
                }
                break;
            }
        }
        return null;
    }

    /**
     * Same mapping as createTemplate, reachable only from inside this class.
     */
    private static View createTemplateView(Activity context, int style, CustomizedNativeAd nativeAd) {
        switch (style) {
            case 1: {
                return new ProductListItemView(context, nativeAd);
            }
            case 2: {
                return new NativeAdItemView(context, nativeAd);
            }
            case 3: {
                return new NativeAdItemView2(context, nativeAd);
            }
            default: {
                if (ConfigLoader.foundEasterEgg) {
                    Log.d(TAG, "syle not support!");
                }
                break;
            }
        }
        return null;
    }

    /**
     * type is not read: every list is built with style 1, giving a NativeAdListView.
     */
    public static View createListTemplate(Activity context, int type, ArrayList<CustomizedNativeAd> nativeAds) {
        return createGroupTemplate(context, STYLE_SINGLE, nativeAds);
    }

    public static View createGroupTemplate(Activity context, int style, ArrayList<CustomizedNativeAd> nativeAds) {
        switch (style) {
            case 1: {
                return new NativeAdListView(context, nativeAds);
            }
            // With no case left to fall into, control reaches the null return.
            default: {
                if (ConfigLoader.foundEasterEgg) {
                    Log.d(TAG, "syle not support!");
                }
            }
        }
        return null;
    }
}

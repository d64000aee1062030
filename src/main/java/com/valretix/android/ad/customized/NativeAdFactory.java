/*
 * Keeps two process-wide lists: one of customized native ads and one of ad collections. It also
 * starts ad loads on the shared executor from ProviderManager. An ad is added only if no
 * registered ad has the same adId and placementId, and a collection only if no registered
 * collection has the same id. Lookups scan the lists in insertion order and return the first match
 * or null. startAll refreshes a snapshot of every registered ad on a new thread, and
 * dispatchCallback turns an action string into calls on the state listeners of every ad whose
 * slotId matches.
 */
package com.valretix.android.ad.customized;

import android.util.Log;

import com.valretix.android.ad.AdConfig;
import com.valretix.android.ad.provider.ProviderManager;

import java.util.ArrayList;
import java.util.List;

public final class NativeAdFactory {
    private final static String TAG = "ValretixNativeAdFactory";
    /**
     * Every ad accepted by addAd, in the order added. addAd and the snapshot in startAll both hold
     * the class lock while touching it.
     */
    private static ArrayList<CustomizedNativeAd> nativeAds = new ArrayList<>();
    /**
     * Collections accepted by addCollection, kept free of duplicate ids.
     */
    private static ArrayList<NativeAdCollection> collections = new ArrayList<>();

    private NativeAdFactory() {
    }

    /**
     * Returns at once. The fetch runs as a NativeAdProvider.FetchTask on the ProviderManager
     * executor, and the provider receives the position, item size, maxCount, a fixed true flag and
     * both listeners.
     */
    public static void loadAd(String positionId, int itemWidth, int itemHeight,
                              int maxCount, NativeAdLoadListener listener,
                              CustomizedNativeAd.ViewAttachListener eventListener) {
        NativeAdProvider provider = new NativeAdProvider(positionId, itemWidth,
                itemHeight, maxCount, true, listener, eventListener);
        // provider.new FetchTask() builds an inner-class instance bound to this particular
        // provider.
        ProviderManager.getExecutor().execute(provider.new FetchTask());
    }

    /**
     * Takes the same class lock that startAll holds while copying the list. An ad whose adId and
     * placementId both equal those of a registered ad is ignored.
     */
    public static synchronized void addAd(CustomizedNativeAd ad) {
        if (!containsAd(ad)) {
            nativeAds.add(ad);
        }
    }

    public static void addCollection(NativeAdCollection collection) {
        if (!containsCollection(collection)) {
            collections.add(collection);
        }
    }

    /**
     * Scans in insertion order and returns the first collection whose id equals collectionId; a
     * null id or no match gives null.
     */
    public static NativeAdCollection getCollection(String collectionId) {
        if (collectionId == null) {
            return null;
        }
        int i = 0;
        while (i < collections.size()) {
            NativeAdCollection collection = collections.get(i);
            if (collectionId.equals(collection.id)) {
                return collection;
            }
            i++;
        }
        return null;
    }

    /**
     * Same scan as getCollection, matching on adId; the first registered ad with that id wins.
     */
    public static CustomizedNativeAd findAdById(String adId) {
        if (adId == null) {
            return null;
        }
        int i = 0;
        while (i < nativeAds.size()) {
            CustomizedNativeAd nativeAd = nativeAds.get(i);
            if (adId.equals(nativeAd.adId)) {
                return nativeAd;
            }
            i++;
        }
        return null;
    }

    /**
     * Collects every registered ad whose slotId equals type, in registration order. A null type
     * gives null, and no match gives an empty list.
     */
    private static List<CustomizedNativeAd> findAdsByType(String type) {
        if (type == null) {
            return null;
        }
        ArrayList<CustomizedNativeAd> data = new ArrayList<>();
        int i = 0;
        while (i < nativeAds.size()) {
            CustomizedNativeAd ad = nativeAds.get(i);
            if (type.equals(ad.slotId)) {
                data.add(ad);
            }
            i++;
        }
        return data;
    }

    /**
     * True when some registered ad matches both adId and placementId, so an ad with the same adId
     * but a different placementId counts as new.
     */
    private static boolean containsAd(CustomizedNativeAd ad) {
        int i = 0;
        while (i < nativeAds.size()) {
            CustomizedNativeAd nativeAd = nativeAds.get(i);
            if (ad.adId.equals(nativeAd.adId) && ad.placementId.equals(nativeAd.placementId)) {
                return true;
            } else {
                i++;
            }
        }
        return false;
    }

    private static boolean containsCollection(NativeAdCollection collection) {
        for (int i = 0; i < collections.size(); i++) {
            NativeAdCollection nativeAdCollection = collections.get(i);
            if (nativeAdCollection.id.equals(collection.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each call starts a new thread, so the refreshViews calls run off the caller's thread.
     */
    public static void startAll() {
        new Thread() {
            public void run() {
                // A copy, taken while no load task is adding to the list.
                ArrayList<CustomizedNativeAd> ads;
                synchronized (NativeAdFactory.class) {
                    ads = new ArrayList<>(nativeAds);
                }
                // Iterating the copy rather than the field lets addAd run while the refreshViews
                // calls are in progress.
                for (CustomizedNativeAd ad : ads) {
                    ad.refreshViews();
                }
            }

        }.start();
    }

    /**
     * Matches adId against each ad's slotId through findAdsByType. For every non-null listener of
     * every matching ad it calls the one TemplateStateListener method tied to the action; an
     * unrecognised action logs one warning per listener.
     */
    public static void dispatchCallback(String action, String adId, String message) {
        if (AdConfig.debugEnabled) {
            Log.d(TAG, "Download Action Callback:" + action);
        }
        // This local list shadows the static nativeAds field, and it is null only when adId is
        // null.
        List<CustomizedNativeAd> nativeAds = NativeAdFactory.findAdsByType(adId);
        if (nativeAds != null && nativeAds.size() > 0) {
            for (CustomizedNativeAd nativeAd : nativeAds) {
                if (nativeAd == null) {
                    continue;
                }
                List<CustomizedNativeAd.TemplateStateListener> listeners = nativeAd.getClickListeners();
                for (CustomizedNativeAd.TemplateStateListener listener : listeners) {
                    if (listener != null) {
                        if (action.equals("ss_cb_start")) {
                            listener.onInflated();
                        } else {
                            if (action.equals("ss_cb_pause")) {
                                listener.onAttached();
                            } else {
                                if (action.equals("ss_cb_cancel")) {
                                    listener.onDetached();
                                } else {
                                    if (action.equals("ss_cb_completed")) {
                                        listener.onError(message);
                                    } else {
                                        if (action.equals("ss_cb_exception")) {
                                            listener.onRelease();
                                        } else {
                                            Log.w(TAG, "action:" + action + " not support");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

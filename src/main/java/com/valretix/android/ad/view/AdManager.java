package com.valretix.android.ad.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.valretix.android.ad.AdPlugin;
import com.valretix.lib.plugin.Plugin;
import com.valretix.lib.plugin.PluginManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Ad manager for developers.
 * 
 * 
 */
public final class AdManager {
	
    // available banner styles
    private static int STYLE_NORMAL = 0;
    private static int STYLE_SMALL = 1;
    private static int STYLE_LARGE = 2;
    
    // available banner positions
    private static int POSITION_TOP = 0;
    private static int POSITION_CENTER = 1;
    private static int POSITION_BOTTOM = 2;
    private static int POSITION_LEFT = 3;
    private static int POSITION_RIGHT = 4;
    
    private static int MAX_COUNT = 10;

    private static String TYPE_BANNER = "BANNER";
    private static String TYPE_LIST = "LIST";
    
    /**
     * Show immediately
     * @param ctx
     * @param adTag Info center tag
     * @param listener
     */
    public static View showBanner(Activity ctx, String adTag, AdListener listener) {
        // Returns a new view on every call. Nothing here attaches it to a layout.
        return new BannerAdView(ctx, 10, adTag, listener);
    }
    
    /**
     * Show immediately
     * @param ctx
     * @param adTag Info center tag
     * @param intervalMillis Interval times in milliseconds
     * @param listener
     */
    public static View showBannerWithInterval(Activity ctx, String adTag, long intervalMillis, AdListener listener) {
        return new BannerAdView(ctx, 10, adTag, intervalMillis, listener);
    }
    
    /**
     * One shared instance, built again when a call comes from another activity or with another
     * tag. Otherwise later calls reuse it and only swap the listener.
     */
    private static ListAdView listAd = null;
    
    /**
     * Show interstitial in list.
     * @param ctx
     * @param adTag
     * @param listener
     */
    public static void showListAd(Activity ctx, String adTag, AdListener listener) {
        if (listAd == null || listAd.activity != ctx || !TextUtils.equals(listAd.placementId, adTag)) {
            listAd = new ListAdView(ctx, adTag);
        }
        listAd.setListener(listener);
        listAd.display();
    }
    
    /**
     * Get the list view
     * @return
     */
    private static ListAdView getListAd() {
        return listAd;
    }

    
    /**
     * Cancelled ads and ads of finished activities leave this list when the next interstitial is
     * shown.
     */
    private static ArrayList<PreemptiveAdView> interstitialAds = new ArrayList<PreemptiveAdView>();
    
    /**
     * Show interstitial with style
     * @param ctx
     * @param style
     * @param adTag
     * @param isCanceled whether cancel when outside window is touched
     * @param listener
     */
    public static void showInterstitial(Activity ctx, int style, String adTag, 
            boolean isCanceled, AdListener listener) {
        PreemptiveAdView interstitialAd = new PreemptiveAdView(ctx, style, adTag, isCanceled);
        interstitialAd.setListener(listener);
        interstitialAd.display();
        
        // update list
        Iterator<PreemptiveAdView> ads = interstitialAds.iterator();
        while (ads.hasNext()) {
            PreemptiveAdView ad = ads.next();
            if (ad.isCanceled || ad.activity.isFinishing()) {
                ads.remove();
            }
        }
        interstitialAds.add(interstitialAd);
    }
    
    /**
     * Show exit ad.
     * @param ctx
     * @param title the title of the dialog
     * @param desc the description text.
     * @param sourceId
     * @param adTag
     * @param listener
     */
    public static void showExitAd(Activity ctx, String title, String desc, int sourceId, String adTag, AdListener listener) {
        ExitAdDialog dialog = new ExitAdDialog(ctx, title, desc, sourceId, adTag);
        dialog.setCallback(listener);
        dialog.show();
    }
    
    /**
     * dismiss all preemptive ad
     */
    public static void dismissAllInterstitials() {
        for (PreemptiveAdView ad : interstitialAds) {
            // cancel() only sets the flag on each ad.
            ad.cancel();
        }
    }
    
    /**
     * dismiss the last one preemptive ad
     */
    public static void dismissLastInterstitial() {
        // Because cancelled ads stay in the list until the next show, repeated calls cancel the same
        // most recent ad.
        if (interstitialAds.size() > 0) {
            PreemptiveAdView ad = interstitialAds.get(interstitialAds.size() - 1);
            ad.cancel();
        }
    }
    
    public static void pushNotification(int msgType, String consumerKey){
		Plugin plugin = PluginManager.getInstance(null).getPlugin("service");
		AdPlugin ins = AdPlugin.getInstance();
		Context context = ins.getApplicationContext();
		// Reflective call: the five values must match the five parameter types, in the same order.
		plugin.invoke("push", new Class[] { int.class, String.class, String.class, String.class, String.class}, new Object[] {msgType, consumerKey, context.getPackageName(), ins.getChannel(), ins.getConsumerKey()});
    }
    /**
     * dismiss the List Ad  
     */
	public static void dismissListAd() {
		// Nothing to do if no list ad has been shown yet.
		if(getListAd() == null){
			return;
		}
		getListAd().initContainer();
	}
}

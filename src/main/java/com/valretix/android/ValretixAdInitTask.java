/*
 * Runs on the work thread as the first task queued by ValretixAd.startInitThread. It initializes
 * the plugin manager with the activity, calls the ad plugin's initialize with the app key, then
 * sets initFinished and reports to the listener on the main thread. Posting the listener call
 * through mainHandler keeps app code off the work thread.
 */
package com.valretix.android;

import android.app.Activity;

import com.valretix.lib.plugin.PluginManager;

class ValretixAdInitTask implements Runnable {
    private final Activity activity;
    private final boolean safe;
    private final String appKey;
    private final ValretixAd.InitializeListener listener;

    ValretixAdInitTask(Activity activity, boolean safe, String appKey, ValretixAd.InitializeListener listener) {
        this.activity = activity;
        this.safe = safe;
        this.appKey = appKey;
        this.listener = listener;
    }

    @Override
    public void run() {
        PluginManager pm = PluginManager.getInstance(this.activity);
        pm.init();

        // With safe true, a failing plugin initialize is printed and skipped, so initFinished is
        // still set and the listener still fires.
        if (this.safe) {
            try {
                ValretixAd.invokeAdService("initialize",
                        new Class[]{Activity.class, String.class},
                        new Object[]{this.activity, this.appKey});
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ValretixAd.invokeAdService("initialize",
                    new Class[]{Activity.class, String.class},
                    new Object[]{this.activity, this.appKey});
        }

        // Set before the listener callback is posted, so code in onInitializeFinish can already
        // call generateBannerView.
        ValretixAd.initFinished = true;
        ValretixAd.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInitializeFinish();
                }
            }
        });
    }
}

/*
 * Holds one native ad's fields as delivered by the plugin and forwards view, click and attach
 * requests by id to ValretixAd's package-private helpers, which call the plugin synchronously.
 * setDownloadListener wraps the app listener in a plugin result handler that parses download-state
 * messages and copies the latest state into download_state.
 */
package com.valretix.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.lib.plugin.PluginResult;
import com.valretix.lib.plugin.PluginResultHandler;

/**
 * Every method forwards this ad's id to ValretixAd, so id must be set before use.
 */
public class ValretixNativeAd {
    public String id;
    public String url;
    public String title;
    public String des;
    public String icon;
    public String image;
    public int clickType;
    public float rate;
    public int players;
    public int download_state;
    public View getTemplateNativeView(Activity cxt){
        return ValretixAd.getTemplateNativeView(cxt,id);
    }


    public View getTextTemplateNativeView(Activity cxt){
        return ValretixAd.getTextTemplateNativeView(cxt,id);
    }

    public void handleClick(){
        ValretixAd.handleNativeClick(id);
    }

    public void attachToView(ViewGroup parent) {
        ValretixAd.attachToView(parent,id);
    }

    public void detachView() {
        ValretixAd.detachView(id);
    }

    /**
     * Two message formats are handled. With OK status the message is just the state; for example,
     * "3" gives state 3 with a null package name. With any other status it is "name|state"; for
     * example, "pkg|2" gives state 2 and name "pkg", and the pipe is escaped because split takes a
     * regex. A parse failure or a missing second part is printed and the update is dropped,
     * leaving download_state unchanged. Nothing is updated when the listener is null, and
     * callbacks run on the plugin's thread.
     */
    public void setDownloadListener(final ValretixDownloadListener listener){
        PluginResultHandler handler = new PluginResultHandler() {
            @Override
            public void onHandlePluginResult(PluginResult result) {
                if (result.getStatus() == PluginResult.Status.OK){
                    if (listener != null) {
                        try {
                            int state = Integer.parseInt(result.getMessage());
                            // Updated before the listener is called, so the listener sees the new
                            // value if it reads the field.
                            download_state = state;
                            listener.onStateUpdate(state,null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }else {
                    if (listener != null) {
                        try {
                            String[] results = result.getMessage().split("\\|");
                            int state = Integer.parseInt(results[1]);
                            download_state = state;
                            listener.onStateUpdate(state,results[0]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        ValretixAd.setDownloadListener(id, handler);
    }
    public interface ValretixDownloadListener {
        void onStateUpdate(int state, String packagename);
    }

}

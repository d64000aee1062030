/*
 * Holds a group of native ads under one id, read from a successful createNativeGroupAds result;
 * its template view is requested from the plugin by that id.
 */
package com.valretix.android;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

public class ValretixGroupNativeAd {
    public ArrayList<ValretixNativeAd> nativeads;
    public String id;

    public ArrayList<ValretixNativeAd> getNativeAds() {
        return nativeads;
    }

    public View getTemplateGroupNativeView(Activity cxt){
        return ValretixAd.getTemplateGroupNativeView(cxt,id);
    }


}

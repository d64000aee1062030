/*
 * Carries the ad settings sent by the server: a timestamp, a carousel switch and interval, and
 * optional download, install and quit sections. toString renders the whole object as Gson JSON.
 */
package com.valretix.android.ad.bean;

import com.google.gson.Gson;
import com.valretix.lib.internal.EmptyHolder;

public class AdServerConfig extends EmptyHolder {
    public long timestamp=0L;
    public boolean carousel=false;
    public long carousel_interval;
    public GlobalDownloadConfig downloader=null;
    public GlobalInstallConfig install = null;
    public GlobalQuitConfig quit=null;

    @Override
    public String toString() {
        String jsonString = new Gson().toJson(this);
        return jsonString;
    }
}

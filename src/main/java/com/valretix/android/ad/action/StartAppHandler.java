/*
 * Launches another installed app. For a URI, the scheme-specific part is the package and the
 * fragment may hold JSON naming a target activity plus string extras. That activity is started
 * directly only when it is exported; otherwise, and on any parse or lookup error, the whole app is
 * launched through DisplayUtil.startApp. For a product, the package_name from the JSON is launched
 * the same way, and the returned code is only logged in debug builds.
 */
package com.valretix.android.ad.action;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.valretix.android.ad.AdConfig;
import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.action.ActionManager.ActionCallback;
import com.valretix.android.ad.bean.Product;
import com.valretix.lib.security.DisplayUtil;

import java.util.Iterator;

import org.json.JSONObject;

public final class StartAppHandler extends ActionHandler {
    @Override
    public final void handleUri(Uri uri, ActionCallback callback) {
        try {
            AdPlugin instance = AdPlugin.getInstance();
            Context context = instance.getApplicationContext();
            String packageName = uri.getSchemeSpecificPart();
            // The fragment is parsed as JSON below, so a missing or non-JSON fragment throws into
            // the inner catch, which falls back to a plain app launch.
            String rawActionName = uri.getFragment();
            try {
                JSONObject jo = new JSONObject(rawActionName);
                if (jo.has("targetclass")) {
                    String activityName = jo.getString("targetclass");
                    JSONObject ex = jo.has("extras") ? jo.getJSONObject("extras") : new JSONObject();
                    Intent i = new Intent();
                    i.setClassName(packageName, activityName);
                    // getActivityInfo throws when the package or activity does not exist, which
                    // also ends in the plain-launch fallback.
                    ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(i.getComponent(), 0);
                    if (!activityInfo.exported) {
                        DisplayUtil.startApp(packageName, context);
                        return;
                    }
                    // NEW_TASK is needed because the activity is started from the application
                    // context rather than from an Activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle extras = new Bundle();
                    Iterator<String> itr = ex.keys();
                    while (itr.hasNext()) {
                        String key = itr.next();
                        // getString turns every extra into a string, so the target activity always
                        // receives strings; for example {"id":5} arrives as "5".
                        extras.putString(key, ex.getString(key));
                    }
                    i.putExtras(extras);
                    context.startActivity(i);
                } else {
                    DisplayUtil.startApp(packageName, context);
                }
            } catch (Exception e) {
                if (AdConfig.debugEnabled) {
                    e.printStackTrace();
                }
                DisplayUtil.startApp(packageName, context);
            }
        } catch (Exception e) {
            // The outer catch covers failures that happen before the fallback path exists, such as
            // a null uri.
            if (AdConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void handleProduct(String jsonData, Product product, ActionCallback callback) {
        try {
            JSONObject jo = new JSONObject(jsonData);
            String packageName = jo.getString("package_name");
            Context context = AdPlugin.getInstance().getApplicationContext();
            // The code returned by startApp is used only for the debug log and is not passed to
            // the callback.
            int code = DisplayUtil.startApp(packageName, context);
            if (AdConfig.debugEnabled) {
                Log.d("StartAppHandler", "pkg:" + packageName + " start code:" + code);
            }
        } catch (Exception e) {
            if (AdConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Launches another installed app, either as an explicit activity with string extras or through the
 * package's default entry via DisplayUtil.startApp. execute takes the package from the URI and an
 * optional JSON launch spec from its fragment, while executeWithProduct takes both from the
 * click-type payload. Every failure is caught and printed only in debug builds, and the click then
 * does nothing more.
 */
package com.valretix.android.service.action;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.valretix.android.service.ServiceConfig;
import com.valretix.android.service.ServicePlugin;
import com.valretix.android.service.bean.Product;
import com.valretix.lib.security.DisplayUtil;

import java.util.Iterator;

import org.json.JSONObject;

public final class StartAppHandler extends ActionHandler {

    @Override
    public final void execute(Uri uri, ActionManager.Callback callback) {
        try {
            Context context = ServicePlugin.getInstance().getApplicationContext();
            // The scheme-specific part excludes the fragment, so for x:some.pkg#{...} the package
            // is some.pkg and the fragment holds the JSON spec.
            String targetPkg = uri.getSchemeSpecificPart();
            String fragment = uri.getFragment();
            try {
                // A missing or non-JSON fragment throws here and drops through to the default
                // launch, as do a missing extras object or an unknown activity below.
                JSONObject jsonObject = new JSONObject(fragment);
                if (jsonObject.has("targetclass")) {
                    String targetClass = jsonObject.getString("targetclass");
                    JSONObject extras = jsonObject.getJSONObject("extras");

                    Intent intent = new Intent();
                    intent.setClassName(targetPkg, targetClass);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle bundle = new Bundle();
                    @SuppressWarnings("unchecked")
                    Iterator<String> it = extras.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        // getString turns number and boolean values into text, so every extra
                        // reaches the target as a String.
                        String value = extras.getString(key);
                        bundle.putString(key, value);
                    }
                    intent.putExtras(bundle);

                    context.startActivity(intent);
                    // Returning here skips the fallback launch once the explicit start has
                    // succeeded.
                    return;
                }
            } catch (Exception ex) {
                if (ServiceConfig.debug) {
                    ex.printStackTrace();
                }
            }

            DisplayUtil.startApp(targetPkg, context);
        } catch (Exception ex) {
            if (ServiceConfig.debug) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public final void executeWithProduct(String data, Product product, ActionManager.Callback callback) {
        try {
            JSONObject obj = new JSONObject(data);

            // package_name is required. activity is optional and, when present, is launched
            // explicitly and without extras.
            String targetPkg = obj.getString("package_name");
            String targetActivity = obj.has("activity") ? obj.getString("activity") : null;

            Context context = ServicePlugin.getInstance().getApplicationContext();

            if (targetActivity != null) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(targetPkg, targetActivity));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                // The returned code is only logged in debug builds and does not change the flow.
                int code = DisplayUtil.startApp(targetPkg, context);
                if (ServiceConfig.debug) {
                    Log.d("StartAppHandler", "pkg:" + targetPkg + " start code:" + code);
                }
            }
        } catch (Exception ex) {
            if (ServiceConfig.debug) {
                ex.printStackTrace();
            }
        }
    }
}

/*
 * Turns a product click into an action. execute reads the product's click-type JSON, picks a
 * handler class of this package by the first known key it finds, hands that handler the key's
 * value and, for most types, records a stat event through AnalysisManager. The private dispatch
 * methods instead find a handler class by reflection from a URI scheme and call its execute(Uri,
 * Callback). Errors are swallowed everywhere and logged only when ServiceConfig.debug is on, so a
 * bad payload simply does nothing.
 */
package com.valretix.android.service.action;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.android.service.ServiceConfig;
import com.valretix.android.service.ServicePlugin;
import com.valretix.android.service.analysis.AnalysisManager;
import com.valretix.android.service.bean.Product;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class ActionManager {

    private static final String TAG = "ActionManager";
    private static ActionManager instance;

    private ActionManager() {
    };
    /**
     * Lazily creates the one shared instance; synchronized so two first callers cannot build two.
     * execute is static and does not need the instance.
     */
    public static synchronized ActionManager getInstance() {
        if (instance == null) {
            instance = new ActionManager();
        }
        return instance;
    }

    public static interface Callback {

        public void onComplete();
    }

    /* 动作处理类型的标提 */
    private static final String directUrlType = "direct_url";
    /**
     * Keys looked for in the click-type JSON object. execute tests them in its own fixed order,
     * not the order declared here, and the first key present wins.
     */
    private static final String innerUrlType = "inner_url";
    private static final String userActionType = "user_action";
    private static final String noActionType = "no_action";
    private static String innerInstallType = "inner_install_manage";
    private static String startAppType = "start_app";

    /**
     * 按uri的scheme分发到对应的Handler
     * 
     * @param uri
     */
    private void dispatchUri(final String uri) {
        // The handler class is found by name, so a URI with scheme Browser resolves to
        // BrowserHandler in this package. The scheme's case must match the class name, and a URI
        // without a scheme looks for nullHandler and fails.
        try {
            Uri result = Uri.parse(uri);
            String scheme = result.getScheme();
            // Removing the simple name from com.valretix.android.service.action.ActionManager
            // leaves the package name with its trailing dot, ready for the scheme to be appended.
            String className = ActionManager.class.getName().replace(
                    ActionManager.class.getSimpleName(), "")
                    + scheme + "Handler"; // 将scheme拼接成Handler类名
            Class cls = Class.forName(className); // 获取类名对应的Class对象
            // The handler needs a public no-argument constructor and a public execute(Uri,
            // Callback); a fresh instance is made for every call.
            Object object = cls.newInstance();// 给类new出个实例出来
            Method method = cls.getMethod("execute", Uri.class, Callback.class);// 获取类中的execute方法
            // Any failure, from a missing class to an exception thrown inside execute (wrapped in
            // InvocationTargetException), lands in the catch below.
            method.invoke(object, result, null); // 调用类中的execute方法
        } catch (Exception ex) {
            // Unsupported schemes are silent in release builds.
            if (ServiceConfig.debug) {
                Log.e(TAG, uri + " don't support!");
                ex.printStackTrace();
            }
        }
    }

    /** 按uri的scheme分发到对应的Handler **/
    private static void dispatchUriWithCallback(final String uri, final Callback callback) {
        // Performs the same reflective lookup and call as dispatchUri, but from a static context.
        try {
            Uri result = Uri.parse(uri);
            String scheme = result.getScheme();
            String className = ActionManager.class.getName().replace(
                    ActionManager.class.getSimpleName(), "")
                    + scheme + "Handler"; // 将scheme拼接成Handler类名
            Class cls = Class.forName(className); // 获取类名对应的Class对象
            Object object = cls.newInstance();// 给类new出个实例出来
            Method method = cls.getMethod("execute", Uri.class, Callback.class);// 获取类中的execute方法
            method.invoke(object, result, null); // 调用类中的execute方法
        } catch (Exception ex) {
            if (ServiceConfig.debug) {
                Log.e(TAG, uri + " don't support!");
                ex.printStackTrace();
            }
        }
    }

    /**
     * 点击产品，即触发动作
     * 
     * @param product
     *                要执行的产品对象
     * @param extras
     *                附加参数，随点击事件上报
     * @param callback
     *                回调动作对象{@link Callback}
     */
    public static void execute(final Product product, String extras, Callback callback) {
        try {
            // The ad's own click type overrides the product's when it is non-empty. The chosen
            // string must parse as a JSON object, or the catch below ends the call.
            String clickTypeStr = "";
            if (!TextUtils.isEmpty(product.ad_info_detail.ad_click_type_object)) {
                clickTypeStr = product.ad_info_detail.ad_click_type_object;
            } else {
                clickTypeStr = product.click_type_object;
            }
            JSONObject clickType = new JSONObject(clickTypeStr);
            int statType = -1;
            String type = null;
            ActionHandler handler = null;
            // Keys are tested in the order install, start app, direct URL, inner URL, user action.
            // For example, {"direct_url":{...}} picks BrowserHandler with stat type 23, and a
            // payload holding both inner_install_manage and start_app installs.
            if (clickType.has(innerInstallType)) {
                // Install leaves statType at -1, so no click stat is recorded for it.
                handler = new InstallHandler();
                type = innerInstallType;
            } else if (clickType.has(startAppType)) {
                handler = new StartAppHandler();
                type = startAppType;
                statType = 21;
            } else if (clickType.has(directUrlType)) {
                handler = new BrowserHandler();
                type = directUrlType;
                statType = 23;
            } else if (clickType.has(innerUrlType)) {
                handler = new BrowserHandler();
                type = innerUrlType;
                statType = 22;
            } else if (clickType.has(userActionType)) {
                type = userActionType;
                statType = 24;
                handler = new UserActionHandler();
            } else if (clickType.has(noActionType)) {
                // no_action leaves type and handler null, so the block below is skipped and
                // nothing is reported.
                Log.d(TAG, "no action");
            } else {
                Log.e(TAG, "Don't support the type " + product.click_type_object + ",please check the spelling!");
            }
            // The handler gets the value under the chosen key as a string, whatever its JSON type.
            // The stat event is recorded only after the handler returns without throwing, and
            // extras are passed through unchanged.
            if (null != type && handler != null) {
                handler.executeWithProduct(clickType.get(type).toString(), product, callback);

                if (statType != -1) {
                    AnalysisManager.getInstance(ServicePlugin.getInstance().getApplicationContext())
                            .recordEvent(statType, extras);
                }
            }
        } catch (Exception ex) {
            // Any failure, such as unparsable JSON, is only logged, and only in debug builds.
            if (ServiceConfig.debug) {
                Log.e(TAG, product.click_type_object + " don't support!");
                ex.printStackTrace();
            }
        }
    }
}

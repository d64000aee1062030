/*
 * Turns a click on an ad product into an action. handleClick either runs the action at once or
 * first shows a ProductDialog whose OK button dismisses the dialog and then runs it. performAction
 * reads the product's click-type JSON, picks one ActionHandler by the first key it recognises,
 * passes it that key's value, and for some types reports an analysis code to AdPlugin. The two
 * dispatchScheme methods instead find a handler class by reflection from a url's scheme, and they
 * swallow any failure.
 */
package com.valretix.android.ad.action;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.valretix.android.ad.AdConfig;
import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.bean.SourceProduct;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Description: 点击事件管理类.
 */
public class ActionManager {

    private static final String TAG = "ActionManager";
    /**
     * Created lazily by getInstance; the class shares this one instance.
     */
    private static ActionManager instance;

    /**
     * Hands a result string back to the caller of handleClick or performAction, through whichever
     * handler runs.
     */
    public interface ActionCallback {
        public void onResult(String result);
    }

    private ActionManager() {
    }

    /**
     * Synchronized so that two threads making the first call at the same moment still create only
     * one instance.
     */
    public synchronized static ActionManager getInstance() {
        if (instance == null) {
            instance = new ActionManager();
        }
        return instance;
    }

    /*
     * 按url的scheme反射查找本包下的<scheme>Handler类并调用其execute方法,
     * 不支持的scheme捕获异常后忽略，不崩溃即可
     */
    private void dispatchScheme(String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // Strips the simple name to get the package prefix. For example,
            // "com.valretix.android.ad.action.ActionManager" becomes "com.valretix.android.ad.action.",
            // and a url with scheme "http" then looks up
            // "com.valretix.android.ad.action.httpHandler". A url without a scheme gives
            // "nullHandler". That lookup fails, and the failure is caught below.
            String className = ActionManager.class.getName().replace(ActionManager.class.getSimpleName(), "");
            Class<?> klass = Class.forName(className + scheme + "Handler");
            // The handler class needs a public no-argument constructor for newInstance to succeed.
            Object obj = klass.newInstance();
            // The handler must expose a public handleUri(Uri, ActionCallback) method; the callback
            // argument passed here is null.
            Method method = klass.getMethod("handleUri", Uri.class, ActionManager.ActionCallback.class);
            method.invoke(obj, uri, null);
        } catch (Exception e) {
            if (AdConfig.debugEnabled) {
                Log.e(TAG, url + " don't support!");
                e.printStackTrace();
            }
        }
    }

    /**
     * Static form of the lookup above, with the same class-name rule and the same handling of
     * failures.
     */
    private static void dispatchScheme(String url, ActionCallback callback) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String className = ActionManager.class.getName().replace(ActionManager.class.getSimpleName(), "");
            Class<?> klass = Class.forName(className + scheme + "Handler");
            Object obj = klass.newInstance();
            Method method = klass.getMethod("handleUri", Uri.class, ActionManager.ActionCallback.class);
            method.invoke(obj, uri, null);

        } catch (Exception e) {
            if (AdConfig.debugEnabled) {
                Log.e(TAG, url + " don't support!");
                e.printStackTrace();
            }
        }
    }

    public final void handleClick(final Product product, final ActionCallback callback) {

        // Without a product or its ad_info_detail nothing happens, because both the dialog and
        // performAction read fields of ad_info_detail.
        if (product == null || product.ad_info_detail == null) {
            return;
        }
        if (product.ad_info_detail.show_detail) {
            // The dialog attaches to whatever activity AdPlugin reports as current, and the
            // constructor already starts showing it.
            final ProductDialog dialog = new ProductDialog(AdPlugin.getInstance().getCurrentActivity(), product);
            dialog.setOkClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 关闭对话框
                    dialog.dismiss();
                    // 执行点击事件
                    performAction(product, callback);
                }
            });
            // reshow only calls showView again if the constructor has queued the window add; the
            // action itself runs only from the OK listener above.
            dialog.reshow();
        } else {
            performAction(product, callback);
        }

    }

    private static String startAppKey = "start_app";

    private final static String directUrlKey = "direct_url";

    private final static String innerUrlKey = "inner_url";

    private static String installManageKey = "inner_install_manage";

    private final static String adListKey = "ad_list";

    private final static String userActionKey = "user_action";

    private final static String noActionKey = "no_action";

    /**
     * Uses no instance state, so ProductDialog's OK listener and handleClick can both call it.
     * Every failure, including malformed JSON, ends in the catch below.
     */
    public static void performAction(Product product, ActionCallback callback) {
        ActionHandler handler = null;
        String type = null;
        int analysisCode = -1;
        try {
            String click_type_object = product.click_type_object;
            // A non-empty ad_click_type_object in ad_info_detail takes precedence over the
            // product's own click_type_object; ProductDialog applies the same rule.
            if (!TextUtils.isEmpty(product.ad_info_detail.ad_click_type_object)) {
                click_type_object = product.ad_info_detail.ad_click_type_object;
            }

            JSONObject object = new JSONObject(click_type_object);
            // Keys are tested in a fixed order and the first match wins. For example, an object
            // that has both inner_install_manage and start_app is handled by DownloadHandler, with
            // no analysis code.
            if (object.has(installManageKey)) {
                // 下载管理
                handler = new DownloadHandler();
                type = installManageKey;
            } else if (object.has(startAppKey)) {// 启动app
                handler = new StartAppHandler();
                type = startAppKey;
                analysisCode = 21;
            } else if (object.has(directUrlKey)) {// 外部链接
                handler = new WebLinkHandler(WebLinkHandler.MODE_EXTERNAL);
                type = directUrlKey;
                analysisCode = 23;
            } else if (object.has(innerUrlKey)) {// 内部链接
                handler = new WebLinkHandler(WebLinkHandler.MODE_INNER);
                type = innerUrlKey;
                analysisCode = 22;
            } else if (object.has(adListKey)) {// 列表广告
                type = adListKey;
                handler = new ListAdHandler();

            } else if (object.has(userActionKey)) {// 用户点击行为
                type = userActionKey;
                analysisCode = 24;
                handler = new UserActionHandler();
            } else if (object.has(noActionKey)) {
                // no_action and unknown keys leave type and handler null, so the block below runs
                // nothing.
                Log.d(TAG, "no action");
            } else {
                Log.e(TAG, "Don't support the type " + product.click_type_object + ",please check the spelling!");
            }
            if (type != null && handler != null) {
                // The handler receives the matched key's value as text. For example,
                // {"start_app":{...}} passes the inner object's JSON string.
                String content = object.get(type).toString();
                handler.handleProduct(content, product, callback);
                // The analysis report is sent only after handleProduct returns normally and only
                // for the four types that set a code; download and list ads send none.
                if (analysisCode != -1) {
                    SourceProduct sp = null;
                    if (product instanceof SourceProduct) {
                        sp = (SourceProduct) product;
                    } else {
                        // A plain Product is wrapped as a SourceProduct, with an empty string and
                        // two -1 values, before it is reported.
                        sp = SourceProduct.fromProduct(product, "", -1, -1);
                    }
                    AdPlugin.getInstance().adAnalysis(analysisCode, sp);
                }
            }
        } catch (Exception e) {
            if (AdConfig.debugEnabled) {
                Log.e(TAG, product.click_type_object + " don't support!");
                e.printStackTrace();
            }
        }
    }

}

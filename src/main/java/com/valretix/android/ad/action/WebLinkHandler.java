package com.valretix.android.ad.action;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.valretix.android.ad.AdConfig;
import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.action.ActionManager.ActionCallback;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.view.KeyRelativeLayout;
import com.valretix.android.ad.view.TabButton;
import com.valretix.lib.security.DisplayUtil;

import java.lang.reflect.Method;

public final class WebLinkHandler extends ActionHandler {
    /**
     * Only MODE_INNER is ever tested, so any other mode, including the default 0, opens the
     * external browser.
     */
    static int MODE_EXTERNAL = 1;
    static int MODE_INNER = 2;
    /**
     * Set only by the constructor and read only by handleProduct.
     */
    private int mode;

    /**
     * Intended lifecycle: construct, which builds the whole view tree, then show() once, then
     * hide(). After the exit animation ends the views are nulled, so a later show() does nothing.
     */
    final class BrowserPopup {

        private Animation enterAnimation;
        private Animation exitAnimation;
        private String startUrl;
        /**
         * Updated on every page start or overridden navigation, and read by the open-externally
         * button; while it is still null that button falls back to startUrl.
         */
        private String currentUrl;
        WindowManager windowManager;
        RelativeLayout rootLayout;
        private RelativeLayout container;
        private WebView webView;
        private Context context;
        ProgressBar progressBar;

        /**
         * The view id given to the progress bar so the WebView can be laid out below it.
         */
        private static final int PROGRESS_ID = 111;

        /**
         * Both callers pass the current Activity; it supplies the WindowManager and is also used
         * to start intents from handleUrl.
         */
        public BrowserPopup(Context context, String url) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            this.context = context;
            this.startUrl = url;
            buildLayout(context);
        }

        @SuppressWarnings("deprecation")
        @SuppressLint({"NewApi", "JavascriptInterface"})
        private void buildLayout(final Context context) {

            // Density scales the pixel sizes below; for example, at density 2 the top padding is
            // 10px and the progress bar is 16px high.
            final float density = DisplayUtil.getDensity(context);
            final AdPlugin instance = AdPlugin.getInstance();
            // 建立总体包容层
            rootLayout = new KeyRelativeLayout(context);
            // Back walks the WebView history first and closes the popup only when no history
            // remains. The key is consumed in both cases, so it never reaches the activity
            // underneath.
            rootLayout.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (webView != null && webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            hide();
                        }
                        return true;
                    }
                    return false;
                }
            });
            // The root must be focusable and focused for the key listener above to receive the
            // back key.
            rootLayout.setFocusable(true);
            rootLayout.requestFocus(View.FOCUS_DOWN);

            // 整体内容区域
            container = new RelativeLayout(context);
            container.setBackgroundColor(Color.WHITE);
            container.setPadding(0, (int) (5 * density), 0, 0);
            rootLayout.addView(container, new LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

            // Set Progress Bar
            progressBar = new ProgressBar(context, null,
                    android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(100);
            progressBar.setId(PROGRESS_ID);


            @SuppressWarnings("ResourceType")
            LayerDrawable progressDrawable = (LayerDrawable) progressBar.getProgressDrawable();
            // Rebuilds the horizontal progress drawable layer by layer. Background and secondary
            // progress become white, and the progress layer becomes a ClipDrawable of the plugin
            // image, clipped from the left so its width follows the level. Layers with any other
            // id are left null in the array.
            Drawable[] drawableList = new Drawable[progressDrawable.getNumberOfLayers()];
            for (int i = 0; i < progressDrawable.getNumberOfLayers(); i++) {
                switch (progressDrawable.getId(i)) {
                    case android.R.id.background:
                        drawableList[i] = new ColorDrawable(Color.WHITE);
                        break;
                    case android.R.id.progress:
                        Drawable drawable = instance.getDrawable("valretix_progress.9.png");
                        Drawable realDrawable = progressDrawable.getDrawable(i);
                        ClipDrawable clip = new ClipDrawable(drawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
                        // The current level is copied so the new clip starts at the same fill as
                        // the drawable it replaces.
                        int level = realDrawable.getLevel();
                        clip.setLevel(level);
                        drawableList[i] = clip;
                        break;
                    case android.R.id.secondaryProgress:
                        drawableList[i] = new ColorDrawable(Color.WHITE);
                        break;
                    default:
                        break;
                }
            }
            LayerDrawable drawable = new LayerDrawable(drawableList);
            progressBar.setProgressDrawable(drawable);
            container.addView(progressBar, new LayoutParams(
                    LayoutParams.FILL_PARENT, (int) (8 * density)));

            // Set WebView
            webView = new WebView(context);
            webView.setBackgroundColor(Color.TRANSPARENT);
            LayoutParams wLP = new LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            // The bottom bar is added after the WebView and aligned to the parent bottom, so it is
            // drawn over the lower part of the page.
            wLP.addRule(RelativeLayout.BELOW, PROGRESS_ID);
            container.addView(webView, wLP);

            // Config WebView
            WebSettings ws = webView.getSettings();

            ws.setJavaScriptEnabled(true);
            ws.setSupportZoom(true);
            ws.setBuiltInZoomControls(true);
            webView.setInitialScale(100);
            // setDisplayZoomControls is looked up by reflection; if the lookup or call fails, the
            // exception is swallowed and the zoom controls stay at their default visibility.
            try {
                Method m = WebSettings.class.getDeclaredMethod("setDisplayZoomControls", boolean.class);
                m.invoke(ws, false);
            } catch (Exception e) {
                if (AdConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }
            // Pages are always fetched from the network rather than the cache.
            ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

            ws.setLightTouchEnabled(true);
            ws.setDomStorageEnabled(true);
            ws.setSaveFormData(true);
            ws.setSavePassword(true);
            ws.setDefaultTextEncodingName("UTF-8");
            webView.requestFocus(View.FOCUS_DOWN);

            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

            // Both callbacks route through handleUrl. onPageStarted ignores the return value, so
            // there the call only records the URL, resets the progress bar and may start an
            // intent.
            webView.setWebViewClient(new WebViewClient() {
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    handleUrl(url);
                }

                @SuppressLint("DefaultLocale")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleUrl(url);
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    if (progressBar != null) {
                        progressBar.setProgress(newProgress);
                        // The bar is hidden once loading completes; handleUrl makes it visible and
                        // resets it to 0 on the next navigation.
                        if (newProgress >= 100) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            });

            // Bottom button bar
            LinearLayout bottomLayout = new LinearLayout(context);
            int padding = (int) (density * 10);
            int margin = (int) (density * 15);
            bottomLayout.setPadding(padding, margin, padding, margin);
            Drawable bd = instance.getDrawable("valretix_back_normal.png");
            int[] windowSize = DisplayUtil.getScreenSize(context);
            int windowWidth = windowSize[0];
            int btnWidth = bd.getIntrinsicWidth();
            // Splits the width left over after four buttons and the side padding into three equal
            // gaps, using the back image's width for every button. For example, a 1080px screen
            // with 120px buttons and 20px padding gives (1080 - (480 + 40)) / 3 = 186px of left
            // margin for each of the last three buttons.
            int offset = (windowWidth - (4 * btnWidth + 2 * padding)) / 3;
            bottomLayout.setBackgroundDrawable(instance.getDrawable("valretix_nest_bg.png"));
            LayoutParams bLP = new LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            bLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            container.addView(bottomLayout, bLP);

            TabButton backView = new TabButton(context);
            backView.setBackgrounds(instance.getDrawable("valretix_back_normal.png")
                    , instance.getDrawable("valretix_back_selected.png"));
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the back key, this button only navigates and never closes the popup.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            });
            bottomLayout.addView(backView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            TabButton forwardView = new TabButton(context);
            forwardView.setBackgrounds(instance.getDrawable("valretix_forward_normal.png")
                    , instance.getDrawable("valretix_forward_selected.png"));
            forwardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView.canGoForward()) {
                        webView.goForward();
                    }
                }
            });
            LinearLayout.LayoutParams fLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            fLP.leftMargin = offset;
            bottomLayout.addView(forwardView, fLP);

            TabButton redirectView = new TabButton(context);
            redirectView.setBackgrounds(instance.getDrawable("valretix_redirect_normal.png")
                    , instance.getDrawable("valretix_redirect_selected.png"));
            redirectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the page now shown, or the start URL before any navigation, in the
                    // external browser; the popup stays open.
                    if (currentUrl != null) {
                        instance.openBrowser(currentUrl);
                    } else {
                        instance.openBrowser(startUrl);
                    }
                }
            });

            LinearLayout.LayoutParams rLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rLP.leftMargin = offset;
            bottomLayout.addView(redirectView, rLP);

            TabButton closeView = new TabButton(context);
            closeView.setBackgrounds(instance.getDrawable("valretix_close_normal.png")
                    , instance.getDrawable("valretix_close_selected.png"));
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });

            LinearLayout.LayoutParams cLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            cLP.leftMargin = offset;
            bottomLayout.addView(closeView, cLP);
        }

        // 处理协议
        @SuppressLint("DefaultLocale")
        private boolean handleUrl(String url) {
            // The URL is recorded before any check, so the open-externally button follows even
            // links that are handed off to other apps.
            currentUrl = url;

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
            }
            Uri uri = Uri.parse(url);
            // Web and file URLs load in the WebView by returning false. The exception is one
            // ending in apk or zip, which is handed to an ACTION_VIEW intent instead. If no app
            // accepts that intent, the error is logged and false is returned, so the WebView loads
            // it itself.
            if (uri.getScheme().equals("http")
                    || uri.getScheme().equals("https")
                    || uri.getScheme().equals("file")) {
                String urlToLowerCase = url.toLowerCase();
                // The check is case-insensitive but looks at the very end of the URL, so "A.APK"
                // matches while "a.apk?x=1" does not.
                if (urlToLowerCase.endsWith("apk") || urlToLowerCase.endsWith("zip")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        if (AdConfig.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                }
                return false;
            } else if (url.matches("(tel:)[0-9]*")) {
                // 接打电话
                String phoneNum = url.toLowerCase().replace("tel:", "");
                // The regex allows only digits after "tel:"; for example, "tel:12345" dials
                // "12345", while "tel:+1 23" fails the match and falls through to return false.
                DisplayUtil.callPhone(context, phoneNum);
                return true;
            } else if (url.startsWith("mailto:")) {
                // 发送邮件
                String mailAddress = url.replace("mailto:", "");
                // Everything after "mailto:" is passed as the address, including any query part.
                // The current Activity is used here rather than the popup's context.
                DisplayUtil.sendEmail(
                        AdPlugin.getInstance().getCurrentActivity(), "",
                        mailAddress, null, "CHOSE_EMAIL_SEND_MSG");
                return true;
            }
            // Any other scheme returns false, so the WebView tries to load it itself.
            return false;
        }

        public void show() {
            // After hide has completed rootLayout is null, so show becomes a no-op.
            if (rootLayout != null) {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.width = LayoutParams.MATCH_PARENT;
                params.height = LayoutParams.MATCH_PARENT;
                params.format = PixelFormat.TRANSLUCENT;
                // Only FLAG_WATCH_OUTSIDE_TOUCH is set and the window is left focusable, which the
                // back-key handling on rootLayout depends on.
                params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                windowManager.addView(rootLayout, params);
                // Loading starts only once the view is attached; the container then slides up from
                // the bottom over 500ms.
                webView.loadUrl(startUrl);
                container.startAnimation(getEnterAnimation(null));
            }
        }


        public void hide() {
            Animation exitAnim = this.getExitAnimation(new HideAnimationListener(this));
            // Repeated calls while the exit animation runs do not restart it; each call still
            // replaces the listener with a new HideAnimationListener.
            if (!exitAnim.hasStarted()) {
                container.startAnimation(exitAnim);
            }
        }


        // 实现Animation的监听
        private class HideAnimationListener implements AnimationListener {

            /**
             * Holds the popup whose views are torn down once the slide-out finishes.
             */
            private BrowserPopup popup;

            public HideAnimationListener(BrowserPopup popup) {
                this.popup = popup;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // The view is removed only while it is still attached, so a second end
                    // callback does not call removeView on a detached view.
                    if (popup.rootLayout != null && popup.rootLayout.getParent() != null) {
                        popup.windowManager.removeView(popup.rootLayout);
                    }
                    if (popup.webView != null) {
                        popup.webView.destroy();
                    }
                    if (popup.context != null) {
                        popup.context = null;
                    }
                    // Nulling the views drops the WebView and layouts and turns any later show()
                    // into a no-op.
                    popup.rootLayout = null;
                    popup.container = null;
                    popup.webView = null;
                } catch (Exception e) {
                    if (AdConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

        }

        // 自下而上的弹出动画
        private Animation getEnterAnimation(AnimationListener listener) {
            if (enterAnimation == null) {
                // Moves from one parent height below its place to its resting position; fill-after
                // keeps the container at the end position.
                enterAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f);
                enterAnimation.setDuration(500);
                enterAnimation.setFillAfter(true);
            }
            enterAnimation.setAnimationListener(null);
            return enterAnimation;
        }

        // 自上而下的弹出动画
        private Animation getExitAnimation(AnimationListener listener) {
            if (exitAnimation == null) {
                // The reverse slide, from rest to one parent height below; fill-after keeps the
                // container off-screen until the listener removes it.
                exitAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f);
                exitAnimation.setDuration(500);
                exitAnimation.setFillAfter(true);
            }
            // The listener is attached on every call because the animation object is cached and
            // reused.
            exitAnimation.setAnimationListener(listener);
            return exitAnimation;
        }
    }

    /**
     * Leaves mode at 0, so handleProduct always uses the external browser; handleUri does not
     * depend on mode.
     */
    public WebLinkHandler() {
    }

    public WebLinkHandler(int mode) {
        this.mode = mode;
    }

    @Override
    public final void handleUri(Uri uri, ActionCallback callback) {
        String displayMode = uri.getSchemeSpecificPart();
        String rawUrl = uri.getFragment();
        String url = normalizeUrl(rawUrl);
        // The inner mode falls back to the external browser when no foreground activity exists.
        if ("inner".equals(displayMode)) {
            Activity context = AdPlugin.getInstance().getCurrentActivity();
            if (context == null) {
                AdPlugin.getInstance().openBrowser(url);
                return;
            }
            BrowserPopup popup = new BrowserPopup(context, url);
            popup.show();
        } else if ("external".equals(displayMode)) {
            // Any display mode other than inner or external does nothing.
            AdPlugin.getInstance().openBrowser(url);
        }
    }

    /**
     * 归一化url 所有url必须带http://
     */
    @SuppressLint("DefaultLocale")
    private static String normalizeUrl(String urlParam) {
        // A null URL stays null and is passed on as is to the browser or the popup.
        if (urlParam == null) {
            return null;
        }
        //url参数保留地址中的大小写
        String lowerCaseUrl = urlParam.toLowerCase();
        if (lowerCaseUrl.startsWith("http://") || lowerCaseUrl.startsWith("https://")) {
            return urlParam;
        }
        return "http://" + urlParam;
    }

    @SuppressLint("DefaultLocale")
    @SuppressWarnings("deprecation")
    @Override
    public final void handleProduct(String jsonData, Product product, ActionCallback callback) {
        if (product == null) {
            return;
        }
        // A non-empty ad_target takes priority over product_url, and product.ad_info_detail must
        // be non-null here.
        String rawUrl = TextUtils.isEmpty(product.ad_info_detail.ad_target) ? product.product_url : product.ad_info_detail.ad_target;
        rawUrl = normalizeUrl(rawUrl);
        Activity context = AdPlugin.getInstance().getCurrentActivity();
        // The popup is used only in MODE_INNER with a foreground activity; every other case goes
        // to openBrowser.
        if (mode == MODE_INNER && context != null) {
            BrowserPopup popup = new BrowserPopup(context, rawUrl);
            popup.show();
        } else {
            // 如果External类型 或者 无法创建Activity的Popup会使用此分支
            AdPlugin.getInstance().openBrowser(rawUrl);
        }
    }
}

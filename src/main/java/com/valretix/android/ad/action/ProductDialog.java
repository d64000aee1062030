/*
 * Shows a product's details in an overlay before its action runs: a translucent black full-window
 * layer holding a white rounded card with the icon, name, package size, a divider, the product url
 * text, and cancel and OK buttons. The constructor builds the views and immediately calls
 * showView, which posts an addView to the main-thread Handler and plays a scale-up animation.
 * dismiss plays a scale-down animation and, when it ends, removes the layer from the
 * WindowManager. The flags added, shown and hiding carry the state between these steps. The OK
 * button has no listener until the caller sets one with setOkClickListener after construction.
 */
package com.valretix.android.ad.action;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valretix.android.ad.AdConfig;
import com.valretix.android.ad.AdFiles;
import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.image.ImageLoader;
import com.valretix.android.ad.view.AdListener;
import com.valretix.android.ad.view.KeyFrameLayout;
import com.valretix.android.ad.view.KeyRelativeLayout;
import com.valretix.android.ad.view.TabButton;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.valretix.lib.security.DisplayUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * 包含产品信息的弹出框
 *
 */
public class ProductDialog {

    /**
     * Set only through setViewCallback, so it can be null; every use checks for null first.
     */
    protected AdListener viewCallback;
    /**
     * The layer handed to the WindowManager. It also takes key focus, so the back key can dismiss
     * the dialog.
     */
    protected FrameLayout rootLayout;

    private Activity activity;

    /**
     * Filled from the default display in the constructor.
     */
    private DisplayMetrics displayMetrics;

    private AdPlugin adPlugin;
    // 持有一个Product的引用
    private Product product;

    /**
     * Kept in a field so setOkClickListener can attach a listener after buildView has run; it is
     * null only before buildView.
     */
    private View okButton;
    // 持有RelativeView
    protected RelativeLayout contentLayout;
    /*
     * 下面定义了一些View的id
     */
    private static final short ICON_ID = 10;
    /**
     * The ids run consecutively from 10 to 14.
     */
    private static final short TITLE_ID = ICON_ID + 1;
    private static final short DIVIDER_ID = TITLE_ID + 1;
    private static final short URL_ID = DIVIDER_ID + 1;
    private static final short CANCEL_ID = URL_ID + 1;

    /**
     * Created lazily and reused on every show; its listener is reset each time it is fetched.
     */
    private Animation showAnimation;
    private Animation hideAnimation;

    /**
     * Set to true once the addView has been posted, not when it completes. It goes back to false
     * only when the hide animation ends.
     */
    private boolean added = false;

    /**
     * Only shows again after the first add has been queued and before a dismiss. showView returns
     * at once while the dialog is still showing.
     */
    public void reshow() {
        if (added) {
            showView();
        }
    }

    /**
     * 构造函数,很明显这个类一旦被实例化就立刻显示了
     *
     * @param activity product对应的Activity,必须是当前的Activity实例
     * @param product  广告产品，包含了相关信息的bean
     */
    public ProductDialog(Activity activity, Product product) {
        this.activity = activity;
        AdPlugin.getInstance();
        // Must be fetched before buildView, because buildView ends in showView, which posts
        // windowManager.addView.
        windowManager = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
        displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        this.product = product;
        buildView();
    }

    private void buildView() {
        // 先预设一些参数,就不做非空检查了
        final Activity displayActivity = this.activity;
        final Product displayProduct = this.product;
        // Every size below is multiplied by this factor. For example, at density 2.0 the 20-unit
        // padding becomes 40 pixels.
        float density = DisplayUtil.getDensity(displayActivity);

        AdPlugin pluginInstance = AdPlugin.getInstance();

        // rootLayout默认是View.GONE,等build结束之后显示
        int textColor = Color.argb(255, 164, 164, 164);
        // 黑色背景
        rootLayout = new KeyFrameLayout(displayActivity);
        // 默认不显示,等基本view都装载完了之后，再显示
        rootLayout.setVisibility(View.GONE);
        rootLayout.setBackgroundColor(Color.BLACK);
        // 80%不透明
        rootLayout.getBackground().setAlpha(204);
        // 捕获onKey事件
        rootLayout.setFocusable(true);
        // Focus is requested on the root so the key listener below gets KEYCODE_BACK while the
        // overlay is up.
        rootLayout.requestFocus(View.FOCUS_DOWN);
        rootLayout.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The back key is consumed and starts the hide; every other key is passed on.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    return true;
                }
                return false;
            }

        });
        // 白色圆角的对话框
        RelativeLayout content = new KeyRelativeLayout(displayActivity);
        content.setBackgroundDrawable(createBackground());
        // At density 1.5 this is 30 pixels vertically, and 30 + 10 = 40 pixels on each side,
        // because the extra 10 is raw pixels and is not scaled.
        int topPadding = (int) (20 * density);
        // 20的padding*密度
        content.setPadding(topPadding + 10, topPadding, topPadding + 10, topPadding);
        int[] screenInfo = DisplayUtil.getScreenSize(displayActivity);
        // 获取屏幕宽度,之后居中显示
        int screenWidth = (int) (screenInfo[0] * 0.8);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(screenWidth,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        rootLayout.addView(content, rootParams);
        contentLayout = content;
        // 创建一个android图标，居于左上角，宽108
        int iconEdge = (int) (108 * density);
        final ImageView iconView = new ImageView(displayActivity);
        iconView.setId(ICON_ID);
        // 载入产品ICON
        ImageLoader.getInstance(displayActivity).loadImageDefault(displayProduct.product_icon,
                new ImageLoader.LoadListener() {
            @Override
            public void onLoaded(Bitmap bitmap, String url) {
                if (bitmap != null) {
                    iconView.setImageBitmap(bitmap);
                }
            }
        });
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconEdge, iconEdge);
        content.addView(iconView, iconParams);
        // 名称区域单行
        TextView nameView = new TextView(displayActivity);
        nameView.setId(TITLE_ID);
        nameView.setSingleLine();
        // 超过尾部加省略号
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        // 标题字体20sp
        nameView.setTextSize(20);
        nameView.setTextColor(Color.argb(255, 103, 109, 113));
        nameView.setText(displayProduct.product_name);
        // 定位到ICON的右边，
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
        // 左边对齐
        titleParams.leftMargin = (int) (8 * density);
        titleParams.topMargin = (int) (10 * density);
        content.addView(nameView, titleParams);

        TextView pkgNameView = new TextView(displayActivity);
        pkgNameView.setTextSize(16);
        pkgNameView.setTextColor(textColor);
        // Only install-manage click types carry package_size. For any other type getJSONObject
        // throws, the exception is caught, and the size line stays empty. A value such as
        // "1048576" is parsed as a long and formatted by AdFiles.formatFileSize.
        try {
            String click_type_object = displayProduct.click_type_object;
            if (!TextUtils.isEmpty(displayProduct.ad_info_detail.ad_click_type_object)) {
                click_type_object = displayProduct.ad_info_detail.ad_click_type_object;
            }
            JSONObject obj = new JSONObject(click_type_object);
            JSONObject subObj = obj.getJSONObject("inner_install_manage");
            String size = subObj.getString("package_size");
            pkgNameView.setText(AdFiles.formatFileSize(Long.parseLong(size)));
        } catch (Exception e) {
            if (AdConfig.debugEnabled) {
                e.printStackTrace();
            }
        }

        RelativeLayout.LayoutParams pkgNameViewLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // 定位到ICON的右边，
        pkgNameViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
        // 定位到标题的下面
        pkgNameViewLayoutParams.addRule(RelativeLayout.BELOW, TITLE_ID);
        // 左边对齐
        pkgNameViewLayoutParams.leftMargin = (int) (8 * density);
        pkgNameViewLayoutParams.topMargin = (int) (8 * density);
        content.addView(pkgNameView, pkgNameViewLayoutParams);
        // 创建一个灰色的分割线，横向
        ImageView divImageView = new ImageView(displayActivity);
        divImageView.setId(DIVIDER_ID);
        // A plain colour drawable in the same grey as the secondary text; MATCH_PARENT stretches
        // it across the card.
        ColorDrawable colorDrawable = new ColorDrawable(textColor);
        divImageView.setImageDrawable(colorDrawable);

        RelativeLayout.LayoutParams divParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Placed below the icon rather than the text, so the stack reads: icon row, divider, url
        // text, buttons.
        divParams.addRule(RelativeLayout.BELOW, ICON_ID);
        divParams.topMargin = (int) (15 * density);
        content.addView(divImageView, divParams);

        TextView urlView = new TextView(displayActivity);
        urlView.setId(URL_ID);
        urlView.setTextSize(16);
        urlView.setTextColor(textColor);
        urlView.setText(displayProduct.product_url);
        // 4行结束显示
        urlView.setLines(4);
        urlView.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams urlLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // 定位到分割线的下面
        urlLayoutParams.addRule(RelativeLayout.BELOW, DIVIDER_ID);
        urlLayoutParams.topMargin = (int) (15 * density);
        urlLayoutParams.bottomMargin = (int) (15 * density);
        content.addView(urlView, urlLayoutParams);
        // 按钮
        TabButton cancelBtn = new TabButton(displayActivity);
        cancelBtn.setId(CANCEL_ID);
        // The normal and pressed images are looked up by file name through AdPlugin.
        cancelBtn.setBackgrounds(pluginInstance.getDrawable("valretix_btn_no_normal.png"),
                pluginInstance.getDrawable("valretix_btn_no_down.png"));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        RelativeLayout.LayoutParams cancelButtonLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // 定位到左对齐
        cancelButtonLayoutParams.bottomMargin = topPadding;
        // With no horizontal rule the cancel button sits at the left edge; the OK button below is
        // aligned to the right, and both sit below the url text.
        cancelButtonLayoutParams.addRule(RelativeLayout.BELOW, URL_ID);
        content.addView(cancelBtn, cancelButtonLayoutParams);
        okButton = new TabButton(displayActivity);
        ((TabButton) okButton).setBackgrounds(pluginInstance.getDrawable("valretix_btn_yes_normal.png"),
                pluginInstance.getDrawable("valretix_btn_yes_down.png"));
        RelativeLayout.LayoutParams okBtnParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        okBtnParams.bottomMargin = topPadding;
        okBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        okBtnParams.addRule(RelativeLayout.BELOW, URL_ID);
        content.addView(okButton, okBtnParams);
        // Showing is part of construction, so creating the dialog already queues it for display.
        showView();
    }

    /**
     * shown is set when the show steps run; hiding is true from the start of the hide animation
     * until its end.
     */
    boolean shown = false;
    boolean hiding = false;

    @SuppressWarnings("unused")
    private boolean isShowing() {
        // Reports showing only when the flag is set and the root is attached to a window. Because
        // addView is posted, the root can still be unattached right after the first showView.
        return shown && rootLayout != null && rootLayout.getParent() != null;
    }

    /**
     * Bound to the main looper, so window changes and view updates posted here run on the UI
     * thread whatever thread calls in.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    WindowManager windowManager;

    private void showView() {
        if (isShowing()) {
            return;
        }
        // The add happens at most once per show cycle. A failed addView is only logged, and added
        // stays true.
        if (!added) {
            // 设置好LayoutParams
            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            // TRANSLUCENT format lets the partly transparent black backdrop blend with the
            // activity underneath.
            lp.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            lp.format = PixelFormat.TRANSLUCENT;
            try {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            windowManager.addView(rootLayout, lp);
                        } catch (Exception e) {
                            if (AdConfig.debugEnabled) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            added = true;
        }
        // Off the main thread, the visibility change, the animation and the callback are posted,
        // so shown becomes true only later.
        if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    rootLayout.setVisibility(View.VISIBLE);
                    contentLayout.startAnimation(getShowAnimation(null));
                    if (viewCallback != null) {
                        viewCallback.onAdShown();
                    }
                    shown = true;
                }
            });
            return;
        }

        // On the main thread the same steps run at once, even though the posted addView may not
        // have run yet.
        rootLayout.setVisibility(View.VISIBLE);
        contentLayout.startAnimation(getShowAnimation(null));
        if (viewCallback != null) {
            viewCallback.onAdShown();
        }
        shown = true;
    }

    // 显示动画不设置监听
    protected final Animation getShowAnimation(Animation.AnimationListener animationListener) {
        if (showAnimation == null) {
            // Scales the card from 0 to full size about its centre over 500 ms; fillAfter keeps
            // the final scale.
            showAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            showAnimation.setDuration(500);
            showAnimation.setFillAfter(true);
        }
        showAnimation.setAnimationListener(null);
        return showAnimation;
    }

    /**
     * Shares the same showAnimation instance as getShowAnimation, so the listener set by the most
     * recent caller is the one in effect.
     */
    private Animation buildShowAnimation(Animation.AnimationListener animationListener) {
        if (showAnimation == null) {
            showAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            showAnimation.setDuration(500);
            showAnimation.setFillAfter(true);
        }
        showAnimation.setAnimationListener(animationListener);
        return showAnimation;
    }

    private Animation buildHideAnimation(Animation.AnimationListener animationListener) {
        if (hideAnimation == null) {
            // Shrinks the card from full size to 0 about its centre; fillAfter holds it at scale 0
            // until the next show animation replaces it.
            hideAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            hideAnimation.setDuration(500);
            hideAnimation.setFillAfter(true);
        }
        hideAnimation.setAnimationListener(animationListener);
        return hideAnimation;
    }

    // 返回一个缩小的动画，缩小到0
    protected final Animation getHideAnimation(Animation.AnimationListener animationListener) {
        if (hideAnimation == null) {
            hideAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            hideAnimation.setDuration(500);
            hideAnimation.setFillAfter(true);
        }
        hideAnimation.setAnimationListener(animationListener);
        return hideAnimation;
    }

    /**
     * A zero-length array used only as a monitor in dismiss.
     */
    byte[] lock = new byte[0];

    /**
     * Posts an addView to the main thread. Failures inside the post are logged only when debug is
     * on; a failure to post is always printed.
     */
    private void addViewSafely(final View view, final WindowManager.LayoutParams params) {
        try {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        windowManager.addView(view, params);
                    } catch (Exception e) {
                        if (AdConfig.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always runs on the main thread. While the hide animation runs, hiding is true and further
     * dismisses do nothing, so onAdDismissed fires once per hide.
     */
    public final void dismiss() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each dismiss call replaces the shared hide animation's listener with a new
                    // one bound to this dialog.
                    Animation anim = getHideAnimation(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            hiding = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The root leaves the window manager, so a dismissed dialog holds no
                            // window; reshow does nothing after that.
                            rootLayout.setVisibility(View.GONE);
                            // The removal is skipped when the root never got attached, because
                            // removeView throws for a view that the window manager does not hold.
                            if (rootLayout.getParent() != null) {
                                windowManager.removeView(rootLayout);
                            }
                            added = false;
                            hiding = false;
                            shown = false;
                        }
                    });

                    // The hiding check and the animation start run under the lock, so only a call
                    // that finds no hide in progress starts the animation and fires onAdDismissed.
                    synchronized (lock) {
                        if (!hiding) {
                            contentLayout.startAnimation(anim);
                            if (viewCallback != null) {
                                viewCallback.onAdDismissed();
                            }
                        }
                    }
                } catch (Exception e) {
                    if (AdConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * 设置回调
     *
     * @param viewCallback
     */
    private void setViewCallback(AdListener viewCallback) {
        this.viewCallback = viewCallback;
    }

    /**
     * Call after construction. It replaces any earlier listener, and the listener does not dismiss
     * the dialog by itself.
     */
    public final void setOkClickListener(View.OnClickListener listener) {
        if (okButton != null) {
            okButton.setOnClickListener(listener);
        }
    }

    /**
     * Three identical white stops give a solid white fill. The 20-pixel corner radius is not
     * scaled by density.
     */
    private static Drawable createBackground() {
        // 白色对话框
        int[] colors = new int[3];
        colors[0] = Color.WHITE;
        colors[1] = Color.WHITE;
        colors[2] = Color.WHITE;
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(20.0f);
        return gradientDrawable;
    }

    @SuppressWarnings("unused")
    private ProductDialog() {
    }

    /**
     * Returns the cached file only when the cache has an entry and the file still exists on disk;
     * otherwise it returns null.
     */
    private static File getCachedFile(String url , DiskCache cache) {
        File file = cache.get(url);
        if (file != null && file.exists()) {
            return file;
        }
        return null;
    }

    /**
     * Returns true only when an existing cached file was actually deleted; a missing entry or a
     * failed delete gives false.
     */
    private static boolean deleteCachedFile(String url , DiskCache cache) {
        File file = cache.get(url);
        if (file != null && file.exists()) {
            boolean isDeleted = file.delete();
            if (isDeleted) {
                return true;
            }
        }
        return false;
    }

}

package com.valretix.android.ad.view;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valretix.util.anim.AnimationManager;
import com.valretix.android.ad.AdConfig;
import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.anim.AnimationPairListener;
import com.valretix.android.ad.style.AdStyleConfig;
import com.valretix.android.ad.style.PreemtiveStyle;

/**
 * Base class of popup windows added through the window manager.
 * 
 */
abstract public class AdPopupWindow {
    
    protected Activity activity;
    protected AdListener listener;
    protected RelativeLayout contentLayout;// the content view
    /**
     * Bound to the main looper so that addViewSafely always runs the window manager add on the UI
     * thread, whichever thread calls show().
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected AdPlugin adPlugin;
    protected FrameLayout container;// the container view
    // determine whether to intercept the outside onTouch() event.
    protected boolean isCanceled;// user cancel
    protected boolean isDataReady;
    protected AdStyleConfig styleConfig;// style config, provides the animation settings
    private int animationType = 2;// animation type
    private long animationDuration = 500;
    private WindowManager windowManager;// window manager
    private DisplayMetrics displayMetrics;// screen size metrics
    private boolean isShowing;// whether this window is showing
    private boolean isViewAdded;// to prevent adding view more than one time
    private Animation showAnimation;// show animation
    private Animation hideAnimation;// hide animation
    private int adType;// ad type
    private boolean isAnimating;// to prevent 2 animations at the same time.
    /**
     * Shared by every hide. When the animation ends it clears both flags and removes the container
     * from the window manager. isViewAdded is cleared only after a successful removal, so a later
     * show() can add the view again.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
            isAnimating = false;
            isShowing = false;
            try {
                windowManager.removeView(container);
                isViewAdded = false;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationStart(Animation animation) {
            isAnimating = true;
        }
    };
    /**
     * A zero-length array used only as the monitor in hide().
     */
    private byte[] animationLock = new byte[0];

    /**
     * Constructor
     * 
     * @param activity
     * @param adType
     */
    public AdPopupWindow(Activity activity, int adType) {
        // initContent() is abstract and runs inside this constructor. Subclass field initializers
        // have not run yet when it is called, so it must not depend on them.
        super();
        this.activity = activity;
        adPlugin = AdPlugin.getInstance();
        windowManager = (WindowManager) this.activity.getSystemService(android.content.Context.WINDOW_SERVICE);
        displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        this.adType = adType;
        initContainer();
        initContent();
    }

    /**
     * Initialization.
     */
    private void initContainer() {
        // Starts GONE and becomes visible only in show(), after the add has been posted.
        container = new KeyFrameLayout(activity);
        container.setVisibility(View.GONE);
        container.setFocusable(true);// to receive key events
        container.requestFocus(View.FOCUS_DOWN);
        contentLayout = new KeyRelativeLayout(activity);
        container.addView(contentLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * Sub class inits its content view.
     */
    abstract protected void initContent();

    /**
     * Requests the ad of the given type.
     * 
     * @param adType
     */
    abstract protected void requestAd(int adType);

    /**
     * Shows the popup window.
     */
    protected void show() {
        // A repeat call returns only once the container is actually attached. Before the posted
        // add runs, getParent() is null, so a second call posts another add; the isViewAdded check
        // drops it.
        if (isShowing()) {
            return;
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        lp.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;// receive
                                                                       // outside
                                                                       // touches
        lp.format = PixelFormat.TRANSLUCENT;
        // The add is posted, not done here. On the main thread it runs after this method returns,
        // so onAdShown below can fire before the window is attached.
        addViewSafely(container, lp);
        container.setVisibility(View.VISIBLE);

        // show style config
        if (styleConfig != null) {
            // The style config must hold a PreemtiveStyle, otherwise this cast throws.
            PreemtiveStyle style = (PreemtiveStyle) styleConfig.style;
            if (style != null && style.animationConfig != null) {
                // The style values replace the defaults (type 2, 500 ms) and are kept, so hide()
                // uses the same type and duration.
                animationType = style.animationConfig.animationType;
                animationDuration = style.animationConfig.duration;
            }
        }

        // display with animation
        AnimationManager.getInstance(activity).play(animationType, new AnimationPairListener() {

            @Override
            public void onAnimationPair(Animation showAnim, Animation hideAnim) {
                if (showAnim != null) {
                    contentLayout.startAnimation(showAnim);
                } else {
                    // The fallback always runs for 500 ms, regardless of animationDuration.
                    contentLayout.startAnimation(getShowAnimation(null));
                }
            }
        }, animationDuration);

        if (listener != null) {
            listener.onAdShown();
        }
        isShowing = true;
    }

    /**
     * Shows the window, or requests the ad when the data is not ready.
     */
    public void display() {
        // With no data, this call only requests the ad and shows nothing.
        if (!isDataReady) {
            if (AdConfig.debugEnabled) {
                Log.w("NestedFrame", "data is not ready!");
            }
            requestAd(adType);
            return;
        }

        show();

    }

    /**
     * Create show animation.
     * 
     * @param listener
     * @return
     */
    protected Animation createShowAnimation(Animation.AnimationListener listener) {
        return getShowAnimation(listener);
    }

    /**
     * Gets the show animation.
     * 
     * @param listener
     * @return
     */
    private Animation getShowAnimation(Animation.AnimationListener listener) {
        if (showAnimation == null) {
            // Scales from 0 to full size around the view's centre (pivot 0.5, 0.5). setFillAfter
            // keeps the final scale after the animation ends.
            showAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            showAnimation.setDuration(500);
            showAnimation.setFillAfter(true);
        }
        // The cached instance is shared, so each call replaces its listener. show() passes null.
        showAnimation.setAnimationListener(listener);
        return showAnimation;
    }

    /**
     * Gets the hide animation.
     * 
     * @param listener
     * @return
     */
    private Animation getHideAnimation(Animation.AnimationListener listener) {
        if (hideAnimation == null) {
            hideAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            hideAnimation.setDuration(500);
            hideAnimation.setFillAfter(true);
        }
        hideAnimation.setAnimationListener(listener);
        return hideAnimation;
    }

    /**
     * Create hide animation.
     * 
     * @param listener
     * @return
     */
    private Animation createHideAnimation(Animation.AnimationListener listener) {
        return getHideAnimation(listener);
    }

    /**
     * Add view safely
     * 
     * @param view
     * @param lp
     */
    private synchronized void addViewSafely(final View view, final WindowManager.LayoutParams lp) {
        // synchronized only guards the posting. The isViewAdded check and the add both run later
        // on the main thread.
        handler.post(new Runnable() {
            public void run() {
                try {
                    if (isViewAdded) {// to prevent adding view more than one
                                      // time
                        return;
                    }
                    windowManager.addView(view, lp);
                    isViewAdded = true;
                } catch (Exception e) {
                    if (AdConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Hides the popup window.
     */
    public void hide() {
        // hide with animation
        AnimationManager.getInstance(activity).play(animationType, new AnimationPairListener() {

            @Override
            public void onAnimationPair(Animation showAnim, Animation hideAnim) {
                Animation current;
                if (hideAnim != null) {
                    current = hideAnim;
                    hideAnim.setAnimationListener(animationListener);
                } else {
                    // With no hide animation, the cached shrinking animation is used with
                    // animationListener, so the container is still removed when it ends.
                    current = getHideAnimation(animationListener);
                }

                // to prevent twice animations at the same time
                synchronized (animationLock) {
                    // isAnimating is set only in onAnimationStart, when the animation actually
                    // begins, not when startAnimation is called.
                    if (!isAnimating) {
                        contentLayout.startAnimation(current);

                        // callback
                        if (listener != null) {
                            // Fires when the hide animation starts, not when the view is removed.
                            // It is skipped entirely if an animation is already running.
                            listener.onAdDismissed();
                        }
                    }
                }
            }

        }, animationDuration);
    }

    /**
     * To determine whether the popup window is showing.
     * 
     * @return
     */
    private boolean isShowing() {
        return isShowing && container != null && container.getParent() != null;
    }

    /**
     * Set ad listener.
     * 
     * @param listener
     */
    public final void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Cancels the popup window.
     */
    public final void cancel() {
        // Only sets the flag. Nothing in this class hides or removes the window.
        isCanceled = true;
    }
}

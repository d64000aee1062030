/*
 * Forwards ad calls to a plugin registered as "ad", invoking its methods by name with explicit
 * parameter-type arrays, and relays the plugin's results back to app listeners. initialize starts
 * one background HandlerThread and queues the plugin's initialization as its first task. Most
 * public calls are then posted to that same thread, so they run in call order after
 * initialization. Results arrive through PluginResultHandler callbacks whose message text is
 * matched by prefix and delivered to listeners on the main thread. generateBannerView and the
 * package-private native-ad helpers instead call the plugin directly on the calling thread and
 * return its result.
 */
package com.valretix.android;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.lib.plugin.Plugin;
import com.valretix.lib.plugin.PluginManager;
import com.valretix.lib.plugin.PluginResult;
import com.valretix.lib.plugin.PluginResultHandler;

public class ValretixAd {

    /**
     * Bound to the main looper; every listener callback in this class and in the init task is
     * delivered through it, so app code is never called on the work thread.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set to true only by ValretixAdInitTask, after the plugin's initialize call returns. It gates
     * generateBannerView, which calls the plugin directly and so cannot queue behind
     * initialization.
     */
    static boolean initFinished = false;

    /**
     * Created once in startInitThread on the "ad_interface_handler" thread and null before that.
     * Posting to it before initialize would fail, which is why the posting methods check
     * handlerReady first.
     */
    private static Handler workHandler;

    /**
     * True as soon as the work thread exists, which can be well before initFinished. Calls that
     * are posted to workHandler need only this flag, because they queue behind the init task
     * anyway.
     */
    private static boolean handlerReady = false;

    /**
     * Makes initialize start the work thread at most once; set inside startInitThread.
     */
    private static boolean initStarted = false;

    /**
     * The first call starts the work thread and queues initialization with this listener. A later
     * call starts nothing: with a listener it gets a completion callback, and with a null listener
     * it does nothing.
     */
    public static void initialize(final Activity activity, final String appKey, final InitializeListener listener) {
        if (!initStarted) {
            startInitThread(activity, appKey, false, listener);
        } else if (listener != null) {
            // Initialization runs once; a later call is told when it has finished.
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Posting through workHandler first puts this behind the already queued init
                    // task, so the callback cannot fire before initialization has run. The inner
                    // post then moves it to the main thread, as the init task does for the first
                    // listener.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onInitializeFinish();
                        }
                    });
                }
            });
        }
    }

    /**
     * The order matters. workHandler must be assigned before handlerReady is set, and the init
     * task is posted first so that every later posted call runs after it. It runs once: later
     * initialize calls find initStarted set.
     */
    private static void startInitThread(final Activity activity, final String appKey, final boolean safe, final InitializeListener listener) {
        HandlerThread handlerThread = new HandlerThread("ad_interface_handler");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
        handlerReady = true;
        initStarted = true;
        // The init task gets safe as false, so it does not catch a failure in the plugin's
        // initialize; in that case initFinished is never set and the listener is not called.
        workHandler.post(new ValretixAdInitTask(activity, false, appKey, listener));

    }

    /**
     * Looks up the "ad" plugin from the PluginManager singleton, passing null where the init task
     * passes the activity, and runs the call on the caller's thread. The classes array must match
     * the plugin method's declared parameter types exactly; for example, a primitive long needs
     * long.class. Callers cast the returned Object themselves.
     */
    static Object invokeAdService(String methodName, Class<?>[] classes, Object[] args) {
        PluginManager pm = PluginManager.getInstance(null);
        Plugin adService = pm.getPlugin("ad");
        return adService.invoke(methodName, classes, args);
    }

    /**
     * Used only where the plugin is called synchronously and a result is needed at once, since
     * such a call cannot wait in the queue behind initialization.
     */
    private static void requireInitFinished() {
        if (!initFinished) {
            throw new IllegalStateException("please invoke ValretixAd.initialize() first");
        }
    }

    /**
     * Only proves initialize was called, not that it finished. It is enough for posted calls, but
     * the synchronous native-ad helpers also rely on it alone.
     */
    private static void requireHandlerReady() {
        if (!handlerReady) {
            throw new IllegalStateException("please invoke ValretixAd.initialize() first");
        }
    }

    /**
     * Fire-and-forget: the activity is handed to the plugin later on the work thread, in order
     * with other queued calls.
     */
    public static void setCurrentActivity(final Activity activity) {
        requireHandlerReady();
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                invokeAdService("setCurrentActivity",
                        new Class[]{Activity.class},
                        new Object[]{activity});
            }
        });
    }

    public static void activatePromotionAd(final Activity activity, final String bid, final PromotionAdEventListener listener) {
        requireHandlerReady();
        // The plugin may call this on any thread. Null messages, and results for a null listener,
        // are dropped before any post is made to the main thread.
        final PluginResultHandler resultHandler = new PluginResultHandler() {
            @Override
            public void onHandlePluginResult(PluginResult result) {
                final String message = result.getMessage();
                if (message != null && listener != null) {
                    // 将消息置换到主线程
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Each message is matched by prefix, so extra text after the event
                            // name is ignored, and a message with an unknown prefix is dropped
                            // silently.
                            if (message.startsWith("onAdReady")) {
                                listener.onAdReady();
                            } else if (message.startsWith("onAdPresent")) {
                                listener.onAdPresent();
                            } else if (message.startsWith("onAdFailed")) {
                                listener.onAdFailed();
                            } else if (message.startsWith("onAdDismiss")) {
                                listener.onAdDismiss();
                            } else if (message.startsWith("onAdActionCallback")) {
                                // Strips every occurrence of "onAdActionCallback|"; for example,
                                // "onAdActionCallback|abc" gives "abc". A message of just
                                // "onAdActionCallback" with no separator gives the whole string
                                // unchanged.
                                listener.onAdActionCallback(message.replace("onAdActionCallback|", ""));
                            }
                        }
                    });
                }
            }
        };

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                invokeAdService("activatePromotionAd",
                        new Class[]{Activity.class, String.class, PluginResultHandler.class},
                        new Object[]{activity, bid, resultHandler});
            }
        });
    }

    /**
     * Uses the same message routing as activatePromotionAd; only the plugin method name differs.
     */
    public static void showCachedPromotionAd(final Activity activity, final String bid, final PromotionAdEventListener listener) {
        requireHandlerReady();
        final PluginResultHandler resultHandler = new PluginResultHandler() {
            @Override
            public void onHandlePluginResult(PluginResult result) {
                final String message = result.getMessage();
                if (message != null && listener != null) {
                    // 将消息置换到主线程
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (message.startsWith("onAdReady")) {
                                listener.onAdReady();
                            } else if (message.startsWith("onAdPresent")) {
                                listener.onAdPresent();
                            } else if (message.startsWith("onAdFailed")) {
                                listener.onAdFailed();
                            } else if (message.startsWith("onAdDismiss")) {
                                listener.onAdDismiss();
                            } else if (message.startsWith("onAdActionCallback")) {
                                listener.onAdActionCallback(message.replace("onAdActionCallback|", ""));
                            }
                        }
                    });
                }
            }
        };

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                invokeAdService("showCachedPromotionAd",
                        new Class[]{Activity.class, String.class, PluginResultHandler.class},
                        new Object[]{activity, bid, resultHandler});
            }
        });
    }

    /**
     * Runs synchronously on the calling thread without either guard, passing null for both the
     * type and argument arrays.
     */
    public static void destory() {
        invokeAdService("destory", null, null);
    }

    /**
     * Only an onAdDismiss message reaches the listener; any other message is ignored. Unlike the
     * promotion methods, the null checks happen inside the main-thread task, so a post is made
     * even for a null message.
     */
    public static void showListAdView(final Activity activity, final String bid, final AdListEventListener listener) {
        requireHandlerReady();
        final PluginResultHandler resultHandler = new PluginResultHandler() {
            @Override
            public void onHandlePluginResult(PluginResult result) {
                final String message = result.getMessage();

                // 将消息置换到主线程
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (message != null && listener != null) {
                            if (message.startsWith("onAdDismiss")) {
                                listener.onAdDismiss();
                            }
                        }
                    }
                });
            }
        };

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                invokeAdService("showListAdView",
                        new Class[]{Activity.class, String.class, PluginResultHandler.class},
                        new Object[]{activity, bid, resultHandler});
            }
        });
    }

    /**
     * Calls the plugin synchronously, so it needs initialization to be complete rather than merely
     * queued. The plugin's return value is cast to View, so a non-View result throws
     * ClassCastException. Only the onAdReady, onAdFailed and onAdActionCallback messages are
     * routed to the listener.
     */
    public static View generateBannerView(final Activity cxt, final String bid, final BannerAdEventListener listener) {
        requireInitFinished();
        final PluginResultHandler resultHandler = new PluginResultHandler() {
            @Override
            public void onHandlePluginResult(PluginResult result) {
                final String message = result.getMessage();

                // 将消息置换到主线程
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (message != null && listener != null) {
                            if (message.startsWith("onAdReady")) {
                                listener.onAdReady();
                            } else if (message.startsWith("onAdFailed")) {
                                listener.onAdFailed();
                            } else if (message.startsWith("onAdActionCallback")) {
                                listener.onAdActionCallback(message.replace("onAdActionCallback|", ""));
                            }
                        }
                    }
                });

            }
        };

        return (View) invokeAdService("generateBannerView",
                new Class[]{Activity.class, String.class, PluginResultHandler.class},
                new Object[]{cxt, bid, resultHandler});
    }

    /**
     * carouselInterval is passed as a primitive long, matching the long.class entry in the type
     * array.
     */
    public static View generateBannerView(final Activity cxt, final String bid, final long carouselInterval, final BannerAdEventListener listener) {
        requireInitFinished();
        final PluginResultHandler resultHandler = new PluginResultHandler() {
            @Override
            public void onHandlePluginResult(PluginResult result) {
                final String message = result.getMessage();

                // 将消息置换到主线程
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (message != null && listener != null) {
                            if (message.startsWith("onAdReady")) {
                                listener.onAdReady();
                            } else if (message.startsWith("onAdFailed")) {
                                listener.onAdFailed();
                            } else if (message.startsWith("onAdActionCallback")) {
                                listener.onAdActionCallback(message.replace("onAdActionCallback|", ""));
                            }
                        }
                    }
                });

            }
        };

        // Uses the same plugin method name as the three-argument form; the four-entry type array
        // is what selects the overload that takes an interval.
        return (View) invokeAdService("generateBannerView",
                new Class[]{Activity.class, String.class, long.class, PluginResultHandler.class},
                new Object[]{cxt, bid, carouselInterval, resultHandler});
    }

    /**
     * Registers two handlers. resultHandler reports the one-time outcome of loading the group, and
     * eventHandler reports show and click events for the individual ads. The width, height and
     * count are passed as primitive ints to match int.class.
     */
    public static void createNativeGroupAds(final Activity context, final String blockId, final int adw, final int adh, final int count, final ValretixNativeAdListener listener, final ValretixNativeAdEventListener eventListener) {
        requireHandlerReady();
        final PluginResultHandler resultHandler = new PluginResultHandler() {

            @Override
            public void onHandlePluginResult(final PluginResult result) {
                final String message = result.getMessage();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (message != null && listener != null) {
                            // Status OK means the result carries a ValretixGroupNativeAd. Any
                            // exception while reading it is reported as a group error with a fixed
                            // message instead of propagating.
                            if (result.getStatus() == PluginResult.Status.OK) {
                                try {
                                    ValretixGroupNativeAd adInfo = (ValretixGroupNativeAd) result.getObject(ValretixGroupNativeAd.class);
                                    listener.onValretixNativeGroupSuccess(adInfo);
                                } catch (Exception e) {
                                    listener.onValretixNativeGroupError("\u670d\u52a1\u5668\u9519\u8bef!");
                                }
                            } else {
                                // For any status other than OK, the result's message text is
                                // passed on as the error description.
                                listener.onValretixNativeGroupError(result.getMessage());
                            }
                        }
                    }
                });

            }
        };

        // The result status is used to tell events apart: OK means the ad was shown and ERROR
        // means it was clicked. Any other status produces no callback.
        final PluginResultHandler eventHandler = new PluginResultHandler() {
            @Override
            public void onHandlePluginResult(final PluginResult result) {
                final String message = result.getMessage();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (message != null && eventListener != null) {
                            try {
                                // The ad object is read before the status is checked, so if it
                                // cannot be read the event is dropped whatever the status is.
                                ValretixNativeAd adInfo = (ValretixNativeAd) result.getObject(ValretixNativeAd.class);
                                if (result.getStatus() == PluginResult.Status.OK) {
                                    eventListener.onValretixNativeAdEventShow(adInfo);
                                } else if (result.getStatus() == PluginResult.Status.ERROR) {
                                    eventListener.onValretixNativeAdEventClick(adInfo);
                                }
                            } catch (Exception e) {
                                // 解析失败时不通知事件
                            }
                        }
                    }
                });

            }
        };
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                invokeAdService("createNativeGroupAds",
                        new Class[]{Activity.class, String.class, int.class, int.class, int.class, PluginResultHandler.class, PluginResultHandler.class},
                        new Object[]{context, blockId, adw, adh, count, resultHandler, eventHandler});
            }

        });
    }

    /**
     * This helper and the ones below it are called from ValretixNativeAd and
     * ValretixGroupNativeAd. They run synchronously on the caller's thread and check only
     * handlerReady, so they can reach the plugin before its initialize has run.
     */
    static void handleNativeClick(String id) {
        requireHandlerReady();
        invokeAdService("handleNativeClick",
                new Class[]{String.class},
                new Object[]{id});
    }

    static View getTemplateNativeView(Activity cxt, String id) {
        requireHandlerReady();
        return (View)invokeAdService("getTemplateNativeView",
                new Class[]{Activity.class, String.class},
                new Object[]{cxt, id});
    }

    static View getTextTemplateNativeView(Activity cxt, String id) {
        requireHandlerReady();
        return (View) invokeAdService("getTextTemplateNativeView",
                new Class[]{Activity.class, String.class},
                new Object[]{cxt, id});
    }

    static void attachToView(ViewGroup parent, String id){
        requireHandlerReady();
        invokeAdService("attachToView",
                new Class[]{ViewGroup.class, String.class},
                new Object[]{parent, id});
    }

    static void detachView(String id) {
        requireHandlerReady();
        invokeAdService("detachView",
                new Class[]{String.class},
                new Object[]{id});
    }

    static View getTemplateGroupNativeView(Activity cxt, String id) {
        requireHandlerReady();
        return (View) invokeAdService("getTemplateGroupNativeView",
                new Class[]{Activity.class, String.class},
                new Object[]{cxt, id});
    }

    /**
     * The plugin calls this handler directly, without going through mainHandler, so listener code
     * runs on whatever thread the plugin uses.
     */
    static void setDownloadListener(String id, PluginResultHandler handler) {
        requireHandlerReady();
        invokeAdService("setDownloadListener",
                new Class[]{String.class, PluginResultHandler.class},
                new Object[]{id, handler});
    }

    public static interface InitializeListener {
        void onInitializeFinish();
    }

    public static interface PromotionAdEventListener {
        void onAdReady();

        void onAdFailed();

        void onAdPresent();

        void onAdDismiss();

        /**
         * actionUrl is the message text left after removing the "onAdActionCallback|" prefix.
         */
        void onAdActionCallback(String actionUrl);
    }

    public static interface BannerAdEventListener {
        void onAdReady();

        void onAdFailed();

        void onAdActionCallback(String actionUrl);
    }

    public static interface AdListEventListener {
        void onAdDismiss();
    }

    public interface ValretixNativeAdListener {
        void onValretixNativeGroupSuccess(ValretixGroupNativeAd adInfo);
        void onValretixNativeGroupError(String message);
    }

    /**
     * Show and click are told apart by the result status, OK and ERROR respectively, as set up in
     * createNativeGroupAds.
     */
    public interface ValretixNativeAdEventListener {
        void onValretixNativeAdEventShow(ValretixNativeAd adInfo);
        void onValretixNativeAdEventClick(ValretixNativeAd adInfo);
    }

}

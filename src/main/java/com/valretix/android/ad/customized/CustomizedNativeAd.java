/*
 * Holds one native ad's data and drives its display and tracking. createTemplateView and
 * createSecondaryView build views through NativeTemplateFactory and keep them, so refreshViews can
 * later redraw both through AdPlugin.post once the product's package is installed. attachToView
 * must be called before onClick. It stores the container, reports an impression (code 2) on the
 * first attach only, and notifies attach listeners. onClick with no container is ignored.
 * Otherwise it reports a click (code 4) when more than 3 s have passed, hands the click to
 * ActionManager and notifies the listeners. toOpenNativeAd copies the fields out with a download
 * state taken from the product's click-type JSON.
 */
package com.valretix.android.ad.customized;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.android.ad.AdConfig;
import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.action.ActionManager;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.bean.SourceProduct;
import com.valretix.lib.security.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 自定义原生广告
 */
public final class CustomizedNativeAd {

  private static final String TAG = "NativeAd";

  private static final float LOW_RATIO = 1.775f;
  private static final float HIGH_RATIO = 6.400f;

  public String slotId;
  public String placementId;
  public String adId;
  public String title;
  public String description;
  public String iconUrl;
  public String imageUrl;
  public String url;
  public float rating;
  public int playerCount;
  public int width;
  public int height;
  /**
   * Read by refreshViews, the analytics and click calls, and queryDownloadState.
   */
  public Product product;

  private int templateStyle;
  private ViewGroup container;
  /**
   * Duplicates and nulls can be added; nulls are skipped when listeners are notified.
   */
  private List<ViewAttachListener> attachListeners = new ArrayList<>();
  /**
   * Kept unique by reference but never invoked here; other code reads them through
   * getClickListeners.
   */
  private List<TemplateStateListener> clickListeners = new ArrayList<>();
  /**
   * Kept so refreshViews can redraw whichever views were created.
   */
  private NativeTemplateView templateView;

  private NativeTemplateView secondaryTemplateView;
  /**
   * Picks a template for this ad: 1 without a positive size or without an image. Otherwise the
   * quotient is compared with the two ratios. For 640x100 the quotient is 6.4, nearer 6.4 than
   * 1.775, giving style 2. For 1280x720 it is 1.78, giving style 3.
   */
  public final View createTemplateView(Activity context) {
    int style;
    if (width > 0 && height > 0) {
      // The float cast matters: integer division would turn 1280/720 into 1.
      float ratio = (float) width / height;
      // Because the test is a strict >, a ratio exactly midway (4.0875) goes to style 3. For
      // 400x100 the ratio is 4.0, which is 2.225 from 1.775 and 2.4 from 6.4, so the result is
      // style 3.
      if (Math.abs(ratio - LOW_RATIO) > Math.abs(ratio - HIGH_RATIO)) {
        style = 2;
      } else {
        style = 3;
      }
    } else {
      style = 1;
    }
    // Checked after the ratio, so a missing image overrides any size.
    if (imageUrl == null) {
      style = 1;
    }
    templateView = (NativeTemplateView) NativeTemplateFactory.createTemplate(context, style, this);
    return templateView;
  }

  public final View createSecondaryView(Activity context) {
    // Always style 1, whatever the ad's size or image.
    secondaryTemplateView = (NativeTemplateView) NativeTemplateFactory.createTemplate(context, 1, this);
    return secondaryTemplateView;
  }

  public final void refreshViews() {
    // Nothing to redraw until at least one template view exists.
    if ((null == templateView) && (null == secondaryTemplateView)) {
      return;
    }

    Context context = AdPlugin.getInstance().getApplicationContext();

    // Redraws only when the product's package is installed; with a null product nothing happens.
    if (product != null && DisplayUtil.isAppInstalled(context, product.product_package)) {
      AdPlugin.getInstance().post(new Runnable() {
        @Override
        public void run() {
          // Both fields are read again when the posted task runs, so each is null-checked there.
          if (templateView != null) {
            templateView.refresh();
          }
          if (secondaryTemplateView != null) {
            secondaryTemplateView.refresh();
          }
        }
      });
    }
  }

  /**
   * 点击事件间隔超过3秒才算点击
   */
  private long lastClickTime;
  /**
   * A click is reported only when the gap strictly exceeds 3000 ms.
   */
  private static long CLICK_INTERVAL_MS = 3000L;

  /**
   * Never reset, not even by detachView, so each instance reports at most one impression.
   */
  private boolean attached;
  public final void attachToView(ViewGroup group) {
    if (group == null) {
      throw new IllegalStateException("group not null");
    }
    if (!attached) {
      attached = true;
      AdPlugin.getInstance().adAnalysis(2, SourceProduct.fromProduct(product, placementId, 5, 0));
      for (ViewAttachListener listener : attachListeners) {
        if (null != listener) {
          listener.onAttached(this);
        }
      }
    }
    // Replaced on every call, so a second attach moves the container without a second impression.
    container = group;
  }

  /**
   * Undoes attachToView: the container is dropped, so clicks are ignored again.
   */
  public final void detachView() {
    container = null;
  }

  public final void onClick() {
    if (null == container) {
      if (AdConfig.debugEnabled) {
        Log.d(TAG, "Had you call attachToView(ViewGroup)?");
      }
      return;
    }

    // On the first click lastClickTime is 0, so the interval is the whole epoch time and the click
    // is counted.
    long intervalMs = System.currentTimeMillis() - lastClickTime;

    // Clicks at 0, 2000 and 4000 ms report only the first. Each gap is measured from the previous
    // click, counted or not, because lastClickTime is updated at the end.
    if (intervalMs > CLICK_INTERVAL_MS) {
      // 大于3秒点击才算
      AdPlugin.getInstance().adAnalysis(4, SourceProduct.fromProduct(product, placementId, 5, 0));
    } else {
      if (AdConfig.debugEnabled) {
        Log.w(TAG, "id:" + adId + " click interval is " + intervalMs + " more than " + CLICK_INTERVAL_MS);
      }
    }

    // Runs on every click with a container, even one too soon to be reported; the callback ignores
    // the result.
    ActionManager.getInstance().handleClick(SourceProduct.fromProduct(product, placementId, 5, 0),
        new ActionManager.ActionCallback() {
          @Override
          public void onResult(String msg) {
          }
        });

    for (ViewAttachListener listener : attachListeners) {
      if (null != listener) {
        listener.onClicked(this);
      }
    }
    lastClickTime = System.currentTimeMillis();
  }

  /**
   * Same ratio rule as createTemplateView but without the image check.
   */
  private static int computeTemplateStyle(int width, int height) {
    if (width > 0 && height > 0) {
      float ratio = (float) width / height;
      if (Math.abs(ratio - LOW_RATIO) > Math.abs(ratio - HIGH_RATIO)) {
        return 2;
      }
      return 3;
    }
    return 1;
  }

  public static void warmUp() {
  }

  /**
   * Plain field copy plus a computed download_state.
   */
  public final OpenNativeAd toOpenNativeAd() {
    OpenNativeAd openNativeAd = new OpenNativeAd();
    openNativeAd.id = adId;
    openNativeAd.title = title;
    openNativeAd.des = description;
    openNativeAd.icon = iconUrl;
    openNativeAd.image = imageUrl;
    openNativeAd.players = playerCount;
    openNativeAd.url = url;
    openNativeAd.rate = rating;
    openNativeAd.width = width;
    openNativeAd.height = height;
    openNativeAd.download_state = queryDownloadState();
    return openNativeAd;
  }

  /**
   * Starts at 1, and any failure (bad JSON, missing file_md5, non-numeric state) also yields 1. A
   * state is looked up only when the JSON has inner_install_manage, using its file_md5 and this
   * ad's url.
   */
  public final int queryDownloadState() {
    int download_state = 1;

    // TextUtils.isEmpty treats both null and "" as empty, so the product-level value is used then.
    String click_type_object = TextUtils.isEmpty(product.ad_info_detail.ad_click_type_object) ?
        product.click_type_object : product.ad_info_detail.ad_click_type_object;

    try {
      JSONObject object = new JSONObject(click_type_object);
      if (object.has("inner_install_manage")) {
        // A non-object value throws ClassCastException, which the catch turns into state 1.
        JSONObject inner_install_manage = (JSONObject) object.get("inner_install_manage");
        String md5 = inner_install_manage.getString("file_md5");
        download_state = Integer.parseInt(AdPlugin.getInstance().getDownloadState(md5, url));
      }
    } catch (Exception e) {
      if (AdConfig.debugEnabled) {
        e.printStackTrace();
      }
      download_state = 1;
      e.printStackTrace();
    }

    return download_state;
  }

  /**
   * onAttached fires only on the first attachToView; onClicked fires on every onClick that has a
   * container.
   */
  public interface ViewAttachListener {
    void onAttached(CustomizedNativeAd nativeAd);
    void onClicked(CustomizedNativeAd nativeAd);
  }

  public interface TemplateStateListener {
    void onInflated();
    void onAttached();
    void onDetached();
    void onRelease();
    void onError(String msg);
  }

  public final void addAttachListener(ViewAttachListener listener) {
    attachListeners.add(listener);
  }

  public final void addClickListener(TemplateStateListener listener) {
    // The same listener instance added twice is stored once.
    if (!hasClickListener(listener)) {
      clickListeners.add(listener);
    }
  }

  private boolean hasClickListener(TemplateStateListener listener) {
    for (TemplateStateListener l : clickListeners) {
      if (listener == l) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the internal list itself, so callers' changes alter the registrations.
   */
  public final List<TemplateStateListener> getClickListeners() {
    return clickListeners;
  }
}

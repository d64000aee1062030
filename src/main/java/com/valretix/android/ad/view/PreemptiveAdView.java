/*
 * Shows an image ad in a popup window: a border image, the ad picture inside it and a close button
 * pinned to the border's corner. Both display paths hand a product to showAd, which reports it
 * loaded and calls bindProduct; bindProduct loads the border, and the border loader then requests
 * the ad image. The image's load callback sizes the layout and calls show. show refuses to appear
 * once the time since construction exceeds the plugin timeout, and schedules an automatic hide
 * when the product sets a show time. GIF images animate through frameUpdater, which reposts itself
 * on the shared handler until hide, or a refused show, removes it.
 */
package com.valretix.android.ad.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valretix.android.ad.AdConfig;
import com.valretix.android.ad.AdFiles;
import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.action.ActionManager;
import com.valretix.android.ad.action.ActionManager.ActionCallback;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.bean.SourceProduct;
import com.valretix.android.ad.graphics.GifDrawable;
import com.valretix.android.ad.image.ImageLoader;
import com.valretix.android.ad.image.ImageLoader.ImageSize;
import com.valretix.android.ad.image.ImageLoader.LoadListener;
import com.valretix.android.ad.provider.AdLoadListener;
import com.valretix.android.ad.provider.AdProvider;
import com.valretix.android.ad.provider.ProviderManager;
import com.valretix.android.ad.style.AdStyleConfigProvider;
import com.valretix.android.ad.style.PreemtiveStyle;
import com.valretix.lib.security.DisplayUtil;

/**
 * Builds on AdPopupWindow's activity, adPlugin, contentLayout, container, handler, listener,
 * styleConfig and isCanceled members, and overrides its initContent, display, show, hide and
 * requestAd.
 */
public final class PreemptiveAdView extends AdPopupWindow {

  /**
   * Given to borderImage so the RelativeLayout rules for the cancel button can anchor to it; it
   * must stay unique among contentLayout's children.
   */
  private static final int CLOSE_BUTTON_ID = 101;
  private static final String TAG = "PreemptiveAdView";

  ImageView adImage;
  private ImageView borderImage;
  private TabButton cancelButton;

  private Product product;

  /**
   * Static, so every instance shares them and the most recent initContent wins; loadAdImage
   * multiplies them by the product's scale when the image arrives.
   */
  public static int leftMargin;
  public static int topMargin;
  public static int rightMargin;
  public static int bottomMargin;

  /**
   * Unscaled close-button edge; layoutCancelButton multiplies it by the product's scale.
   */
  private static final int BUTTON_SIZE = 40;
  private static final int BUTTON_OFFSET = 15;
  private static final int LOGO_WIDTH = 43;
  private static final int LOGO_HEIGHT = 43;
  private static final int ICON_WIDTH = 23;
  private static final int ICON_HEIGHT = 23;
  private static final int PADDING_X = 20;
  private static final int PADDING_Y = 20;
  private static final int INNER_WIDTH = 35;
  private static final int INNER_HEIGHT = 35;
  private static final int MARGIN = 10;

  RelativeLayout adContainer;

  String placeId;
  int adType;
  /**
   * elapsedRealtime milliseconds at construction, the starting point for show's timeout check.
   */
  private long startTime = 0;
  /**
   * Picks the cached-product path in display and is passed to the provider as its prepared flag.
   */
  private boolean useCache;

  public PreemptiveAdView(Activity activity, int adType,
      String placeId, boolean useCache) {
    super(activity, adType);
    this.placeId = placeId;
    this.adType = adType;
    this.startTime = SystemClock.elapsedRealtime();
    this.useCache = useCache;
  }

  @Override
  public final void initContent() {

    adContainer = new RelativeLayout(this.activity);
    RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    this.contentLayout.addView(adContainer, containerParams);

    int orientation = DisplayUtil.getOrientation(activity);
    // Orientation 1 takes the same branch that chooses the portrait border in loadBorder, so these
    // insets match that border's frame.
    if (orientation == 1) {
      leftMargin = 38;
      topMargin = 58;
      rightMargin = 38;
      bottomMargin = 58;
    } else {
      leftMargin = 50;
      topMargin = 35;
      rightMargin = 50;
      bottomMargin = 35;
    }

    adImage = new ImageView(activity);
    adImage.requestFocus();
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    // Provisional wrap-content params; loadAdImage replaces them with margin-inset match-parent
    // params once the picture loads.
    adContainer.addView(adImage, layoutParams);

    borderImage = new ImageView(this.activity);
    borderImage.setId(CLOSE_BUTTON_ID);
    RelativeLayout.LayoutParams borderParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    borderParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    // Added after adContainer, so the border draws over the ad image, and the cancel button, added
    // last, draws over both.
    this.contentLayout.addView(this.borderImage, borderParams);

    this.cancelButton = new TabButton(this.activity);
    this.cancelButton.requestFocus();
    this.cancelButton.setBackgrounds(
        this.adPlugin.getDrawable("valretix_btn_cancel_normal.png"),
        this.adPlugin.getDrawable("valretix_btn_cancel_down.png"));
    RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(
        BUTTON_SIZE, BUTTON_SIZE);
    // Aligned right and top on the border image, which pins the button to its top-right corner.
    cancelParams.addRule(RelativeLayout.ALIGN_RIGHT, CLOSE_BUTTON_ID);
    cancelParams.addRule(RelativeLayout.ALIGN_TOP, CLOSE_BUTTON_ID);
    this.contentLayout.addView(this.cancelButton, cancelParams);

  }

  private void bindProduct(Product product) {
    // A product without details is dropped silently here, so no image load starts and show is
    // never reached.
    if (product == null || product.ad_info_detail == null) {
      return;
    }
    this.product = product;
    // loadBorder ends by calling loadAdImage, so this one call starts both image loads.
    loadBorder(this.product);
    layoutCancelButton(this.product);

    adImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Disabling the tapped view stops a second tap from repeating the analytics event and the
        // action.
        view.setEnabled(false);
        hide();
        AdPlugin.getInstance().adAnalysis(4,
            SourceProduct.fromProduct(product, placeId, 1, adType));
        // A failed action is reported to the listener as onAdFailed with the action's error text,
        // after the popup has already been hidden.
        ActionManager.getInstance().performAction(SourceProduct
                .fromProduct(product, placeId, 1, adType),
            new ActionCallback() {
              @Override
              public void onResult(String errStr) {
                if (listener != null) {
                  listener.onAdFailed(errStr);
                }
              }
            });
      }
    });

    this.cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        view.setEnabled(false);
        // A close only hides the popup and records event 3; the listener is not notified here.
        PreemptiveAdView.this.hide();
        AdPlugin.getInstance().adAnalysis(3,
            SourceProduct.fromProduct(product, placeId, 1, adType));
      }
    });

    // Returning false consumes no key, so every key event, back included, keeps its default
    // handling.
    container.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View view,
          int keyCode, KeyEvent event) {
        return false;
      }
    });
  }

  private void layoutCancelButton(Product product) {
    // For example, a scale of 1.5 gives a 60 by 60 button, still aligned to the border's top-right
    // corner.
    float scale = AdFiles.getScale(product.ad_info_detail.screen_ratio);
    RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(
        (int) (BUTTON_SIZE * scale), (int) (BUTTON_SIZE * scale));
    cancelParams.addRule(RelativeLayout.ALIGN_RIGHT, CLOSE_BUTTON_ID);
    cancelParams.addRule(RelativeLayout.ALIGN_TOP, CLOSE_BUTTON_ID);
    this.contentLayout.updateViewLayout(this.cancelButton, cancelParams);
  }

  private void loadAdImage(Product product) {
    if (product == null) {
      return;
    }
    // Reads ad_info_detail without a null check; bindProduct's check is what keeps this safe.
    float scale = AdFiles.getScale(product.ad_info_detail.screen_ratio);
    LoadListener loadListener = new LoadListener() {
      @Override
      public void onLoaded(Bitmap bitmap, String filepath) {
        // A missing or recycled bitmap leaves the popup unshown, because show is only called at
        // the end of this callback.
        if ((bitmap == null) || (bitmap
            .isRecycled())) {
          return;
        }
        // A GIF is decoded again from the file path rather than from the bitmap, set as the
        // background, and animated by posting frameUpdater; other images are wrapped as the view's
        // image.
        if (AdFiles.getExtension(filepath).equals("gif")) {
          gifStartTime = System.currentTimeMillis();
          frameDrawable = GifDrawable
              .fromFile(activity.getResources(), filepath);
          handler.post(frameUpdater);
          adImage.setBackgroundDrawable(frameDrawable);
        } else {
          frameDrawable = new BitmapDrawable(activity.getResources(),
              bitmap);
          adImage.setImageDrawable(frameDrawable);
        }
        int[] size = AdFiles.getAdSize();

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
        // With the portrait left inset of 38 and a scale of 1.5, the left margin becomes 57
        // pixels.
        layoutParams.leftMargin = (int) (PreemptiveAdView.leftMargin * scale);
        layoutParams.topMargin = (int) (PreemptiveAdView.topMargin * scale);
        layoutParams.rightMargin = (int) (PreemptiveAdView.rightMargin * scale);
        layoutParams.bottomMargin = (int) (PreemptiveAdView.bottomMargin * scale);
        adContainer.updateViewLayout(adImage, layoutParams);

        // The container takes the ad size times the scale, so the inset image fills that box minus
        // its scaled margins.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            (int) (scale * size[0]), (int) (scale * size[1]));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentLayout.updateViewLayout(adContainer, params);
        // Showing waits until the picture is in place, so the popup never appears empty.
        show();
      }
    };
    // The request size equals the container size computed in the callback, so the loader can
    // return a bitmap at display size.
    ImageSize size = new ImageSize();
    int[] realSize = AdFiles.getAdSize();
    size.width = (int) (realSize[0] * scale);
    size.height = (int) (realSize[1] * scale);
    ImageLoader.getInstance(this.activity)
        .loadImageWithSize(product.ad_info_detail.ad_pic_url, size,
            loadListener);
  }

  private void loadBorder(Product product) {
    if (product == null) {
      return;
    }
    int orientation = DisplayUtil.getOrientation(activity);
    String borderName = null;
    if (orientation == 1) {
      borderName = "valretix_border_portrait.png";
    } else {
      borderName = "valretix_border_landscape.png";
    }
    float ratio = product.ad_info_detail.screen_ratio;
    // Screen size times the product's ratio is used only as the cache key, together with the
    // border name; the bitmap itself is scaled by getScale.
    int[] size = DisplayUtil.getScreenSize(this.activity);
    int width = (int) (size[0] * ratio);
    int height = (int) (size[1] * ratio);
    Bitmap bitmap = ImageLoader.getInstance(this.activity).getBitmap(width, height,
        borderName);
    if (bitmap == null) {
      // On a cache miss the plugin drawable is drawn into a bitmap at its intrinsic size.
      Drawable drawable = this.adPlugin.getDrawable(borderName);
      Bitmap source = null;
      if (drawable != null) {
        // An opaque drawable gets RGB_565, which has no alpha channel; anything else gets
        // ARGB_8888 to keep transparency.
        source = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
            drawable.getIntrinsicHeight(),
            drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(source);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
            drawable.getIntrinsicHeight());
        drawable.draw(canvas);
      }
      if (source == null) {
        bitmap = null;
      } else {
        float scale = AdFiles.getScale(ratio);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap scaled = Bitmap
            .createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight(), matrix, false);
        // The unscaled copy is recycled once the scaled one exists; only the scaled bitmap is
        // cached and shown.
        source.recycle();
        ImageLoader.getInstance(this.activity)
            .putBitmap(width, height, scaled, borderName);
        bitmap = scaled;
      }
    }

    // With no bitmap the border view keeps whatever image it had, but the layout and the ad image
    // load still go ahead.
    if (bitmap != null) {
      this.borderImage.setImageBitmap(bitmap);
    }
    RelativeLayout.LayoutParams borderParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    borderParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    this.contentLayout.updateViewLayout(this.borderImage, borderParams);
    loadAdImage(product);
  }

  private Product filterByScreen(Product product) {
    if (product == null || product.ad_info_detail == null) {
      return null;
    }
    int screen = AdFiles.getScreenType(activity);
    // A product whose screen_type is 2 passes on every screen; any other value must equal the
    // device's screen type.
    if (screen == product.ad_info_detail.screen_type
        || product.ad_info_detail.screen_type == 2) {
      return product;
    }
    return null;
  }

  /**
   * Null, detail-less or invalid products end the ad with onAdClosed; a valid one reports
   * onAdLoaded before any image has loaded.
   */
  private void showAd(Product product) {
    if (product == null || product.ad_info_detail == null) {
      if (listener != null) {
        listener.onAdClosed();
      }
      return;
    }
    if (!product.ad_info_detail.isValid()) {
      if (listener != null) {
        listener.onAdClosed();
      }
      return;
    }
    if (listener != null) {
      listener.onAdLoaded();
    }
    bindProduct(product);
  }

  /**
   * Every gradient stop is white, so the result is a plain white rectangle with corners rounded by
   * PADDING_X, 20 pixels.
   */
  private static Drawable createBackground() {
    int[] colors = new int[]{Color.WHITE, Color.WHITE, Color.WHITE};
    GradientDrawable background = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM, colors);
    background.setCornerRadius(PADDING_X);
    return background;
  }

  private Drawable loadDrawable(String filePath) {
    return this.adPlugin.getDrawable(filePath);
  }

  @Override
  protected final void show() {
    if (this.isCanceled) {
      Log.w(TAG, "canceled");
      // Not shown, so never hidden: a GIF's frames stop here.
      handler.removeCallbacks(frameUpdater);
      return;
    }

    // Read once into a local so the checks and the analytics call below all use the same product.
    Product product = this.product;
    if (product == null)
      return;

    // The budget covers everything since construction, provider fetch and image loads included; a
    // late ad is dropped rather than shown.
    long realShowTime = SystemClock.elapsedRealtime() - startTime;
    if (realShowTime > AdPlugin.getInstance().getTimeout()) {
      Log.w(TAG,
          "time out,speed " + realShowTime + " millisecond,over the timeout setting of "
              + AdPlugin.getInstance().getTimeout());
      handler.removeCallbacks(frameUpdater);
      return;
    }
    // show_time is in seconds, so a value of 5 schedules hide after 5000 ms; zero or less leaves
    // the ad up until closed.
    final long time = product.ad_info_detail.show_time;
    if (time > 0) {
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          PreemptiveAdView.this.hide();
        }
      }, time * 1000);
    }

    super.show();
    // Event 2 is recorded only after the popup has actually been shown.
    AdPlugin.getInstance().adAnalysis(2,
        SourceProduct.fromProduct(product, placeId, 1, adType));
  }

  @Override
  public final void display() {
    // The cached path filters by screen type before showing, and ends the ad with onAdClosed when
    // nothing is cached or nothing fits.
    if (useCache) {
      Product product = ProviderManager.getCachedProduct(1, adType,
          placeId);
      this.product = filterByScreen(product);
      if (this.product != null) {
        showAd(this.product);
      } else {
        if (listener != null) {
          listener.onAdClosed();
        }
      }
    } else {
      // Without the cache the superclass display runs; products from requestAd's provider reach
      // showAd without the screen filter.
      super.display();
    }
  }

  @Override
  public final void hide() {
    super.hide();
    // frameUpdater reposts itself forever, so this removal (or show's, for an ad never shown)
    // is the only thing that stops it.
    handler.removeCallbacks(frameUpdater);
  }

  long gifStartTime;
  Drawable frameDrawable;
  // Advances the GIF frame level every 10 ms until the view is hidden.
  Runnable frameUpdater = new Runnable() {
    @Override
    public void run() {
      long currentTimeMillis = System.currentTimeMillis();
      // Elapsed milliseconds divided by 10 and wrapped at 10000 keep the level in Drawable's 0 to
      // 10000 range; after 12345 ms the level is 1234, and it restarts after 100 seconds.
      int time = (int) ((currentTimeMillis - gifStartTime) / 10 % 10000);
      // setLevel returns true only when the level changed, so the view is invalidated just for new
      // frames; postInvalidate also works off the UI thread.
      if (frameDrawable.setLevel(time)) {
        adImage.postInvalidate();
      }
      handler.postDelayed(frameUpdater, 10);
    }
  };

  /**
   * Same cache-or-render-and-scale steps as loadBorder's inline path: look up by screen size times
   * ratio, otherwise draw the plugin drawable, scale it by getScale, recycle the source and cache
   * the result.
   */
  private Bitmap loadScaledBitmap(float ratio, String filePath) {
    int[] size = DisplayUtil.getScreenSize(this.activity);
    int width = (int) (size[0] * ratio);
    int height = (int) (size[1] * ratio);
    Bitmap bitmap = ImageLoader.getInstance(activity).getBitmap(width, height,
        filePath);
    if (bitmap != null) {
      return bitmap;
    }
    Drawable drawable = this.adPlugin.getDrawable(filePath);
    Bitmap source = null;
    if (drawable != null) {
      source = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
          drawable.getIntrinsicHeight(),
          drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
              : Bitmap.Config.RGB_565);
      Canvas canvas = new Canvas(source);
      drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
          drawable.getIntrinsicHeight());
      drawable.draw(canvas);
    }
    if (source == null) {
      return null;
    }
    float scale = AdFiles.getScale(ratio);
    Matrix matrix = new Matrix();
    matrix.postScale(scale, scale);
    Bitmap scaled = Bitmap
        .createBitmap(source, 0, 0, source.getWidth(),
            source.getHeight(), matrix, false);
    source.recycle();
    ImageLoader.getInstance(this.activity)
        .putBitmap(width, height, scaled, filePath);

    return scaled;
  }

  /**
   * Scales srcBitmap by getScale(ratio) and caches it under size's width and height; the source is
   * recycled, so callers must not use it afterwards.
   */
  private Bitmap scaleAndCacheBitmap(Bitmap srcBitmap, float ratio,
      String filePath, int[] size) {
    if (srcBitmap == null) {
      return null;
    }
    float scale = AdFiles.getScale(ratio);
    Matrix matrix = new Matrix();
    matrix.postScale(scale, scale);
    Bitmap scaled = Bitmap
        .createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
            srcBitmap.getHeight(), matrix, false);
    srcBitmap.recycle();
    ImageLoader.getInstance(this.activity).putBitmap(size[0], size[1],
        scaled, filePath);
    return scaled;
  }

  @Override
  protected final void requestAd(int adType) {
    // The style config is fetched with a fresh PreemtiveStyle for this ad type and place, before
    // the provider is created.
    this.styleConfig = AdStyleConfigProvider
        .getInstance(this.activity)
        .getConfig(adType, this.placeId, 1, new PreemtiveStyle());
    AdProvider adProvider = ProviderManager
        .createProvider(1, adType, this.placeId);
    adProvider.setPrepared(useCache);
    adProvider.setListener(new AdLoadListener() {
      @Override
      public void onAdFailed() {
        // A provider failure is reported as onAdClosed, not onAdFailed.
        if (listener != null) {
          listener.onAdClosed();
        }
      }

      @Override
      public void onAdLoaded(Product product) {
        showAd(product);
      }

      @Override
      public void onProductSelected(Product product) {
        // Selecting no product ends the ad; a selected product only gets a debug log, and showing
        // waits for onAdLoaded.
        if (listener != null && product == null) {
          listener.onAdClosed();
        }
        if (AdConfig.debugEnabled) {
          Log.e(TAG,
              product == null ? "load ad_info_detail failed"
                  : product.product_name + "product is load");
        }
      }
    });
  }

}

/*
 * Builds an ad banner: a scaled frame holds a ViewSwitcher and a corner icon, and subclasses fill
 * it through setupLayout, bindProduct and showFallback. Provider callbacks are turned into
 * messages for a main-looper Handler, so binding and animation run on the main thread. Once a
 * product is bound, the handler schedules a carousel tick after the interval in the plugin's
 * global config. Each tick taken while the window is visible bumps index and loads again. The
 * fields product, index and needCarousel are shared by the constructor, the handler, the click
 * listener and the attach handling.
 */
package com.valretix.android.ad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.valretix.util.anim.AnimationManager;
import com.valretix.android.ad.AdConfig;
import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.action.ActionManager;
import com.valretix.android.ad.anim.AnimationPairListener;
import com.valretix.android.ad.bean.AdServerConfig;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.bean.SourceProduct;
import com.valretix.android.ad.provider.AdLoadListener;
import com.valretix.android.ad.provider.AdProvider;
import com.valretix.android.ad.provider.ProviderManager;
import com.valretix.android.ad.style.AdStyleConfig;
import com.valretix.android.ad.style.AnimationConfig;
import com.valretix.common.bean.SizeInfo;
import com.valretix.lib.security.DisplayUtil;

/**
 * BaseBannerView Banner广告的基类
 */
abstract class BaseBannerView extends RelativeLayout {
	
	private static final String TAG = "BaseBannerView";

	
	/**
	 * Design size in unscaled units; every dimension is multiplied by DisplayUtil.getMinScale, so
	 * with a scale of 2 the banner area is 960 by 150 pixels.
	 */
	private static int baseWidth = 480;
	private static int baseHeight = 75;

	
	/**
	 * MSG_CHECK_CAROUSEL schedules MSG_CAROUSEL, which loads again, which leads back to
	 * MSG_SHOW_PRODUCT or MSG_FALLBACK.
	 */
	private static final int MSG_CAROUSEL = 1001;
	private static final int MSG_CHECK_CAROUSEL = 1002;
	private static final int MSG_FALLBACK = 1003;
	private static final int MSG_SHOW_PRODUCT = 1004;

	protected int type;

	protected String placement;
	Product product;// <== Banner当前展示的广告对象
	protected Context context;
	protected ViewSwitcher switcher;// <== 用于动画切换的ViewSwitcher容器
	protected AdStyleConfig styleConfig;

	private AnimationManager animationHelper;// <== 动画辅助类，用于动态生成Animation Pair
	private boolean needCarousel;// <== Banner是否需要轮播
	private int reserved;
	/**
	 * Counts carousel ticks that actually reloaded; it grows only when the window was visible.
	 */
	int index;
	AdListener listener;// <== Banner状态回调监听
	
	
	private BaseBannerView(Context context, int type, String placement) {
		this(context, type, placement, null);
	}

	/**
	 * 创建一个新的{@code BannerView}
	 */
	public BaseBannerView(Context context, int type, String placement, AdListener listener) {
		// Uses a 20000 ms carousel interval.
		this(context, type, placement, 20000L, listener);
	}

	/**
	 * 创建一个新的{@code BannerView}
	 */
	public BaseBannerView(Context context, int type, String placement, long carouselInterval, AdListener listener) {
		super(context);
		this.context = context;
		this.type = type;
		this.placement = placement;
		this.listener = listener;
		setClickable(true);

		
		// Values under 15000 ms fall back to 20000: 10000 becomes 20000, while 15000 and 30000 are
		// kept.
		long configInterval = carouselInterval < 15000 ? 20000 :carouselInterval;
		
		// 仅当Adserver返回的轮播间隔为默认值(20000)时，才使用手动配置的间隔
		long serverInterval = AdPlugin.getInstance().getGolbalConfig().carousel_interval;
		// The value goes into the config object that MSG_CHECK_CAROUSEL reads, so it sets the
		// delay before each reload.
		if(serverInterval == 20000L)
			AdPlugin.getInstance().getGolbalConfig().carousel_interval = configInterval;

		// initLayout must run first so the switcher exists when the subclass's setupLayout fills
		// it.
		initLayout(context);
		setupLayout(context);

		// Type 4 never calls loadAd here, so no product arrives and no carousel is scheduled from
		// the constructor.
		if (type == 4) {
			// 该类型不轮播，也不响应点击
			setNeedCarousel(false);
			setFocusable(false);
			setClickable(false);
		} else
			loadAd();
	}

	/**
	 * The banner stays hidden until the first animateSwitch makes it visible.
	 */
	private void initLayout(Context context) {
		// 默认不显示
		 setVisibility(GONE);

		float min = DisplayUtil.getMinScale(this.context);

		RelativeLayout parent = new RelativeLayout(context);
		RelativeLayout.LayoutParams parent_param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				(int) (baseHeight * min));
		parent.setBackgroundColor(Color.parseColor("#404040"));
		// The child is centered in a full-width parent so the scaled 480 by 75 area stays in the
		// middle, and the parent's color fills the sides.
		final RelativeLayout child = new RelativeLayout(context);
		RelativeLayout.LayoutParams child_params = new RelativeLayout.LayoutParams(
				(int) (baseWidth * min), 
				(int) (baseHeight * min));
		child_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		switcher = new ViewSwitcher(context);
		switcher.setId(100001);
		// The first view shown also runs the in-animation.
		switcher.setAnimateFirstView(true);
		
		RelativeLayout.LayoutParams switcher_params = new RelativeLayout.LayoutParams(
				(int) (baseWidth * min), 
				(int) (baseHeight * min));
		
		child.addView(switcher,switcher_params);
		parent.addView(child, child_params);

		ImageView valretix = new ImageView(context);
		valretix.setBackgroundDrawable(AdPlugin.getInstance().getDrawable("valretix_icon.png"));

		RelativeLayout.LayoutParams valretix_params = new RelativeLayout.LayoutParams(
				(int) (30 * min), 
				(int) (15 * min));
		valretix_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		valretix_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		// Added after the switcher, so the icon, 30 by 15 scaled units at the child's bottom
		// right, is drawn over it.
		child.addView(valretix, valretix_params);

		addView(parent, parent_param);
	}

	public int getType() {
		return type;
	}

	public void setNeedCarousel(boolean need) {
		this.needCarousel = need;
	}

	public boolean isNeedCarousel() {
		return needCarousel;
	}

	public int getIndex() {
		return index;
	}


protected abstract void setupLayout(Context context);
	
	protected abstract void bindProduct(Product product);

	protected abstract void showFallback();

	/**
	 * Picks a provider and registers a listener whose callbacks only post messages to the handler
	 * or notify the banner listener.
	 */
	final void loadAd() {
		AdProvider provider = null;
		if (type == 4) {
			// Type 4 asks the provider for its own type; every other type uses 10.
			provider = ProviderManager.createProvider(2, type, placement);
		} else {
			provider = ProviderManager.createProvider(2, 10, placement);
		}
		provider.setListener(new AdLoadListener() {
			@Override
			public void onAdLoaded(final Product product) {
				// A product counts only if its detail exists and reports itself valid; otherwise
				// the listener hears onAdClosed and the subclass shows its fallback.
				if (product != null && product.ad_info_detail != null &&
						product.ad_info_detail.isValid()) {
					if (listener != null) {
						listener.onAdLoaded();
					}
					Message msg =new Message();
					msg.obj = product;
					msg.what = MSG_SHOW_PRODUCT;
					handler.sendMessage(msg);
				} else {
					if (listener != null) {
						listener.onAdClosed();
					}
					Message msg = new Message();
					msg.what = MSG_FALLBACK;
					handler.sendMessage(msg);
				}
			}

			@Override
			public void onProductSelected(final Product product) {
				// A selected product goes to the fallback, not to binding; MSG_FALLBACK does not
				// read the product in msg.obj.
				if (product != null && product.ad_info_detail != null) {
					Message msg = new Message();
					msg.obj = product;
					msg.what = MSG_FALLBACK;
					handler.sendMessage(msg);
				} else {
					if (listener != null) {
						listener.onAdClosed();
					}
				}
			}

			@Override
			public void onAdFailed() {
				if (listener != null) {
					listener.onAdClosed();
				}
			}
		});
	}

	/**
	 * Bound to the main looper, so messages posted from provider callbacks on any thread reach the
	 * views on the UI thread.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_PRODUCT:
				Product loaded = (Product) msg.obj;
				// When the carousel returns the ad already shown, the view is left as is and only
				// the next tick is scheduled; with the carousel off, the same ad is bound again.
				if (product != null && product.ad_info_detail.ad_info_id.equals(loaded.ad_info_detail.ad_info_id) && isNeedCarousel()) {
					Log.d(TAG, "retrieve the same data!!!");
					sendEmptyMessage(MSG_CHECK_CAROUSEL);
				} else {
					// bindProduct runs before the field changes, so inside it the product field
					// still holds the previous ad.
					bindProduct(loaded);
					product = loaded;
					bindClickListener(product);
					sendEmptyMessage(MSG_CHECK_CAROUSEL);

					ProviderManager.cacheProduct(2, type, "banner", product);
				}
				break;
			case MSG_CHECK_CAROUSEL:
				// Dropping pending checks keeps only one check queued, even when loads and
				// re-attaches request several.
				removeMessages(MSG_CHECK_CAROUSEL);
				AdServerConfig config = AdPlugin.getInstance().getGolbalConfig();
				if(AdConfig.debugEnabled)
					Log.e(TAG,config.toString());
				if (config.carousel && isNeedCarousel()) {
					Message cmsg = Message.obtain();
					cmsg.what = MSG_CAROUSEL;
					sendMessageDelayed(cmsg, config.carousel_interval);
				}else{
					if(AdConfig.debugEnabled)
						Log.d(TAG,"config.carousel:"+config.carousel+" and needCarousel:"+isNeedCarousel());
				}
				break;
			case MSG_CAROUSEL:
				// Keeps at most one tick pending, so ticks cannot pile up and reload more than
				// once per interval.
				removeMessages(MSG_CAROUSEL);
				// Nothing loads while the window is hidden. The check reschedules a tick, so the
				// banner retries every interval until it is shown; a banner out of its window
				// stops until it is attached again.
				boolean viewNotVisible = getWindowVisibility() != View.VISIBLE;
				if (viewNotVisible){
					if(AdConfig.debugEnabled)
						Log.d(TAG,"view is not visible!");
					// Without a window token the view is detached, so no check is queued and
					// onAttachedToWindow restarts the cycle.
					if (getWindowToken() != null) {
						sendEmptyMessage(MSG_CHECK_CAROUSEL);
					}
					return;
				}
				index++;
				loadAd();
				break;
			case MSG_FALLBACK:
				showFallback();
				break;
			}
		}
	};

	/**
	 * Receives the in and out animations built for animateSwitch and installs them on the
	 * switcher.
	 */
	private AnimationPairListener animationListener = new AnimationPairListener() {
		@Override
		public void onAnimationPair(Animation inAnimation, Animation outAnimation) {
			switcher.setInAnimation(inAnimation);
			switcher.setOutAnimation(outAnimation);
		}
	};

	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 拦截所有触摸事件，由Banner自身处理点击
		return true;
	}

	/**
	 * A banner attached again after it left its window starts its carousel anew.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Before the first product is bound nothing is scheduled; the first load starts the
		// carousel itself.
		if (product != null) {
			handler.sendEmptyMessage(MSG_CHECK_CAROUSEL);
		}
	}
	
	/**
	 * Replaced for each newly bound product; it captures the product passed in, so a click reports
	 * the ad shown at binding time.
	 */
	private void bindClickListener(final Product product) {
		setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				// Reports event 4 for the product, then hands the same product to ActionManager;
				// the URI in its callback goes to the listener's onAdFailed.
				AdPlugin.getInstance().adAnalysis(4, SourceProduct.fromProduct(
						product, placement, 2, type));
				ActionManager.getInstance().handleClick(SourceProduct.fromProduct(
						product, placement, 2, type),
						new ActionManager.ActionCallback() {
							public final void onResult(String uri) {
								if (BaseBannerView.this.listener != null) {
									BaseBannerView.this.listener.onAdFailed(uri);
								}
							}
						});
			}
		});
	}

	

	/**
	 * A null bitmap gives animateSwitch a size of 0 by 0.
	 */
	protected final void showPlaceholder() {
		showBitmap(null);
	}

	protected final void showBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			animateSwitch(bitmap.getWidth(), bitmap.getHeight());
		} else {
			animateSwitch(0, 0);
		}
	}

	/**
	 * Makes the banner visible, asks AnimationManager for an animation pair sized to the new
	 * content and flips the switcher to its other child.
	 */
	private void animateSwitch(int width, int height) {
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
		}

		// Style 0 and 1000 ms apply when there is no style config or no animation config.
		int style = 0;
		long duration = 1000;
		AnimationConfig config = styleConfig == null ? null : styleConfig.style.animationConfig;
		if (config != null) {
			style = config.animationType;
			duration = config.duration;
		}

		SizeInfo sizeInfo = new SizeInfo(width, height);
		AnimationManager.getInstance(context).createAnimations(style, sizeInfo, animationListener, duration);
		// showNext plays whatever animations the switcher holds at this point.
		switcher.showNext();
	}
}

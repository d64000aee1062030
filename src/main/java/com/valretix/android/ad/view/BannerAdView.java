/*
 * Shows a rotating banner ad inside the ViewSwitcher it inherits from BaseBannerView. bindProduct
 * admits a product only once its picture is cached. bindClickListener then loads a style config
 * into the shared styleConfig field and builds the switcher's next page either as a plain image or
 * as a detailed icon, title and action layout, chosen by ad_info_detail.type. When ImageLoader
 * delivers the bitmap, the callback finds the page's children again through the fixed view IDs
 * below, fills them and reports the display through AdPlugin.adAnalysis. Every page is cast to
 * RelativeLayout, so the factory installed in setupLayout must be in place before any product is
 * bound.
 */
package com.valretix.android.ad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valretix.android.ad.AdFiles;
import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.bean.SourceProduct;
import com.valretix.android.ad.image.ImageLoader;
import com.valretix.android.ad.style.AdStyleConfigProvider;
import com.valretix.android.ad.style.BannerAdDetailedStyle;
import com.valretix.android.ad.style.BannerTextStyleConfig;
import com.valretix.android.ad.style.BaseBannerStyle;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.valretix.lib.security.DisplayUtil;

public final class BannerAdView extends BaseBannerView {
    /**
     * Fixed child IDs let the asynchronous load callbacks find views again with findViewById after
     * the layout method has returned. They only need to be unique within one banner tree, and the
     * builders and the callbacks must use the same constants.
     */
    private static final int ICON_VIEW_ID = 100;
    private static final int TITLE_VIEW_ID = 101;
    private static final int SUBTITLE_VIEW_ID = 102;
    private static final int ACTION_BUTTON_ID = 103;
    private static final int ACTION_TEXT_ID = 104;
    private static final int ACTION_CONTAINER_ID = 105;
    private static final int ARROW_VIEW_ID = 106;
    private static final int DIVIDER_VIEW_ID = 107;
    private static final int DETAIL_LAYOUT_ID = 108;
    private static final int BANNER_IMAGE_ID = 109;
    
    /**
     * Icon edge in dp; it is multiplied by screen density, so at density 3.0 the icon is 180 by
     * 180 px.
     */
    private static final int ICON_SIZE_DP = 60;
    private static final int LOGO_SIZE_DP = 60;

    /**
     * The type argument is not forwarded: the base class always receives the fixed value 10, and
     * the per-ad layout is chosen later from each product's own type.
     */
    public BannerAdView(Context context, int type, String placement, AdListener listener) {
        super(context, 10, placement, listener);
    }

    /**
     * Same as the other constructor, but also passes the carousel interval on to the base class;
     * the type argument is again replaced by 10.
     */
    public BannerAdView(Context context, int type, String placement, long carouselInterval, AdListener listener) {
        super(context, 10, placement, carouselInterval, listener);
    }

    /**
     * Turns carousel rotation on and gives the switcher a factory that makes an empty
     * RelativeLayout for each page. The binding methods cast getNextView() to RelativeLayout, and
     * that cast is only valid because of this factory.
     */
    @Override
    protected final void setupLayout(Context context) {
        super.setNeedCarousel(true);
        this.switcher.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                return new RelativeLayout(BannerAdView.this.context);
            }
        });
    }

    /**
     * 设置Banner的实体内容
     * 
     * @param product
     */
    @Override
    protected final void bindProduct(Product product) {
        // Binds nothing until the detail exists and its picture is cached, so an uncached product
        // leaves the current page unchanged. A null product throws NullPointerException at the
        // field access.
        if (product.ad_info_detail != null && product.ad_info_detail.isPicCached()) {
            bindClickListener(product);
        }
    }
    
    /**
     * Dispatches on the product's detail type: 0 builds a full image banner and 1 builds the
     * detailed layout. Any other value does nothing and leaves styleConfig as it was. In each
     * handled case the config is stored before the page is built, so the load callbacks can read
     * it.
     */
    private void bindClickListener(final Product product) {
        int type = product.ad_info_detail.type;
        switch (type) {
        case 0:
            styleConfig = AdStyleConfigProvider.getInstance(context).getConfig(type, placement, 2, new BaseBannerStyle());
            bindImageBanner(product);
            break;
        case 1:
            AdStyleConfigProvider adStyleConfigProvider = AdStyleConfigProvider.getInstance(context);
            styleConfig = adStyleConfigProvider.getConfig(type, placement, 2, new BannerAdDetailedStyle());
            bindDetailedBanner(product);
            break;
        }
        
    }
    
    /**
     * Image processor handed to the loader in bindImageBanner; it keeps the ad type given at
     * construction and sends each decoded bitmap through prepareBitmap with it.
     */
    final class BitmapTransform implements BitmapProcessor {
        private int type;

        public BitmapTransform(int type) {
            this.type = type;
        }

        @Override
        public Bitmap process(Bitmap bitmap) {
            return prepareBitmap(bitmap, type);
        }

    }

    /**
     * Turns a loaded bitmap into the form the banner shows. Type 0 is stretched to the banner size
     * and every other type goes to AdFiles.toIconBitmap. A null input returns null.
     */
    private Bitmap prepareBitmap(Bitmap bitmap, int type) {
        if (bitmap == null) {
            return null;
        }
        // Type 0 scales x and y separately to exactly 480 by 75 dp, so the aspect ratio is not
        // kept. Example at density 2.0: the target is 960 by 150 px, and a 640 by 200 source gets
        // factors 1.5 and 0.75.
        switch (type) {
        case 0:
            float density = DisplayUtil.getDensity(context);
            int targetHeight = (int) (density * 75);
            int targetWidth = (int) (density * 480);
            if (bitmap == null) {
                return null;
            }
            // If density yields a zero target dimension, the source bitmap is returned unscaled
            // instead of dividing into an empty matrix.
            if (targetWidth != 0 && targetHeight != 0) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                Matrix matrix = new Matrix();
                // Float division is needed here; integer division would truncate a factor such as
                // 960/640 to 1.
                matrix.postScale((float) targetWidth / width, (float) targetHeight / height);
                Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                if (bitmap != null && bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                return result;
            }
            return bitmap;
        // Non-zero types, including those that never reach this view through bindClickListener,
        // get the shared icon treatment.
        default:
            return AdFiles.toIconBitmap(context, bitmap);
        }
    }

    /**
     * Builds an image-only page: it clears the next switcher page, adds one ImageView tagged
     * BANNER_IMAGE_ID, and loads the picture through BitmapTransform so the bitmap arrives already
     * scaled for type 0.
     */
    private void bindImageBanner(Product product) {
        // Always targets the page not currently on screen, so the visible banner is not disturbed
        // while the new ad loads.
        final RelativeLayout maskLayout = (RelativeLayout) this.switcher.getNextView();
        maskLayout.removeAllViews();
        super.setNeedCarousel(true);
        
        ImageView carouselIcon = new ImageView(context);
        float density = DisplayUtil.getDensity(context);
        // Fixed banner size of 480 by 75 dp, for example 720 by 112 px at density 1.5, where 75
        // times 1.5 is truncated from 112.5.
        int width = (int) (480 * density), height = (int) (75 * density);
        carouselIcon.setId(BANNER_IMAGE_ID);
        maskLayout.addView(carouselIcon, new RelativeLayout.LayoutParams(width, height));

        final Product mProduct = product;
        ImageLoader loader = ImageLoader.getInstance(context);
        // Loading is asynchronous; the listener runs later and must look the ImageView up again by
        // ID rather than use the local reference.
        loader.loadImageWithOptions(mProduct.ad_info_detail.ad_pic_url, new BitmapTransform(mProduct.ad_info_detail.type),
                new ImageLoader.LoadListener() {

                    @Override
                    public void onLoaded(Bitmap bitmap, String url) {
                        if (bitmap == null || bitmap.isRecycled()) {
                            return;
                        }
                        // The view is found in whatever page getNextView() returns when the
                        // callback runs, so this relies on that page still holding the layout
                        // built above.
                        ImageView carouselIcon = (ImageView) switcher.getNextView().findViewById(BANNER_IMAGE_ID);
                        switcher.getNextView().setBackgroundColor(Color.GRAY);
                        // This checks the view's own getType(), not the product type. For 0 the
                        // bitmap becomes a background drawable stretched to the view bounds;
                        // otherwise it is set as image content, which ImageView scales by its
                        // scale type.
                        if (getType() == 0) {
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                            carouselIcon.setBackgroundDrawable(bitmapDrawable);
                        } else {
                            carouselIcon.setImageBitmap(bitmap);
                        }
                        // Hands the bitmap to the base class, and then the impression is reported,
                        // but only after a usable bitmap has arrived.
                        BannerAdView.super.showBitmap(bitmap);
                        
                        AdPlugin.getInstance().adAnalysis(2,
                                SourceProduct.fromProduct(mProduct, placement, 2, type));
                    }
                });
    }
    
    /**
     * Resets a page to the same empty image slot that bindImageBanner creates, with the same
     * BANNER_IMAGE_ID and 480 by 75 dp size, so a later image callback can still find it.
     */
    private void addPlaceholder(RelativeLayout maskLayout) {
        maskLayout.removeAllViews();
        super.setNeedCarousel(true);
        
        ImageView carouselIcon = new ImageView(context);
        float density = DisplayUtil.getDensity(context);
        int width = (int) (480 * density), height = (int) (75 * density);
        carouselIcon.setId(BANNER_IMAGE_ID);
        maskLayout.addView(carouselIcon, new RelativeLayout.LayoutParams(width, height));
    }
    
    /**
     * Rebuilds the same detailed view tree that bindDetailedBanner creates into the given
     * container, without loading an image or filling any text.
     */
    private void addDetailedView(RelativeLayout mRLayout) {
        mRLayout.removeAllViews();
        super.setNeedCarousel(true);
        
        Context context = this.context;
        AdPlugin plugin = AdPlugin.getInstance();
        int titleColor = Color.argb(255, 103, 109, 113);
        int descColor = Color.argb(255, 164, 164, 164);
        
        RelativeLayout mNewRLayout = new RelativeLayout(context);
        float density = DisplayUtil.getDensity(context);
        // icon
        ImageView iconView = new ImageView(context);
        iconView.setId(ICON_VIEW_ID);
        // The icon is pinned left and centred vertically; 60 dp with a 15 dp left margin sets
        // where the text column begins.
        final RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams((int) (ICON_SIZE_DP * density),
                (int) (ICON_SIZE_DP * density));
        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconLayoutParams.leftMargin = (int) (15 * density);
        mNewRLayout.addView(iconView, iconLayoutParams);
        // divider,实际为一条图片
        ImageView iv_divider = new ImageView(context);
        iv_divider.setId(DIVIDER_VIEW_ID);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the divider spans the full width along
        // the bottom edge.
        RelativeLayout.LayoutParams lineLayout = new RelativeLayout.LayoutParams(-1, -2);
        lineLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mNewRLayout.addView(iv_divider, lineLayout);
        // Action
        LinearLayout mLLayout = new LinearLayout(context);
        mLLayout.setId(ACTION_CONTAINER_ID);
        mLLayout.setGravity(Gravity.CENTER);
        mLLayout.setOrientation(LinearLayout.VERTICAL);
        // The action column is a fixed 100 dp wide on the right; the arrow is placed LEFT_OF it,
        // and the text is placed LEFT_OF the arrow, so the text width is bounded on both sides.
        RelativeLayout.LayoutParams mRLayoutParams = new RelativeLayout.LayoutParams((int) (100 * density),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mRLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mRLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        mRLayoutParams.rightMargin = (int) (5 * density);
        mNewRLayout.addView(mLLayout, mRLayoutParams);

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams((int) (35 * density),
                (int) (35 * density));
        // A 35 dp square button; its pressed and normal drawables are assigned only later, in the
        // load callback.
        TabButton actionButton = new TabButton(context);
        actionButton.setId(ACTION_BUTTON_ID);
        mLLayout.addView(actionButton, linearLayoutParams);

        TextView btn_action_text = new TextView(context);
        btn_action_text.setId(ACTION_TEXT_ID);
        btn_action_text.setTextSize(12);
        btn_action_text.setTextColor(descColor);
        btn_action_text.setTypeface(Typeface.create("", Typeface.BOLD));
        
        // layout params
        LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLayoutParams.topMargin = (int) (5 * density);
        mLLayout.addView(btn_action_text, btnLayoutParams);
        // logo
        ImageView iconLogoView = new ImageView(context);
        iconLogoView.setBackgroundDrawable(plugin.getDrawable("valretix_link_light.png"));
        iconLogoView.setId(ARROW_VIEW_ID);
        
        // layout params
        RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // RelativeLayout resolves the LEFT_OF rule by ID, so ACTION_CONTAINER_ID must already be
        // set on the action column.
        logoLayoutParams.addRule(RelativeLayout.LEFT_OF, ACTION_CONTAINER_ID);
        logoLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        logoLayoutParams.rightMargin = (int) (5 * density);
        mNewRLayout.addView(iconLogoView, logoLayoutParams);

        // title
        TextView title = new TextView(context);
        title.setTextSize(16);
        title.setTextColor(titleColor);
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setId(TITLE_VIEW_ID);
        
        // layout params
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.leftMargin = (int) (10 * density);
        titleLayoutParams.topMargin = (int) (10 * density);
        // Bounded between icon and arrow; with setSingleLine and END ellipsize, a long ad name is
        // cut with an ellipsis rather than running under the button.
        titleLayoutParams.addRule(RelativeLayout.RIGHT_OF, ICON_VIEW_ID);
        titleLayoutParams.addRule(RelativeLayout.LEFT_OF, ARROW_VIEW_ID);
        mNewRLayout.addView(title, titleLayoutParams);

        // content
        TextView content = new TextView(context);
        content.setId(SUBTITLE_VIEW_ID);
        content.setTextSize(12);
        content.setTextColor(descColor);
        content.setLines(1);
        content.setEllipsize(TextUtils.TruncateAt.END);
        
        // layout params
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayoutParams.leftMargin = (int) (10 * density);
        contentLayoutParams.addRule(RelativeLayout.RIGHT_OF, ICON_VIEW_ID);
        contentLayoutParams.addRule(RelativeLayout.BELOW, TITLE_VIEW_ID);
        contentLayoutParams.addRule(RelativeLayout.LEFT_OF, ARROW_VIEW_ID);
        mNewRLayout.addView(content, contentLayoutParams);

        View bannerLayout;
        // For base type 4 the inner layout is used directly and sizes to its parent. Any other
        // type wraps it in a fixed 480 by 75 dp holder, and DETAIL_LAYOUT_ID is assigned only in
        // this wrapped branch, while the load callback finds the inner layout by that ID.
        if (super.getType() == 4) {
            bannerLayout = mNewRLayout;
        } else {
            RelativeLayout rl = new RelativeLayout(context);
            // layout_params
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (480 * density), (int) (75 * density));
            // 这里需要给指定大小
            mNewRLayout.setId(DETAIL_LAYOUT_ID);
            rl.addView(mNewRLayout, layoutParams);
            bannerLayout = rl;
        }
        mRLayout.addView(bannerLayout);
    }
    
    /**
     * Returns a detached copy of the detailed tree without touching the switcher. The cast at the
     * end holds in both branches because each candidate is a RelativeLayout.
     */
    private RelativeLayout initLayout(Context context) {
        AdPlugin plugin = AdPlugin.getInstance();
        int titleColor = Color.argb(255, 103, 109, 113);
        int descColor = Color.argb(255, 164, 164, 164);

        RelativeLayout mNewRLayout = new RelativeLayout(context);
        float density = DisplayUtil.getDensity(context);
        // icon
        ImageView iconView = new ImageView(context);
        iconView.setId(ICON_VIEW_ID);
        final RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams((int) (ICON_SIZE_DP * density),
                (int) (ICON_SIZE_DP * density));
        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconLayoutParams.leftMargin = (int) (15 * density);
        mNewRLayout.addView(iconView, iconLayoutParams);
        // divider,实际为一条图片
        ImageView iv_divider = new ImageView(context);
        iv_divider.setId(DIVIDER_VIEW_ID);
        RelativeLayout.LayoutParams lineLayout = new RelativeLayout.LayoutParams(-1, -2);
        lineLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mNewRLayout.addView(iv_divider, lineLayout);
        // Action
        LinearLayout mLLayout = new LinearLayout(context);
        mLLayout.setId(ACTION_CONTAINER_ID);
        mLLayout.setGravity(Gravity.CENTER);
        mLLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams mRLayoutParams = new RelativeLayout.LayoutParams((int) (100 * density),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mRLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mRLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        mRLayoutParams.rightMargin = (int) (5 * density);
        mNewRLayout.addView(mLLayout, mRLayoutParams);

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams((int) (35 * density),
                (int) (35 * density));
        TabButton actionButton = new TabButton(this.context);
        actionButton.setId(ACTION_BUTTON_ID);
        mLLayout.addView(actionButton, linearLayoutParams);

        TextView btn_action_text = new TextView(this.context);
        btn_action_text.setId(ACTION_TEXT_ID);
        btn_action_text.setTextSize(12);
        btn_action_text.setTextColor(descColor);
        btn_action_text.setTypeface(Typeface.create("", Typeface.BOLD));

        // layout params
        LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLayoutParams.topMargin = (int) (5 * density);
        mLLayout.addView(btn_action_text, btnLayoutParams);
        // logo
        ImageView iconLogoView = new ImageView(this.context);
        iconLogoView.setBackgroundDrawable(plugin.getDrawable("valretix_link_light.png"));
        iconLogoView.setId(ARROW_VIEW_ID);

        // layout params
        RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logoLayoutParams.addRule(RelativeLayout.LEFT_OF, ACTION_CONTAINER_ID);
        logoLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        logoLayoutParams.rightMargin = (int) (5 * density);
        mNewRLayout.addView(iconLogoView, logoLayoutParams);

        // title
        TextView title = new TextView(context);
        title.setTextSize(16);
        title.setTextColor(titleColor);
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setId(TITLE_VIEW_ID);

        // layout params
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.leftMargin = (int) (10 * density);
        titleLayoutParams.topMargin = (int) (10 * density);
        titleLayoutParams.addRule(RelativeLayout.RIGHT_OF, ICON_VIEW_ID);
        titleLayoutParams.addRule(RelativeLayout.LEFT_OF, ARROW_VIEW_ID);
        mNewRLayout.addView(title, titleLayoutParams);

        // content
        TextView content = new TextView(context);
        content.setId(SUBTITLE_VIEW_ID);
        content.setTextSize(12);
        content.setTextColor(descColor);
        content.setLines(1);
        content.setEllipsize(TextUtils.TruncateAt.END);

        // layout params
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayoutParams.leftMargin = (int) (10 * density);
        contentLayoutParams.addRule(RelativeLayout.RIGHT_OF, ICON_VIEW_ID);
        contentLayoutParams.addRule(RelativeLayout.BELOW, TITLE_VIEW_ID);
        contentLayoutParams.addRule(RelativeLayout.LEFT_OF, ARROW_VIEW_ID);
        mNewRLayout.addView(content, contentLayoutParams);

        View bannerLayout;
        if (super.getType() == 4) {
            bannerLayout = mNewRLayout;
        } else {
            RelativeLayout rl = new RelativeLayout(context);
            // layout_params
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (480 * density), (int) (75 * density));
            // 这里需要给指定大小
            mNewRLayout.setId(DETAIL_LAYOUT_ID);
            rl.addView(mNewRLayout, layoutParams);
            bannerLayout = rl;
        }
        // Either the inner layout itself for type 4 or its 480 by 75 dp wrapper for other types.
        return (RelativeLayout) bannerLayout;
    }


    /**
     * Builds the detailed layout into the next page right away, then loads the ad picture. Texts,
     * button art and style colours are applied only in the callback, so until then the page shows
     * empty views.
     */
    private void bindDetailedBanner(final Product mProduct) {
        // Clearing first prevents views from an earlier product, with duplicate IDs, from staying
        // in the reused page and being matched by findViewById.
        final RelativeLayout maskLayout = (RelativeLayout) this.switcher.getNextView();
        maskLayout.removeAllViews();
        super.setNeedCarousel(true);

        Context context = BannerAdView.this.context;
        AdPlugin plugin = AdPlugin.getInstance();
        int titleColor = Color.argb(255, 103, 109, 113);
        int descColor = Color.argb(255, 164, 164, 164);

        RelativeLayout mNewRLayout = new RelativeLayout(context);
        float density = DisplayUtil.getDensity(context);
        // icon
        ImageView iconView = new ImageView(context);
        iconView.setId(ICON_VIEW_ID);
        final RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams((int) (ICON_SIZE_DP * density),
                (int) (ICON_SIZE_DP * density));
        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconLayoutParams.leftMargin = (int) (15 * density);
        mNewRLayout.addView(iconView, iconLayoutParams);
        // divider,实际为一条图片
        ImageView iv_divider = new ImageView(context);
        iv_divider.setId(DIVIDER_VIEW_ID);
        RelativeLayout.LayoutParams lineLayout = new RelativeLayout.LayoutParams(-1, -2);
        lineLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mNewRLayout.addView(iv_divider, lineLayout);
        // Action
        LinearLayout mLLayout = new LinearLayout(context);
        mLLayout.setId(ACTION_CONTAINER_ID);
        mLLayout.setGravity(Gravity.CENTER);
        mLLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams mRLayoutParams = new RelativeLayout.LayoutParams((int) (100 * density),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mRLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mRLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        mRLayoutParams.rightMargin = (int) (5 * density);
        mNewRLayout.addView(mLLayout, mRLayoutParams);

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams((int) (35 * density),
                (int) (35 * density));
        TabButton actionButton = new TabButton(context);
        actionButton.setId(ACTION_BUTTON_ID);
        mLLayout.addView(actionButton, linearLayoutParams);

        TextView btn_action_text = new TextView(context);
        btn_action_text.setId(ACTION_TEXT_ID);
        btn_action_text.setTextSize(12);
        btn_action_text.setTextColor(descColor);
        btn_action_text.setTypeface(Typeface.create("", Typeface.BOLD));

        // layout params
        LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLayoutParams.topMargin = (int) (5 * density);
        mLLayout.addView(btn_action_text, btnLayoutParams);
        // logo
        ImageView iconLogoView = new ImageView(context);
        iconLogoView.setBackgroundDrawable(plugin.getDrawable("valretix_link_light.png"));
        iconLogoView.setId(ARROW_VIEW_ID);

        // layout params
        RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logoLayoutParams.addRule(RelativeLayout.LEFT_OF, ACTION_CONTAINER_ID);
        logoLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        logoLayoutParams.rightMargin = (int) (5 * density);
        mNewRLayout.addView(iconLogoView, logoLayoutParams);

        // title
        TextView title = new TextView(context);
        title.setTextSize(16);
        title.setTextColor(titleColor);
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setId(TITLE_VIEW_ID);

        // layout params
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.leftMargin = (int) (10 * density);
        titleLayoutParams.topMargin = (int) (10 * density);
        titleLayoutParams.addRule(RelativeLayout.RIGHT_OF, ICON_VIEW_ID);
        titleLayoutParams.addRule(RelativeLayout.LEFT_OF, ARROW_VIEW_ID);
        mNewRLayout.addView(title, titleLayoutParams);

        // content
        TextView content = new TextView(context);
        content.setId(SUBTITLE_VIEW_ID);
        content.setTextSize(12);
        content.setTextColor(descColor);
        content.setLines(1);
        content.setEllipsize(TextUtils.TruncateAt.END);

        // layout params
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayoutParams.leftMargin = (int) (10 * density);
        contentLayoutParams.addRule(RelativeLayout.RIGHT_OF, ICON_VIEW_ID);
        contentLayoutParams.addRule(RelativeLayout.BELOW, TITLE_VIEW_ID);
        contentLayoutParams.addRule(RelativeLayout.LEFT_OF, ARROW_VIEW_ID);
        mNewRLayout.addView(content, contentLayoutParams);

        View bannerLayout;
        if (super.getType() == 4) {
            bannerLayout = mNewRLayout;
        } else {
            RelativeLayout rl = new RelativeLayout(context);
            // layout_params
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (480 * density), (int) (75 * density));
            // 这里需要给指定大小
            mNewRLayout.setId(DETAIL_LAYOUT_ID);
            rl.addView(mNewRLayout, layoutParams);
            bannerLayout = rl;
        }
        maskLayout.addView(bannerLayout);

        // styleConfig is replaced here using type as resolved in this class, not the product type
        // that bindClickListener switched on. The callback below reads whatever value the field
        // holds when it runs.
        styleConfig = AdStyleConfigProvider.getInstance(context).getConfig(type, placement, 2, new BannerAdDetailedStyle());
        // The default load has no processor, so the raw bitmap arrives and is converted to icon
        // form in the callback.
        ImageLoader.getInstance(context).loadImageDefault(mProduct.ad_info_detail.ad_pic_url, new ImageLoader.LoadListener() {

            @Override
            public void onLoaded(Bitmap bitmap, String url) {
                if (bitmap == null || bitmap.isRecycled()) {
                    return;
                }

                // Stops if the switcher is gone by the time the asynchronous load finishes.
                if (switcher == null) {
                    return;
                }

                final Bitmap fIconBitmap = bitmap;
                RelativeLayout rl = (RelativeLayout) switcher.getNextView();
                rl.setBackgroundColor(Color.GRAY);

                // Looks up the inner detail layout by DETAIL_LAYOUT_ID, which the builder assigns
                // only when the base type is not 4.
                RelativeLayout rootLayout = (RelativeLayout) rl.findViewById(DETAIL_LAYOUT_ID);
                int backgroundColor = Color.argb(255, 245, 245, 245);
                rootLayout.setBackgroundColor(backgroundColor);

                // The picture goes into the icon slot after AdFiles.toIconBitmap; the null check
                // tolerates a page without the icon view.
                ImageView icon = (ImageView) rootLayout.findViewById(ICON_VIEW_ID);
                if (icon != null) {
                    icon.setImageBitmap(AdFiles.toIconBitmap(context, fIconBitmap));
                }

                View AdActionBtn = (View) rootLayout.findViewById(ACTION_CONTAINER_ID);

                TextView title = (TextView) rootLayout.findViewById(TITLE_VIEW_ID);
                TextView content = (TextView) rootLayout.findViewById(SUBTITLE_VIEW_ID);
                TabButton btn_action = (TabButton) AdActionBtn.findViewById(ACTION_BUTTON_ID);
                TextView btn_action_text = (TextView) AdActionBtn.findViewById(ACTION_TEXT_ID);
                AdPlugin plugin = AdPlugin.getInstance();

                // 获取广告方式
                String clickType = mProduct.ad_info_detail.ad_click_type_object;
                // The detail's own click type wins; the product-level value is used only when the
                // detail's value is null or empty.
                if (TextUtils.isEmpty(clickType)) {
                    clickType = mProduct.click_type_object;
                }
                if (title != null && content != null) {
                    title.setText(mProduct.ad_info_detail.ad_name);
                    content.setText(mProduct.ad_info_detail.ad_desc);

                    // A click type containing "md5" gets the download button art and string
                    // ad_list_action_des_1. Anything else, including null, gets the see button art
                    // and ad_list_action_des_2.
                    if (clickType != null && clickType.contains("md5")) {
                        btn_action.setBackgrounds(plugin.getDrawable("valretix_btn_download_normal.png"), plugin.getDrawable("valretix_btn_download_down.png"));
                        btn_action_text.setText(plugin.getString("ad_list_action_des_1"));
                    } else {
                        btn_action.setBackgrounds(plugin.getDrawable("valretix_btn_see_normal.png"), plugin.getDrawable("valretix_btn_see_down.png"));
                        btn_action_text.setText(plugin.getString("ad_list_action_des_2"));
                    }
                }
                
                BannerAdDetailedStyle style = null;
                BannerTextStyleConfig config = null;
                // Style colours are applied only when config, style and text config are all
                // non-null. The assignments inside the condition cast the style to
                // BannerAdDetailedStyle, which throws ClassCastException if the stored style is
                // another type. Color.parseColor throws IllegalArgumentException for a colour
                // string it cannot parse.
                if (styleConfig != null 
                        && (style = (BannerAdDetailedStyle) styleConfig.style) != null 
                        && (config = style.bannerTextStyleConfig) != null) {
                    // These override the default grey background and text colours set while
                    // building and earlier in this callback.
                    rootLayout.setBackgroundColor(Color.parseColor(config.backgroundColor));
                    title.setTextColor(Color.parseColor(config.titleColor));
                    content.setTextColor(Color.parseColor(config.contentColor));
                    
                    if (title != null && content != null) {
                        title.setText(mProduct.ad_info_detail.ad_name);
                        content.setText(mProduct.ad_info_detail.ad_desc);
                    }
                }
                // The view is made visible and the base class is told to show its placeholder
                // state. Then the impression is reported, once per successful load.
                BannerAdView.this.setVisibility(VISIBLE);
                BannerAdView.this.showPlaceholder();

                AdPlugin.getInstance().adAnalysis(2,
                        SourceProduct.fromProduct(mProduct, placement, 2, type));
            }
        });

    }

    /**
     * Intentionally empty: this view draws nothing extra when the base class falls back.
     */
    @Override
    protected final void showFallback() {
    }
}

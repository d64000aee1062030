/*
 * Shows a confirm dialog whose content is a full-size image of a cached product ad. show() looks
 * up the cached product. If there is none, or it fails the validity check, the dialog appears with
 * only the default background. Otherwise the picture is loaded at a size scaled from the screen,
 * and the dialog appears once loading finishes; the image and click handler are attached only when
 * a usable bitmap arrives. buildViews() does the actual showing and sends an analysis event only
 * if that succeeded and a product is held. onStop and a click each send another event, and
 * dismissing clears the image view's bitmap.
 */
package com.valretix.android.ad.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valretix.android.ad.AdConfig;
import com.valretix.android.ad.AdFiles;
import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.action.ActionManager;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.bean.SourceProduct;
import com.valretix.android.ad.image.ImageLoader;
import com.valretix.android.ad.provider.ProviderManager;

/**
 * Exit ad
 * 
 */
public final class ExitAdDialog extends ConfirmDialog {

    /**
     * Set by show() from the cache; null means no ad, which suppresses every analysis event and
     * the click handler.
     */
    Product product;
    int sourceId;
    String slotId;
    ImageView imageView;// background

    public ExitAdDialog(Context ctx, String title, String desc, int sourceId, String slotId) {
        super(ctx, title, desc);
        this.sourceId = sourceId;
        this.slotId = slotId;
        // Runs on every dismissal, including the one a click triggers, and drops the bitmap
        // reference so the image view no longer holds it.
        setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // clear
                if (imageView != null) {
                    imageView.setImageBitmap(null);
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see com.valretix.android.ad.view.ConfirmDialog#setupContent(android.content.Context
     * )
     */
    @Override
    protected final void setupContent(Context ctx) {
        // The default background stays visible until a bitmap is set, and FIT_XY stretches a
        // loaded bitmap over the whole content area without keeping its aspect ratio.
        imageView = new ImageView(ctx);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackgroundDrawable(AdPlugin.getInstance().getDrawable("valretix_bg_default_exit.png"));
        contentLayout.addView(imageView, lp);
    }

    /**
     * display
     */
    @Override
    public final void show() {
        // cached product
        product = ProviderManager.getCachedProduct(1, sourceId, slotId);
        // The dialog itself is shown from buildViews(). If the cached product fails the validity
        // check, loadImageIfValid drops it and shows the dialog as without one.
        if (product != null) {
            loadImageIfValid(product);
        } else {
            buildViews();// draw the dialog.
        }
    }

    /**
     * load images
     * 
     * @param product
     */
    private void loadProductImage(Product product) {
        // Sizes and loads the picture the same way as loadImageIfValid, but without checking the
        // product first.
        float screenRatio = AdFiles.getScale(product.ad_info_detail.screen_ratio);
        ImageLoader.ImageSize imageSize = new ImageLoader.ImageSize();
        int[] size = AdFiles.getScreenSize();
        imageSize.width = (int) (size[0] * screenRatio);
        imageSize.height = (int) (size[1] * screenRatio);
        ImageLoader.getInstance(context).loadImageWithSize(this.product.ad_info_detail.ad_pic_url, imageSize,
                new ImageLoader.LoadListener() {
                    public void onLoaded(final Bitmap bitmap, String url) {
                        buildViews();// draw the dialog.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            imageView.setImageBitmap(bitmap);
                            bindClickListener();
                        }
                    }
                });
    }

    private void loadImageIfValid(Product product) {
        // Clearing this.product here makes buildViews, onStop and bindClickListener all treat the
        // dialog as having no ad.
        if (product == null || product.ad_info_detail == null || !product.ad_info_detail.isValid()) {
            this.product = null;
            buildViews();// draw the dialog.
            return;
        }

        float screenRatio = AdFiles.getScale(product.ad_info_detail.screen_ratio);
        ImageLoader.ImageSize imageSize = new ImageLoader.ImageSize();
        int[] size = AdFiles.getScreenSize();
        // The int cast truncates: if getScale gives 0.5 and size is {1080, 1920}, the request is
        // 540 by 960, and 0.33 on 1080 gives 356.
        imageSize.width = (int) (size[0] * screenRatio);
        imageSize.height = (int) (size[1] * screenRatio);
        ImageLoader.getInstance(context).loadImageWithSize(this.product.ad_info_detail.ad_pic_url, imageSize,
                new ImageLoader.LoadListener() {
                    public void onLoaded(final Bitmap bitmap, String url) {
                        // buildViews runs before the bitmap check, so the dialog is shown even
                        // when loading yields null or a recycled bitmap; then it just keeps the
                        // default background and has no click handler.
                        buildViews();// draw the dialog.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            imageView.setImageBitmap(bitmap);
                            bindClickListener();
                        }
                    }
                });
    }

    /**
     * build content views
     */
    public final void buildViews() {

    	try{
            // Dialog.show() can throw, for example when the window token is no longer valid. The
            // error is swallowed and no analysis event is sent for a dialog not shown.
            super.show();
        }catch(Exception e){
            if (AdConfig.debugEnabled) {
                e.printStackTrace();
            }
            return;
        }
        // Reached only when super.show() did not throw, so no event is reported for a dialog that
        // never appeared.
        if (product != null) {
            SourceProduct source = SourceProduct.fromProduct(product, slotId, 1, sourceId);
            AdPlugin.getInstance().adAnalysis(2, source);
        }
    }

    /**
     * 
     * @see com.valretix.android.ad.view.ConfirmDialog#onStop()
     */
    @Override
    protected final void onStop() {
        super.onStop();

        // Analysis data
        if (product != null) {
            // Each stop of a dialog holding a product reports an event with the same slot, source
            // id and fixed type as the one sent from buildViews.
            SourceProduct source = SourceProduct.fromProduct(product, slotId,
                      1, sourceId);
            AdPlugin.getInstance().adAnalysis(3, source);
        }
    }

    /**
     * bind click listener
     */
    private void bindClickListener() {
        // Repeats the validity check so a click handler is never bound to a missing or invalid
        // product.
        if (product == null || product.ad_info_detail == null || !product.ad_info_detail.isValid()) {
            return;
        }

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabling the view first keeps a quick second tap from sending a duplicate event
                // and action while the dialog is being dismissed.
                v.setEnabled(false);
                dismiss();

                // Analysis data
                SourceProduct source = SourceProduct.fromProduct(product, slotId,
                            1, sourceId);
                AdPlugin.getInstance().adAnalysis(4, source);

                // notify
                ActionManager.getInstance().handleClick(SourceProduct.fromProduct(product, slotId, 1, sourceId),
                        new ActionManager.ActionCallback() {

                            // The action's result is ignored.
                            @Override
                            public void onResult(String re) {
                            }
                        });
            }
        });
    }

    @Override
    public final void dismiss() {
        super.dismiss();
    }
}

/*
 * Shows one large ad image, inset from the sides of the template's content layout, and passes
 * clicks on it to the ad item. The superclass sets up the layout; initViews adds an empty image
 * container, and the constructor's initLayout then fills it, so initViews must already have run by
 * then. When the view is attached to a window, it hands its parent container to the ad item.
 */
package com.valretix.android.ad.customized;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valretix.android.ad.image.ImageLoader;

/**
 *自定义大图素材
 */
public final class NativeAdItemView extends NativeTemplateView {

    /**
     * Every instance passes this fixed 480 by 75 size to the template constructor.
     */
    private static int bannerWidth = 480;
    private static int bannerHeight = 75;
    CustomizedNativeAd item;
    private RelativeLayout imageContainer;

    public NativeAdItemView(Context context, CustomizedNativeAd item) {
        super(context, bannerWidth, bannerHeight);
        this.item = item;
        initLayout(context);
    }

    @Override
    protected final void initViews(Context context) {
        imageContainer = new RelativeLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, maxHeight);
        params.gravity = Gravity.CENTER;
        // Margins are 12 density-independent pixels, e.g. 24 pixels on a screen whose density is
        // 2.
        params.leftMargin = (int) (12 * density);
        params.rightMargin = (int) (12 * density);
        contentLayout.addView(imageContainer, params);
    }

    private void initLayout(Context context) {
        final ImageView imageView = new ImageView(context);
        RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, maxHeight);
        rparams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageContainer.addView(imageView, rparams);
        // The shared ImageLoader puts item.imageUrl into the image view.
        ImageLoader.getInstance(context).displayImage(item.imageUrl, imageView);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks go to the ad item, which handles what happens next.
                item.onClick();
            }
        });
    }

    @Override
    public final void refresh() {
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Records the parent on every attach and tells the ad item about it; the reference is
        // cleared again on detach.
        parentContainer = (ViewGroup) getParent();
        if (item != null) {
            item.attachToView(parentContainer);
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        parentContainer = null;
    }
}

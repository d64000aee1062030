/*
 * Shows several ads as one vertical list, each row being the view that ad returns from
 * createSecondaryView. initViews creates listLayout inside the superclass contentLayout, the
 * constructor stores the ads, and refreshItems fills the list once. refresh does nothing, so rows
 * stay as built at construction.
 */
package com.valretix.android.ad.customized;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

public final class NativeAdListView extends NativeTemplateView {
    private List<CustomizedNativeAd> items;
    private LinearLayout listLayout;

    public NativeAdListView(Context context, List<CustomizedNativeAd> ads) {
        super(context,
                456,
                ads == null ? ViewGroup.LayoutParams.WRAP_CONTENT : ads.size() * 116);
        this.items = ads;
        this.context = context;
        refreshItems(this.context);
    }

    @Override
    public void refresh() {
    }

    private void refreshItems(final Context context) {
        // Clears old rows first so that filling twice does not duplicate them; listLayout must
        // already exist from initViews.
        listLayout.removeAllViews();
        if (this.items == null) {
            return;
        }
        View item = null;
        CustomizedNativeAd ad = null;
        for (int i = 0; i < this.items.size(); i++) {
            ad = this.items.get(i);
            // The context is cast to Activity, so this view must be built with an Activity
            // context.
            item = ad.createSecondaryView((Activity) context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            listLayout.addView(item, params);
        }
    }

    @Override
    protected void initViews(Context context) {
        listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, maxHeight);
        contentLayout.addView(listLayout, params);
    }

    private void initLayout(final Context context) {
        listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, maxHeight);
        contentLayout.addView(listLayout, params);
    }
}

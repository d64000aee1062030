/*
 * Forwards a click on the row's action button to the row's ad, reading owner.product only when the
 * click happens.
 */
package com.valretix.android.ad.customized;

import android.view.View;

final class ActionClickListener implements android.view.View.OnClickListener {

    private ProductListItemView owner;

    ActionClickListener(ProductListItemView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.product.onClick();
    }
}

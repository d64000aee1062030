/*
 * Forwards a click anywhere on the list row to the row's ad, the same onClick call the action
 * button makes.
 */
package com.valretix.android.ad.customized;

import android.view.View;

final class ItemClickListener implements View.OnClickListener {

    private ProductListItemView owner;

    ItemClickListener(ProductListItemView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.product.onClick();
    }
}

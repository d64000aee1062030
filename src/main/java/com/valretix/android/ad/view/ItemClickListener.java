/*
 * Handles a tap on a row of the product list: it looks up the tapped product, reports an analysis
 * event for it, then passes it to ActionManager as a SourceProduct tagged with the owning view's
 * placement id.
 */
package com.valretix.android.ad.view;

import android.view.View;
import android.widget.AdapterView;

import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.action.ActionManager;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.bean.SourceProduct;

import java.util.ArrayList;

final class ItemClickListener implements AdapterView.OnItemClickListener{

	private final ArrayList<Product> products;
	private ListShowTask task;
		
	ItemClickListener(ListShowTask task, ArrayList<Product> products){
		this.task = task;
		this.products = products;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// ListShowTask gives this listener the same list it gives the new adapter, so the position
		// picks the product shown in that row.
		Product product = products.get(position);
		SourceProduct sProduct = SourceProduct.fromProduct(
				product, task.owner.placementId, 3, 0);
		
		AdPlugin.getInstance().adAnalysis(4,SourceProduct.fromProduct(product, task.owner.placementId, 3, 0));
		ActionManager.getInstance().handleClick(sProduct, null);
	}

}

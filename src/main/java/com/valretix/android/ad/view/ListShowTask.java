package com.valretix.android.ad.view;

import android.os.SystemClock;
import android.util.Log;

import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.bean.Product;

import java.util.ArrayList;

final class ListShowTask implements Runnable{
	ListAdView owner;
	private final ArrayList<Product> products;
	
	ListShowTask(ListAdView owner, ArrayList<Product> products){
		this.owner = owner;
		this.products = products;
	}

	@Override
	public void run() {
		// A null or empty list changes nothing.
		if(products == null || products.size() <= 0){
			return;
		}
		
		owner.listView.setOnItemClickListener(new ItemClickListener(this,products)); 
		long time = SystemClock.elapsedRealtime();
		// E.g. with a 5000 ms timeout and 6200 ms elapsed, only a warning is logged and nothing is
		// shown, but the adapter is still replaced and isDataReady set for the next display.
		long speed = time - owner.lastStartTime;
		if(speed < AdPlugin.getInstance().getTimeout()){
			owner.show();
			AdPlugin.getInstance().adAnalysisList(2, owner.placementId, products);
		}else{
			Log.w("ListAdView", "time out,speed "+ speed + " millisecond," +
					"over the timeout setting of " + AdPlugin.getInstance().getTimeout());
		}
		
		owner.adapter = new ListAdapter(owner.activity, owner.placementId, products);
		owner.listView.setAdapter(owner.adapter);
		owner.isDataReady = true;
	}

}

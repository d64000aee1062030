/*
 * Receives a product list load in stages: the list itself, the same list once its pictures are
 * downloaded, or onFailed.
 */
package com.valretix.android.ad.provider;

import com.valretix.android.ad.bean.Product;

import java.util.ArrayList;

public interface AdErrorListener {
	/**
	 * The loaded list; null when there is none.
	 */
	void onProducts(ArrayList<Product> products);

	/**
	 * The list once its pictures are downloaded.
	 */
	void onPicturesReady(ArrayList<Product> products);

	void onFailed();
}

/*
 * Creates providers by type number, owns the shared thread pool, and keeps two in-memory stores.
 * cacheEntries holds one entry per distinct product with its type, subtype and block id and is
 * searched newest-first by those keys or by ad id and request id. productStore maps a block id to
 * a product list and backs the record lookup when no cache entry matches. Providers call
 * cacheProduct after a successful load, and removeCachedProducts drops entries by package name.
 */
package com.valretix.android.ad.provider;

import android.util.Log;

import com.valretix.android.ad.bean.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Creates ad providers and caches the products they load.
 */
public final class ProviderManager {
	
	private static int TYPE_PREEMPTIVE = 1, TYPE_APP_INSTALL = 2, TYPE_LOCAL = 3, TYPE_FOUR = 4, TYPE_FIVE = 5;
	
	/**
	 * Any type other than 1, 2 or 3 returns null.
	 */
	public static AdProvider createProvider(int type, int subtype, String blockId) {
		AdProvider provider = null;
		switch (type) {
		case 1:
			provider = new PreemptiveProvider(subtype, blockId);
			break;
		case 2:
			provider = new EmbeddedProvider(subtype, blockId);
			break;
		case 3:
			provider = new ListProvider(blockId);
			break;
		}
		return provider;
	}
	
	private static ThreadPoolExecutor executor;
	
	public static synchronized ThreadPoolExecutor getExecutor() {
		if (executor == null) {
            // With an unbounded queue, tasks wait once the three core threads are busy instead of
            // starting more, and the handler, which only logs and drops the task, runs only after
            // shutdown.
            executor = new ThreadPoolExecutor(3, 6, 20, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new RejectedExecutionHandler() {
			      @Override
			      public final void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
			    	  Log.w("Provider", "reject runnable " + r);
			      }
            });
		}
		
		return executor;
	}
	
	private static ArrayList<CacheEntry> cacheEntries = new ArrayList<CacheEntry>();
	
	private static ProductStore productStore = new ProductStore();
	
	/**
	 * Duplicates are found by product equality across all entries, whatever their type or block,
	 * so the first caching of a product wins and later calls for it are ignored.
	 */
	public static void cacheProduct(int type, int subtype, String blockId, Product product) {
		CacheEntry existedEntry = null;
		for (CacheEntry entry : cacheEntries) {
			if (entry.product.equals(product)) {
				existedEntry = entry;
				break;
			}
		}
		if (existedEntry == null) {
			cacheEntries.add(new CacheEntry(type, subtype, product, blockId));
		}
	}
	
	/**
	 * Removes every entry whose product package equals the name; entries with a null package are
	 * kept.
	 */
	public static void removeCachedProducts(String packageName) {
		Iterator<CacheEntry> iterator = cacheEntries.iterator();
		while (iterator.hasNext()) {
			CacheEntry entry = iterator.next();
			if (entry.product.product_package != null) {
				if (entry.product.product_package.equals(packageName)) {
					iterator.remove();
				}
			}
		}
	}
	
	public static Product getCachedProduct(int type, int intention, String blockId) {
		// The lookup always uses TYPE_PREEMPTIVE, whatever type is passed, with intention as the
		// subtype.
		CacheEntry entry = findRecordByType(TYPE_PREEMPTIVE, intention, blockId);
		if (entry != null) {
			return entry.product;
		}
		return null;
	}
	
	private static boolean isCached(Product product) {
		CacheEntry existedEntry = null;
		for (CacheEntry entry : cacheEntries) {
			if (entry.product.equals(product)) {
				existedEntry = entry;
				break;
			}
		}
		if (existedEntry != null) {
			return true;
		}
		return false;
	}
	
	private static CacheEntry findRecordByType(int type, int subtype, String blockId) {
		CacheEntry entryFound = null;
		int i = 0;
		int length = cacheEntries.size();
		// newest entries first; subtype 2 of TYPE_PREEMPTIVE and 10 of TYPE_APP_INSTALL match any subtype
		for (i = length - 1; i >= 0; i--) {
			if (type == TYPE_PREEMPTIVE && subtype == 2 || type == TYPE_APP_INSTALL && subtype == 10) {
				if (cacheEntries.get(i).type == type && cacheEntries.get(i).blockId.equals(blockId)) {
					entryFound = cacheEntries.get(i);
					break;
				}
			} else {
				if (cacheEntries.get(i).type == type && cacheEntries.get(i).subtype == subtype
						&& cacheEntries.get(i).blockId.equals(blockId)) {
					entryFound = cacheEntries.get(i);
					break;
				}
			}
		}
		
		return entryFound;
	}
	
	public static void putProductList(String blockId, ArrayList<Product> productList) {
		productStore.putProducts(blockId, productList);
	}
	
	public static ArrayList<Product> getProductList(String blockId) {
		return productStore.getProducts(blockId);
	}
	
	public static final class CacheEntry {
		/**
		 * one of the ProviderManager TYPE_ values
		 */
		public int type;
		
		/**
		 * subtype for TYPE_PREEMPTIVE, intention for TYPE_APP_INSTALL
		 */
		public int subtype;
		
		public Product product;
		
		public String blockId;
		
		public CacheEntry(int type, int subtype, Product product, String blockId) {
			this.type = type;
			this.subtype = subtype;
			this.blockId = blockId;
			this.product = product;
		}
		
	}
	
	static final class ProductStore {
		
		/**
		 * One list per block id; putProducts replaces any earlier list for that block.
		 */
		Map<String, ArrayList<Product>> productLists = new HashMap<String, ArrayList<Product>>(); 
		
		public final void putProducts(String blockId, ArrayList<Product> products) {
			productLists.put(blockId, products);
		}
		
		public final ArrayList<Product> getProducts(String blockId) {
			return productLists.get(blockId);
		}
		
		/**
		 * True only when the block has a non-empty list and every product in it has detail with a
		 * cached picture.
		 */
		public final boolean hasPlayableProducts(String blockId) {
			boolean isPlayable = true;
			if (productLists == null || productLists.size() <= 0) {
				return false;
			}
			
			ArrayList<Product> products = productLists.get(blockId);
			if (products == null || products.size() <= 0) {
				return false;
			}
			
			for (Product product : products) {
				if (product.ad_info_detail == null || !product.ad_info_detail.isPicCached()) {
					isPlayable = false;
					break;
				}
			}
			
			return isPlayable;
		}
		
		public final Product findProduct (String blockId, String pid, String requestId) {
			Product product = null;
			if (productLists == null || productLists.size() <= 0) {
				return null;
			}

			ArrayList<Product> products = productLists.get(blockId);
			if (products == null || products.size() <= 0) {
				return null;
			}
			
			for (Product record : products) {
				if (record != null && record.ad_info_detail != null) {
					if (record.ad_info_detail.ad_info_id.equals(pid) 
							&& record.request_id.equals(requestId)) {
						product = record;
						break;
					}
				}
			}
			
			return product;
		}
		
	}
	
	public static boolean hasPlayableAd(int type, int subtype, String blockId) {
		boolean hasPlayable = false;
		// The type argument is not used; the result is whether the newest matching preemptive
		// entry's picture is cached.
		CacheEntry entry = findRecordByType(TYPE_PREEMPTIVE, subtype, blockId);
		if (entry != null && entry.product != null && entry.product.ad_info_detail != null) {
			hasPlayable = entry.product.ad_info_detail.isPicCached();
		}
		return hasPlayable;
	}
	
	public static synchronized CacheEntry getCachedRecord(String adId, String requestId) {
		return findRecord(null, adId, requestId);
	}
	
	/**
	 * adId is matched against ad_info_id and requestId against request_id; a null requestId takes
	 * the first entry with that ad_info_id.
	 */
	private static synchronized CacheEntry findRecord(String matchRecord, String adId, String requestId) {
		CacheEntry record = null;
		boolean foundInCache = false;
		
		Iterator<CacheEntry> cacheEntryIter = cacheEntries.iterator();
		while(cacheEntryIter.hasNext()) {
			CacheEntry entry = cacheEntryIter.next();
			if (entry.product != null && entry.product.ad_info_detail != null) {
				if (entry.product.ad_info_detail.ad_info_id.equals(adId)) {
					if (requestId != null) {
						if (entry.product.request_id.equals(requestId)) {
							record = entry;
							foundInCache = true;
							break;
						}
					} else {
						record = entry;
						foundInCache = true;
						break;
					}
				}
			}
		}
		
		if (foundInCache) {
			return record;
		}
		
		// The fallback searches the list stored under a null block key. The returned wrapper is not
		// added to the cache.
		Product productFound = productStore.findProduct(null, adId, requestId);
		if (productFound != null) {
			// Subtype -1 and a null block id mark this wrapper as coming from the product store.
			return new CacheEntry(TYPE_LOCAL, -1, productFound, null);
		}
		
		return null;
	}
	
	private static Product findStoredProduct(String blockId, String pid, String requestId) {
		return productStore.findProduct(blockId, pid, requestId);
	}
	
}

/*
 * Loads one ad product for a subtype and block on ProviderManager's shared pool and caches it once
 * its picture is ready. loadAd builds the request parameters and fetches a product list, then
 * hands either a ServerError to handleServerError or the list to handleProducts. handleProducts
 * calls selectProduct, which drops unusable products, may reorder the rest by a backend ranking
 * through sortProducts, and picks one. The chosen product's picture is loaded through the image
 * loader with a BitmapScaler, and only a non-null bitmap leads to setProduct. Every listener
 * callback allows a null listener, and numeric analysis events are reported along the way.
 */
package com.valretix.android.ad.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.valretix.android.ad.AdConfig;
import com.valretix.android.ad.AdFiles;
import com.valretix.android.ad.AdLocalDatabase;
import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.PackageInfoCollector;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.bean.SourceProduct;
import com.valretix.android.ad.filter.FilterProviderManager;
import com.valretix.android.ad.image.ImageLoader;
import com.valretix.android.ad.socket.DataRequester;
import com.google.gson.reflect.TypeToken;
import com.valretix.lib.config.ConfigLoader;
import com.valretix.lib.internal.ServerError;
import com.valretix.lib.security.DisplayUtil;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class PreemptiveProvider extends BaseProvider {

	private static final String TAG = "PreemptiveProvider";

	/**
	 * Decides three things: whether the request carries a subtype parameter (not for 2), whether
	 * selection checks screen orientation (only for 1), and, with blockId, the key the product is
	 * cached under.
	 */
	int subtype;

	String blockId;

	public PreemptiveProvider(int subtype, String blockId) {
		this.subtype = subtype;
		this.blockId = blockId;
	}

	@Override
	public final void loadAd(final AdLoadListener listener) {
		// The request runs on the shared pool, so onProductSelected is called on a pool thread,
		// not on the caller's.
		ProviderManager.getExecutor().execute(new Runnable() {
			@Override
			public final void run() {
				AdPlugin plugin = AdPlugin.getInstance();
				Context context = plugin.getApplicationContext();

				// analysis: request product
				plugin.adAnalysis(1, 1, subtype, blockId, 0);

				// get parameters
				FilterProviderManager filterManager = FilterProviderManager.getInstance(context);
				HashMap<String, Object> paramsMap = filterManager.getFilterValues();
				// Keys put here replace any filter value of the same name in the map.
				paramsMap.put("appkey", plugin.getConsumerKey());
				// subtype 2 is requested without a subtype parameter
				if (subtype != 2) {
					paramsMap.put("subtype", subtype);
				}
				paramsMap.put("channel_id", plugin.getChannel());
				paramsMap.put("block_id", blockId);
				paramsMap.put("screen_type", AdFiles.getScreenType(context));
				String pkgs = PackageInfoCollector.getInstance().getCollectedIds();
				paramsMap.put("pkglist", pkgs);

				// The result is either a ServerError or the list parsed with this TypeToken type;
				// any non-ServerError result is cast to an ArrayList of products.
				Object requestObj = AdLocalDatabase.AdStyle.requestObjectType("GET",
				                    ConfigLoader.apiUrl + "ads/notembedded",
				                    paramsMap,
				                    new TypeToken<List<Product>>(){}.getType());
				if (requestObj instanceof ServerError) {
					handleServerError((ServerError) requestObj, listener);
				} else {
					ArrayList<Product> productArr = (ArrayList<Product>) requestObj;
					handleProducts(productArr, listener);
				}
			}
		});
	}

	/**
	 * A null or empty list only reports a null selection; a non-empty list with no usable product
	 * reports event 19 and stops before any image is loaded.
	 */
	private void handleProducts(ArrayList<Product> products, final AdLoadListener listener) {
		final AdPlugin plugin = AdPlugin.getInstance();

		if (products != null && products.size() > 0) {
			// analysis: request product success
			plugin.adAnalysis(15, 1, subtype, blockId, 0);

			// select one product to load image, may be just one product not been installed
			final Product product = selectProduct(AdPlugin.getInstance().getApplicationContext(), products);
			// The listener learns the selection before the picture loads, and receives null when
			// nothing survives selection.
			if (listener != null) {
				listener.onProductSelected(product);
			}

			if (product == null) {
				// analysis: fail to select out product, product has been installed
				HashMap<String, Object> extraInfo = new HashMap<String, Object>();

				StringBuilder sb = new StringBuilder();
				int length = products.size();
				// Only the first one or two ids are reported: products with ids a, b, c give
				// "a,b", and a single product a gives "a".
				if (length > 1) {
					sb.append(products.get(0).id).append(",").append(products.get(1).id);
				} else {
					sb.append(products.get(0).id);
				}

				extraInfo.put("installed_pids", sb.toString());

				plugin.adAnalysis(19, 1, subtype, blockId, 0, extraInfo);
				return;
			}

			// process ad_pic_url, scaled to the integrity width and height
			float scale = AdFiles.getScale(product.ad_info_detail.screen_ratio);
			ImageLoader.ImageSize size = new ImageLoader.ImageSize();
			int[] widthAndHeight = AdFiles.getScreenSize();
			size.width = (int) (widthAndHeight[0] * scale);
			size.height = (int) (widthAndHeight[1] * scale);
			// cache one product after loaded image
			ImageLoader.getInstance(AdPlugin.getInstance().getApplicationContext()).loadImage(product.ad_info_detail.ad_pic_url,
					new BitmapScaler(scale),
					size,
					new ImageLoader.LoadListener() {
						@Override
						public final void onLoaded(Bitmap bitmap, String path) {
							// image downloaded
							if (bitmap != null) {
								// image loaded success
								if (listener != null) {
									listener.onAdLoaded(product);
								}
								// Only a loaded bitmap caches the product; on a failed load
								// nothing is cached, and event 20 is sent only while the screen is
								// unlocked.
								setProduct(product);
							} else {
								if (listener != null) {
									listener.onAdFailed();
								}
								if (!DisplayUtil.isScreenLocked(plugin.getApplicationContext())) {
									plugin.adAnalysis(20,
												      SourceProduct.fromProduct(product, blockId,
														                   1, subtype));
								}
							}
						}
					}
			);
		} else {
			// no product
			if (listener != null) {
				listener.onProductSelected(null);
			}
		}
	}

	/**
	 * Event 18 is sent only for err_code 200, but the listener always receives a null selection.
	 */
	private void handleServerError(ServerError error, AdLoadListener listener) {
		AdPlugin plugin = AdPlugin.getInstance();

		if (AdConfig.debugEnabled) {
			Log.e(TAG, "serverError:" + error.toString());
		}
		if (error.err_code == 200) {
			plugin.adAnalysis(18, 1,
								  subtype, blockId, 0);
		}
		if (listener != null) {
			listener.onProductSelected(null);
		}
	}

	/**
	 * Returns null when the list is null or empty, when every product is filtered out, or, for
	 * subtype 1, when none fits the screen orientation.
	 */
	private Product selectProduct(Context context, ArrayList<Product> products) {
		Product finalProduct = null;

		if (products != null && products.size() > 0) {
			Product product = null;
			boolean hasStartApp = false;

			ArrayList<Product> availableProducts = new ArrayList<Product>();
			for (Product p : products) {
				// Products without detail or picture URL are skipped and never reach sorting or
				// selection.
				if (p.ad_info_detail == null || p.ad_info_detail.ad_pic_url == null) {
					Log.w(TAG, "the product of no-ad is show!");
					continue;
				}

				// Reset for each product so one product's start_app flag does not carry over to
				// the next.
				hasStartApp = false;
				try {
					String clickTypeObjectString = null;
					// A null or empty ad_click_type_object falls back to click_type_object; a null
					// or non-JSON string throws, and the catch leaves hasStartApp false.
					if (p.ad_info_detail.ad_click_type_object != null && !"".equals(p.ad_info_detail.ad_click_type_object)) {
						clickTypeObjectString = p.ad_info_detail.ad_click_type_object;
					} else {
						clickTypeObjectString = p.click_type_object;
					}
					JSONObject clickTypeObject = new JSONObject(clickTypeObjectString);
					hasStartApp = clickTypeObject.has("start_app");
				} catch (Exception e) {
					if (AdConfig.debugEnabled) {
						e.printStackTrace();
					}
				}
				// An installed product stays only if its click object has start_app; a product
				// that is not installed always stays.
				boolean installed = DisplayUtil.isAppInstalled(context, p.product_package);
				if (!installed) {
					availableProducts.add(p);
				} else {
					if (hasStartApp && installed) {
						availableProducts.add(p);
					}
				}
			}

			int size = availableProducts.size();
			// A single available product is returned as is, without ranking or orientation check.
			if (size >= 2) {
				// get sorted data from backend
				ArrayList<String> sortedAdIds = new ArrayList<String>();
				// if need to control the sequence
				if (availableProducts.get(0).c_ctrl) {
					sortedAdIds = DataRequester.getInstance().getSortedAds(buildAdInfoJson(availableProducts));
					if (sortedAdIds != null && sortedAdIds.size() > 0) {
						// The ranked list may be shorter, since sortProducts keeps only products
						// whose ad_info_id is among the returned ids.
						availableProducts = sortProducts(sortedAdIds, availableProducts);
						if (AdConfig.debugEnabled) {
							Log.d(TAG, "sortedAd:" + sortedAdIds.toString());
						}
					} else {
						Log.w(TAG, "client error!");
					}
				}
				// select the ad according to the screen orientation, the first in fact
				for (Product p: availableProducts) {
					// For subtype 1 the first product whose screen_type equals the device's, or is
					// 2, wins: with the device at 1 and products at 0 then 2, the second is
					// chosen.
					if (subtype == 1) {
						int screenOrientation = AdFiles.getScreenType(context);
						if (screenOrientation == p.ad_info_detail.screen_type
						        || p.ad_info_detail.screen_type == 2) {
							product = p;
							break;
						} else {
							Log.d(TAG, "the product " + p.toString() + " is not suitable for the screen orientation");
						}
					} else {
						product = p;
						break;
					}
				}
			} else if (size > 0) {
				// one product at least
				product = availableProducts.get(0);
			}
			finalProduct = product;
		}
		return finalProduct;
	}

	/**
	 * Builds a JSON array of adid/pid pairs of the given products.
	 */
	private static String buildAdInfoJson(ArrayList<Product> products) {
		JSONArray pairsArray = new JSONArray();
		// With fewer than two products the result is "[]".
		if (products != null && products.size() >= 2) {
			for (Product product : products) {
				if (product.ad_info_detail == null || product.ad_info_detail.ad_info_id == null) {
					continue;
				}
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("adid", product.ad_info_detail.ad_info_id);
				map.put("pid", product.id);
				JSONObject json = new JSONObject(map);
				pairsArray.put(json);
			}
		}
		return pairsArray.toString();
	}

	/**
	 * Output follows the order of ids: ids x, y over products y, z, x give x, y, dropping z. An id
	 * listed twice adds its product twice, and with one id or none the input list is returned
	 * unchanged.
	 */
	private static ArrayList<Product> sortProducts(ArrayList<String> ids, ArrayList<Product> products) {
		if (ids == null || ids.size() <= 1) {
			return products;
		}
		ArrayList<Product> sortedList = new ArrayList<Product>();
		for (String id : ids) {
			for (Product product : products) {
				if (product.ad_info_detail == null || product.ad_info_detail.ad_info_id == null) {
					continue;
				}
				if (product.ad_info_detail.ad_info_id.equals(id)) {
					sortedList.add(product);
				}
			}
		}
		return sortedList;
	}

	/**
	 * Stretches each axis separately to screen size times scale, so the aspect ratio is not kept:
	 * screen width 1080, scale 0.5 and a 270-pixel-wide bitmap give an x factor of 2.0. The input
	 * bitmap is recycled, unless it already has that size and comes back as it is.
	 */
	private static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
		if (bitmap == null) {
			return null;
		}

		int[] widthAndHeight = AdFiles.getScreenSize();
		float scaleWidth = widthAndHeight[0] * scale / bitmap.getWidth();
		float scaleHeight = widthAndHeight[1] * scale / bitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, false);
		// Bitmap.createBitmap can return the source itself, which must not be recycled because it
		// is also the result.
		if (resizeBitmap != bitmap) {
			bitmap.recycle();
		}
		return resizeBitmap;
	}

	/**
	 * Passed to the image loader as its bitmap processor, stretching each loaded bitmap to the
	 * size requested in handleProducts.
	 */
	final class BitmapScaler implements BitmapProcessor {

		private float scale;

		public BitmapScaler(float scale) {
			this.scale = scale;
		}

		@Override
		public final Bitmap process(Bitmap bitmap) {
			return scaleBitmap(bitmap, scale);
		}

	}

	@Override
	protected final void loadList(AdErrorListener listener) {
	}

	@Override
	protected final Product getProduct() {
		// Type 1 is the TYPE_PREEMPTIVE key, matching what setProduct stores.
		return ProviderManager.getCachedProduct(1, subtype, blockId);
	}

	@Override
	protected final void setProduct(Product product) {
		ProviderManager.cacheProduct(1, subtype, blockId, product);
	}

}

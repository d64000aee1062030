/*
 * Loads bitmaps by URL through three tiers: a map of weak references in memory, a decoded file in
 * the icon directory named by a hash of the URL, and finally a network fetch whose downloaded file
 * is renamed onto that same cache path. getCachePath is the single naming rule shared by the
 * static loader and the instance lookup, and it creates the directory on demand. The async and
 * preload helpers run getBitmap on new threads so the blocking fetch stays off the caller's
 * thread.
 */
package com.valretix.android.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valretix.android.ad.AdReceiverManager;
import com.valretix.android.ad.action.ImageCallback;
import com.valretix.lib.internal.RequestExecutor;
import com.valretix.lib.internal.ServerError;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public final class BitmapCacheManager {
	private static final String TAG = "BitmapCacheManager";
	/**
	 * Created lazily; getInstance is synchronized so concurrent first calls still build only one
	 * instance.
	 */
	private static BitmapCacheManager instance;
	
	public synchronized static BitmapCacheManager getInstance(){
		if(instance == null){
			instance = new BitmapCacheManager();
		}
		return instance;
	}
	private BitmapCacheManager(){}
	
	/**
	 * Returns null for a null url; an empty url makes hashKey return null, which string
	 * concatenation appends as the text null.
	 */
	public static String getCachePath(String url){
		if(url == null){
			return null;
		}
		File file = new File(ServiceConfig.ICON_DIR);
		if(!file.exists()){
			// The directory is created on each call if absent, so later decode and rename targets
			// always have a parent.
			file.mkdirs();
		}
		return ServiceConfig.ICON_DIR + hashKey(url);
	}
	
	/**
	 * Skips the memory map entirely; decodeFile yields null when the file is missing or cannot be
	 * decoded.
	 */
	public static Bitmap loadCachedBitmap(String url){
		return BitmapFactory.decodeFile(getCachePath(url));
	}
	
	/**
	 * Weak references let bitmaps be reclaimed once nothing else holds them; entries are never
	 * removed, so a cleared reference just falls through to the disk lookup.
	 */
	private HashMap<String, WeakReference<Bitmap>> bitmapCache = new HashMap<String, WeakReference<Bitmap>>();
	
	public final Bitmap getBitmap(String url){
		if(url == null){
			return null;
		}
		WeakReference<Bitmap> bitmapRef = bitmapCache.get(url);
		if(bitmapRef != null){
			Bitmap cached = bitmapRef.get();
			// A recycled bitmap can no longer be drawn, so it is treated as a miss.
			if(cached != null && !cached.isRecycled()){
				return cached;
			}
		}
		//内存中该图片不存在，读取本地图片
		String cachePath = getCachePath(url);
		Bitmap bitmap = BitmapFactory.decodeFile(cachePath);
		if(bitmap != null){
			bitmapCache.put(url, new WeakReference<Bitmap>(bitmap));
			return bitmap;
		}
		//如果本地图片不存在，根据url获取文件
		String tmpPath = getCachePath(url) + ".tmp";
		File tmpFile = new File(tmpPath);
		if(tmpFile.exists()){
			tmpFile.delete();
		}
		// The result is either a ServerError or a String naming the downloaded file, which is then
		// moved onto the cache path.
		Object obj = RequestExecutor.fetchString(url, getCachePath(url));
		if(obj != null){
			if(obj instanceof ServerError){
				// bitmap is still null here because the disk decode failed.
				return bitmap;
			}else{
				String data = (String)obj;
				File file = new File(data);
				String filepath = getCachePath(url);
				if(file.exists()){
					// If the rename fails, bitmap stays null and only a warning is logged.
					boolean res = file.renameTo(new File(filepath));
					if(res){
						//读取缓存文件
						bitmap = BitmapFactory.decodeFile(filepath);
						// decodeFile may return null here; the stored reference then reads as
						// empty and the next call goes back to disk.
						bitmapCache.put(url, new WeakReference<Bitmap>(bitmap));
					}else{
						Log.w(TAG, "rename failed-->" + url);
					}
				}
			}
		}
		return bitmap;
	}
	
    /**
     * Bound to the main looper, so posted runnables run on the UI thread after the background
     * fetch finishes.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    
	private void loadAsync(final String url, final ImageCallback callback){
		new Thread(){
			
			@Override
			public void run(){
				getBitmap(url);
				mainHandler.post(new Runnable(){

					@Override
					public void run() {
						if(callback != null){
							getCachePath(url);
						}
					}
					
				});
			}
		}.start();
	}
	
	/**
	 * Returns early for a null list or for an empty list when a callback is given; otherwise one
	 * thread fetches each non-empty URL in list order.
	 */
	private void preloadBitmaps(final ArrayList<String> urls, final ImageCallback callback){
		if(urls == null || (urls.size() <= 0 && callback != null)){
			return;
		}
		
		new Thread(){
			@Override
			public void run(){
				for(final String url : urls){
					if(url == null || "".equals(url)){
						continue;
					}
					getBitmap(url);
				}
			}
		}.start();
	}
	
	private static String hashKey(String url){
		if(url == null || "".equals(url)){
			return null;
		}
		return AdReceiverManager.md5(url);
	}
}

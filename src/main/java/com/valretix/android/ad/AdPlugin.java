/*
 * Serves as the single entry point a host app uses to set up the ad SDK, request and show
 * interstitial, exit, banner, list and native ads, and report analytics. Setup runs in two stages.
 * onInitialize(Context) stores the application context, checks the manifest entry for the
 * companion service, loads config and resources, and starts background cleanup.
 * initialize(Activity, appKey) then records the key and the launch, and on its first call only it
 * syncs remote configuration. Ad requests go through ProviderManager providers and AdManager, and
 * their callbacks become PluginResult messages for the host's handler. Analytics, download,
 * payment and game-log calls are passed by reflective invoke to the plugin registered as
 * "service".
 */
package com.valretix.android.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.android.ad.action.ActionManager;
import com.valretix.android.ad.bean.AdServerConfig;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.bean.SourceProduct;
import com.valretix.android.ad.customized.CustomizedNativeAd;
import com.valretix.android.ad.customized.NativeAdCollection;
import com.valretix.android.ad.customized.NativeAdFactory;
import com.valretix.android.ad.customized.NativeAdLoadListener;
import com.valretix.android.ad.customized.OpenNativeAdCollection;
import com.valretix.android.ad.filter.FilterProviderManager;
import com.valretix.android.ad.provider.AdErrorListener;
import com.valretix.android.ad.provider.AdLoadListener;
import com.valretix.android.ad.provider.AdProvider;
import com.valretix.android.ad.provider.ProductCallback;
import com.valretix.android.ad.provider.ProductListListener;
import com.valretix.android.ad.provider.ProviderManager;
import com.valretix.android.ad.socket.DataRequester;
import com.valretix.android.ad.style.AdStyleConfigProvider;
import com.valretix.android.ad.view.AdListener;
import com.valretix.android.ad.view.AdManager;
import com.google.gson.Gson;
import com.valretix.lib.config.ConfigLoader;
import com.valretix.lib.internal.ConfigManager;
import com.valretix.lib.internal.ResourceManager;
import com.valretix.lib.internal.ResponseCallback;
import com.valretix.lib.internal.ServerError;
import com.valretix.lib.plugin.BasePlugin;
import com.valretix.lib.plugin.Plugin;
import com.valretix.lib.plugin.PluginManager;
import com.valretix.lib.plugin.PluginResult;
import com.valretix.lib.plugin.PluginResultHandler;
import com.valretix.lib.security.CipherKeyProvider;
import com.valretix.lib.security.DisplayUtil;
import com.valretix.lib.security.FileCleaner;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * There is one lazily created instance, and all state lives in its fields, so every caller shares
 * the same context, config, app key, channel and cached user agent.
 */
public class AdPlugin extends BasePlugin{
	
	private static AdPlugin instance;
	
	private Context appContext;

	private ConfigManager configManager;
	
	private boolean initialized;
	
	/**
	 * Held weakly so the plugin does not keep a finished activity alive; getCurrentActivity
	 * returns null once the activity has been collected.
	 */
	private WeakReference<Activity> currentActivityRef;

    private static final String TAG = "Valretix";
	
	private ResourceManager resourceManager;
	
	/**
	 * Synchronized so that two threads making the first call cannot create two instances; the
	 * private constructor makes this the only way to get one.
	 */
	public static synchronized AdPlugin getInstance() {
        if (instance == null) {
            instance = new AdPlugin();
        }
        return instance;
    }
	
	private AdPlugin() {
    }
	
	/**
	 * Needs onInitialize to have set appContext first, because getConsumerKey and
	 * updateStartAppTimes read getApplicationContext(). Repeated calls still swap the activity and
	 * key and record each launch, but the initialized flag limits the game log and config sync to
	 * the first call.
	 */
	public void initialize(Activity activity, String appKey) {
        setCurrentActivity(activity);
        /*
         *  the appKey field should not have a whitespace ,
         *  we new String the origin str 
         *  in order to avoid that occasion
         *  
        */
        this.appKey = new String(appKey);
        // Maps a legacy key to its current value and, on the first call only, writes the key to
        // preferences.
        getConsumerKey();
        // Records a start time and sends analytics event 17 with no product, so its payload gets
        // default ids and a newly generated request id.
        updateStartAppTimes(activity);
        //防止多次初始化
        if(!initialized){
        	updateGameLog();
        	synConfig();
        }
        
        initialized = true;
	}	
	
	@Override
	public Context getApplicationContext() {
		return appContext;
	}
	
	/**
     * Sets the current activity
     * @param activity
     */
    public void setCurrentActivity(Activity activity) {
        // Clears the old reference before replacing it, so nothing else reading that weak
        // reference still reaches the previous activity.
        if (currentActivityRef != null) {
            currentActivityRef.clear();
        }
        currentActivityRef = new WeakReference<Activity>(activity);
    }

    /**
     * Returns the current activity
     */
    public Activity getCurrentActivity() {
        return currentActivityRef != null ? currentActivityRef.get() : null;
    }
	
	/**
	 * Order matters here. appContext is set first because later steps and getApplicationContext()
	 * read it. The picture directory is created before the cleanup thread trims it. ConfigLoader
	 * is loaded before AdConfig.debugEnabled is taken from it.
	 */
	@Override
    public void onInitialize(Context context) {
        appContext = context;
        // Throws a RuntimeException for a misdeclared companion service before any other setup
        // runs, so a bad manifest fails at startup.
        validateManifest(context);
    	initPluginConfig(context);
        initResource(context);
        initExtenalRootPath(); 
        // Creates the local database singleton early, so that initialize and updateStartAppTimes
        // can record start times later.
        AdLocalDatabase.getInstance(context);
        initDomainAndDebug(context);
        // A count of -1 selects the cleanup thread's default limit of 100.
        clearUpAdPicture(-1);
        AdReceiverManager.getInstance(context).register();
        
        // The package info config is fetched once, 20 seconds after initialization, on the Timer's
        // own thread rather than on the caller's.
        new Timer().schedule(new TimerTask(){

			@Override
			public void run() {
				PackageInfoCollector.getInstance().fetchConfig();
			}
        	
        }, 20*1000L);
    }
	
	/**
	 * Checks the declared ValretixService against its VERSION constant, read by reflection.
	 * Example: with VERSION 3, a label of "version:2" throws, a label without "version" only logs
	 * a warning, and "version:3" goes on to the exported and process checks.
	 */
	private void validateManifest(Context context) {
        int version;
        PackageManager pm = context.getPackageManager();
        String pkgName = context.getPackageName();
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES
                    | PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("please check the document of valretix sdk!");
        }
        String serviceName = "com.valretix.android.service.ValretixService";
        version = 0;
        try {
            Field versionCode =  Class.forName(serviceName).getDeclaredField("VERSION");
            version = (Integer)versionCode.get(null);
            if(AdConfig.debugEnabled){
            	Log.d(TAG, "registVersion:"+version);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        // Zero means the service class or its VERSION field could not be read, so the manifest is
        // not checked at all.
        if(version == 0){
           return;
        }
        ServiceInfo [] serviceInfo = packageInfo.services;
        // Only an app that declares no services at all fails here; an app whose services do not
        // include ValretixService gets through the loop without an error.
        if(null != serviceInfo && serviceInfo.length > 0){
        	for(ServiceInfo info : serviceInfo){
        		if(info.name.equals(serviceName)){//发现我们的service
        			String label = info.loadLabel(pm).toString();
        			if(!label.equals("version:"+version)){
        				if(label.contains("version")){
        					throw new RuntimeException(String.format("Is the "+"ValretixService registered in the AndroidManifest.xml with the attribute 'android:label'='version:%s'?", version)+",now you had regist the service version with 'label "+label+"'");
        				}else{
        					Log.w("W","Diuuuuuuuuuu MTK!");
        				}
        			}
        			if(!info.exported){
        				throw new RuntimeException("Is the "+"ValretixService registered in the AndroidManifest.xml with the attribute 'android:exported = true'"+" ? ");
        			}
        			// Any process name containing ":valretix" passes, so the service must run outside
        			// the main process.
        			if(!info.processName.contains(":valretix")){
        				throw new RuntimeException("ValretixService should be registed in another process like '"+"android:process=':mobgiservice'");
        			}
        		}
        	}
        }else{
        	throw new RuntimeException(String.format("Is the "+"ValretixService registered in the AndroidManifest.xml with the attribute 'android:label'='version:%s'?", version)+",you don't regist the service component!");
        }
	}
    
    /**
     * Registers five density drawable folders and two Chinese locale string files under
     * valretix/ad, then loads them; getDrawable and getString read from this manager, so both need
     * onInitialize to have run.
     */
    private void initResource(final Context context){
    	if(resourceManager == null){
    		resourceManager = new ResourceManager(context);
    	}
    	resourceManager.registerDirectories("valretix/ad",new String[]{"drawable-hdpi"});
    	resourceManager.registerDirectories("valretix/ad",new String[]{"drawable-mdpi"});
        resourceManager.registerDirectories("valretix/ad",new String[]{"drawable-xhdpi"});
        resourceManager.registerDirectories("valretix/ad",new String[]{"drawable-xlarge"});
        resourceManager.registerDirectories("valretix/ad",new String[]{"drawable-xxhdpi"});
        resourceManager.registerFiles("valretix/ad", "string-zh_CN", new String[]{"values.xml"});
        resourceManager.registerFiles("valretix/ad", "string-zh_TW", new String[]{"values.xml"});
        resourceManager.load();
    }
    
    /**
     * 获取本地图片
     * @param pictureName 本地图片名
     */
    public Drawable getDrawable(String pictureName){
    	return resourceManager.getDrawable(pictureName);
    }
    
    /**
     * 获取国际字符
     */
    public String getString(String keyName){
    	return resourceManager.getString(keyName);
    }
	
	/**
	 * creates the picture directory if it does not exist
	 */
	private void initExtenalRootPath() {
		// This is the same AdConfig.pictureDir that clearUpAdPicture passes to FileCleaner.
		File pictureDir = new File(AdConfig.pictureDir);
		if (!pictureDir.exists()) {
			pictureDir.mkdirs();
		}

	}
	
	private void initPluginConfig(Context context) {
		ConfigManager config = ConfigManager.getInstance(context);
		// The nested config is loaded once here, and getConfig reads it later using the same file
		// name as its key.
		config.loadNestedConfig("config.txt");
    	this.configManager = config;
    }
	
	/**
	 * 获取插件所带的默认配置
	 */
    public String getConfig(String keyName){
    	return this.configManager.getNestedValue("config.txt", keyName);
    }
    
    /**
     * 获取聚合过滤配置
     */
    public String getFilterConfig(){
    	// The filter, style and animation configs are each read as an asset file under valretix/ad
    	// on every call, with no caching here.
    	return configManager.readAsset("valretix/ad/ad_filter_config.txt");
    }
    
    /**
     * 获取广告样式配置
     */
    public String getAdStyleConfig(){
    	return configManager.readAsset("valretix/ad/ad_style_config.txt");
    }
    
    /**
     * 获取动画配置
     */
    public String getAnimationConfig(){
    	return configManager.readAsset("valretix/ad/ad_animation_config.txt");
    }
	
	/**
	 * check if domain is valid and judge whether debug or not?
	 */
	private void initDomainAndDebug(Context cxt) {
		ConfigLoader.loadConfig(cxt);
		DomainHelper.getInstance(cxt).isDomainValid();
		// AdConfig.debugEnabled gates every debug log in this class; validateManifest ran before
		// this line and logged with the value the flag had then.
		AdConfig.debugEnabled = ConfigLoader.foundEasterEgg;
		if(AdConfig.debugEnabled){
			Log.e(TAG,"valretix init complete!");
		}
	}
	
	/**
	 * Trims the picture directory on a new named thread, so file work stays off the caller's
	 * thread. Example: count 30 gives a limit of 30, while 0 or -1 fall back to 100.
	 */
	public void clearUpAdPicture(final int count){
		//start a thread to clean old files.
        new Thread(new Runnable() {

			@Override
			public void run() {
				int limit;
				if(count <= 0){
					limit = 100;
				}else{
					limit = count;
				}
                FileCleaner fc = new FileCleaner(AdConfig.pictureDir, limit);
                fc.trimOldFiles();
			}
        },"clean pictures thread").start();
	}
	
	/**
	 * Turns AdManager's AdListener callbacks into PluginResult messages for a host handler. Each
	 * event becomes an OK result with a fixed string, and a null handler makes every callback do
	 * nothing.
	 */
	final class AdEventForwarder implements AdListener{
		
		private PluginResultHandler handler;

		public AdEventForwarder(PluginResultHandler handler){
			this.handler = handler;
		}

		@Override
		public final void onAdLoaded() {
			PluginResult result = new PluginResult(PluginResult.Status.OK,"onAdReady");
			if(handler != null){
				handler.onHandlePluginResult(result);
			}
		}

		@Override
		public final void onAdShown() {
			PluginResult result = new PluginResult(PluginResult.Status.OK,"onAdPresent");
			if(handler != null){
				handler.onHandlePluginResult(result);
			}
		}

		@Override
		public final void onAdClosed() {
			// A closed ad reaches the host as "onAdFailed".
			PluginResult result = new PluginResult(PluginResult.Status.OK,"onAdFailed");
			if(handler != null){
				handler.onHandlePluginResult(result);
			}
		}

		@Override
		public final void onAdDismissed() {
			PluginResult result = new PluginResult(PluginResult.Status.OK,"onAdDismiss");
			if(handler != null){
				handler.onHandlePluginResult(result);
			}
		}

		@Override
		public final void onAdFailed(String action) {
			// The action text follows a "|" so the host can split it off; for example, action "x"
			// becomes "onAdActionCallback|x".
			PluginResult result = new PluginResult(PluginResult.Status.OK,"onAdActionCallback|" + action);
			if(handler != null){
				handler.onHandlePluginResult(result);
			}
		}
	}
	
	/**
	 * 拉起退出广告
	 */
	public void showQuiltAdView(Activity activity,String bid,String leftButtonName,String rightButtonName,final PluginResultHandler handler){
		// Shows the exit ad with preemption type 2, then at once requests the next one with
		// caching off and no callback.
		AdManager.showExitAd(activity,leftButtonName,rightButtonName,2,bid,new AdEventForwarder(handler));
		//显示的同时加载下一次
		preloadQuitAd(activity, bid);
	}
	
	/**
	 * 激活插屏并跟踪事件的广告
	 */
	public void activatePromotionAd(final Activity act,int preemType,String adBlockId,final PluginResultHandler handler){
		activatePromotionAd(act,preemType,adBlockId,new AdEventForwarder(handler));
	}
	
	/**
	 * 直接显示插屏之前缓存的广告并跟踪事件
	 */
	public void showCachedPromotionAd(final Activity act,int preemType,String adBlockId,final PluginResultHandler handler){
		// Block gating comes first, so a disabled block never reaches AdManager.
		if(BlockConfigManager.getInstance().isBlockEnabled(adBlockId)){
			// The true flag takes the cached-ad path. The refresh after it requests a new ad with
			// caching off and a null handler, so that reload is never reported to the host.
			AdManager.showInterstitial(act, preemType,adBlockId, true, new AdEventForwarder(handler));
			refreshPromotionAd(act,preemType,adBlockId,null);//激活成功后则再次刷新请求
		}else{
			if(AdConfig.debugEnabled){
				Log.d(TAG,adBlockId+" rate failed!");
			}
			// A disabled block gets the same "onAdFailed" string that AdEventForwarder sends for a
			// closed ad, so the host sees one message for both.
			PluginResult result = new PluginResult(PluginResult.Status.OK,"onAdFailed");
			if(handler != null){
				handler.onHandlePluginResult(result);
			}
		}
	}
	
	/**
	 * 直接显示插屏之前缓存的广告并跟踪事件
	 */
	public void showCachedPromotionAd(final Activity act,String adBlockId,final PluginResultHandler handler){
		// Defaults the preemption type to 2, as the other short overloads do.
		showCachedPromotionAd(act,2,adBlockId,handler);
	}
	
	/**
	 * 异步（线程内）激活广告的方法
	 * 
	 * @param act
	 * @param adBlockId
	 */
	public void activatePromotionAdAsyn(final Activity act,final int preemType,final String adBlockId,final PluginResultHandler handler){
		// Activation runs on a new thread named "promotion_ad"; the caller gets nothing back and
		// learns the outcome only through the handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				activatePromotionAd(act,preemType,adBlockId,new AdEventForwarder(handler));
			}
		}, "promotion_ad").start();
	}
	
	/**
	 * 激活广告的方法
	 * @param act
	 * @param adBlockId
	 */
	public void activatePromotionAd(final Activity act,final String adBlockId,final PluginResultHandler handler){
		activatePromotionAd(act, 2, adBlockId, new AdEventForwarder(handler));
	}
	
	/**
	 * 激活广告的方法
	 * @param act
	 * @param adBlockId 广告位
	 * @param listener 广告事件监听器
	 */
	public void activatePromotionAd(final Activity act,final int preemType,final String adBlockId, final AdListener listener){
		//激活广告前，检查广告位是否允许展示
		if(BlockConfigManager.getInstance().isBlockEnabled(adBlockId)){
			// Passes false where showCachedPromotionAd passes true; apart from that flag, both
			// paths call showInterstitial the same way.
			AdManager.showInterstitial(act, preemType,adBlockId, false, listener);
		}else{
			if(listener != null){
				// A disabled block is reported as a close. Through AdEventForwarder that becomes
				// "onAdFailed", while a caller with its own AdListener sees onAdClosed.
				listener.onAdClosed();
			}
			if(AdConfig.debugEnabled){
				Log.d(TAG,adBlockId+" rate failed!");
			}
		}
	}	
	
	/***
	 * 预加载一个插屏广告
	 * @param activity
	 * @param adBlockId
	 */
	public void preloadPromotionAd(Activity activity,String adBlockId, final PluginResultHandler handler){
		
		// Caching is on. A loaded product reaches the host in its lite form, and any failure
		// reaches it as a bare ERROR result.
		preloadPromotionAd(activity, 2, adBlockId, true, new ProductCallback() {
			@Override
			public void onProduct(Product ad) {
				if(handler != null){
					PluginResult result = PluginResult.success(ad.toLiteProduct());
					handler.onHandlePluginResult(result);
				}
			}

			@Override
			public void onFailed() {
				if(handler != null){
					PluginResult result = new PluginResult(PluginResult.Status.ERROR);
					handler.onHandlePluginResult(result);
				}
			}
		});
	}
	
	public void preloadPromotionAd(Activity activity,int preemType,String adBlockId, final PluginResultHandler handler){
		preloadPromotionAd(activity, preemType, adBlockId, true, new ProductCallback() {
			@Override
			public void onProduct(Product ad) {
				if(handler != null){
					PluginResult result = PluginResult.success(ad.toLiteProduct());
					handler.onHandlePluginResult(result);
				}
			}

			@Override
			public void onFailed() {
				if(handler != null){
					PluginResult result = new PluginResult(PluginResult.Status.ERROR);
					handler.onHandlePluginResult(result);
				}
			}
		});
	}
	
	/**
	 * 预加载退出广告，广告位为空时使用QUIT
	 * @param adBlockId
	 */
	private void preloadQuitAd(Activity activity, String adBlockId){
		// Both a null id and an empty id fall back to the "QUIT" block.
		if(adBlockId == null || "".equals(adBlockId)){
			adBlockId = "QUIT";
		}
		preloadPromotionAd(activity, 2, adBlockId, false, null);
	}
	
	/**
	 * 预加载一个插屏广告
	 * @param activity
	 * @param adBlockId
	 * @param enableCache 是否启用缓存
	 */
	public void preloadPromotionAd(Activity activity,int preemType,String adBlockId, boolean enableCache, final ProductCallback listener){
		// Type 1 is the same provider type that getCachedProduct and isCachedProductReady query.
		AdProvider provider = ProviderManager.createProvider(1, preemType,adBlockId);
		
		// enableCache becomes the provider's prepared flag; refreshPromotionAd and preloadQuitAd
		// pass false.
		provider.setPrepared(enableCache);
		
		// The three provider callbacks reduce to onProduct or onFailed. A non-null loaded product
		// succeeds; a null load, a null selection or an error fails. A non-null selection produces
		// no callback here.
		provider.setListener(new AdLoadListener(){

			@Override
			public void onAdLoaded(Product ad) {
				if(ad != null){
					if(listener != null){
						listener.onProduct(ad);
					}
				}else{
					if(listener != null){
						listener.onFailed();
					}	
				}
			}

			@Override
			public void onProductSelected(Product ad) {
				if(ad == null){
					if(listener != null){
						listener.onFailed();
					}
				}
			}

			@Override
			public void onAdFailed() {
				if(listener != null){
					listener.onFailed();
				}
			}
		});
	}
	
	/**
	 * 不使用缓存重新请求广告
	 * @param activity
	 * @param adBlockId
	 */
	public void refreshPromotionAd(Activity activity,int preemType,String adBlockId, final PluginResultHandler handler){
		// Uses the same result mapping as the caching preload, but with caching off so a new
		// request is made.
		preloadPromotionAd(activity, preemType, adBlockId, false, new ProductCallback() {
			@Override
			public void onProduct(Product ad) {
				if(handler != null){
					PluginResult result = PluginResult.success(ad.toLiteProduct());
					handler.onHandlePluginResult(result);
				}
			}

			@Override
			public void onFailed() {
				if(handler != null){
					PluginResult result = new PluginResult(PluginResult.Status.ERROR);
					handler.onHandlePluginResult(result);
				}
			}
		});
	}
	
	public void refreshPromotionAd(Activity activity,String adBlockId, final PluginResultHandler handler){
		refreshPromotionAd(activity, 2, adBlockId, handler);
	}
	
	
	/**
	 * 取得新一批广告列表
	 * @param activity
	 */
	public void preloadAdList(Activity activity, final PluginResultHandler handler){
		// The handler gets an OK result with a list, which is empty when the provider reports null
		// or no products. This lets a host tell "no ads" apart from a request error, which arrives
		// as ERROR.
		preloadAdList(activity,new ProductListListener(){

			@Override
			public void onProducts(ArrayList<Product> productList) {
				if(handler != null){
					ArrayList<Object> list = new ArrayList<Object>();
					if(productList != null && productList.size() > 0){
						for(Product ad : productList){
							list.add(ad.toLiteProduct());
						}
					}
					if(handler != null){
						PluginResult result = PluginResult.success(list);
						handler.onHandlePluginResult(result);
					}
				}
			}

			@Override
			public void onFailed() {
				if(handler != null){
					PluginResult result = new PluginResult(PluginResult.Status.ERROR);
					handler.onHandlePluginResult(result);
				}
			}

		});
	}
	
	/**
	 * 取得新一批广告列表
	 * @param activity
	 * @param listener
	 */
	public void preloadAdList(Activity activity,final ProductListListener listener){
		// Type 3 with subtype -1 and no block id selects the list provider.
		AdProvider provider = ProviderManager.createProvider(3,-1, null);
		provider.setErrorListener(new AdErrorListener(){

			@Override
			public void onProducts(ArrayList<Product> adList) {
				// An empty result is reported at once as null. A non-empty list is not passed on
				// here and reaches the listener only through onPicturesReady.
				if(adList == null || adList.size() <= 0){
					if(listener != null){
						listener.onProducts(null);
					}
				}
			}

			@Override
			public void onPicturesReady(ArrayList<Product> adList) {
				if(listener != null){
					listener.onProducts(adList);
				}
			}

			@Override
			public void onFailed() {
				if(listener != null){
					listener.onFailed();
				}
			}
		});
	}
	
	/**
	 * 取得本地缓存的广告
	 * @return 缓存广告的字符串，没有缓存时为null
	 */
	public String getCachedProduct(int subType,String bid){
		// Returns the lite product's string form, or null when nothing is cached for type 1 with
		// this subtype and block id.
		Product ad = ProviderManager.getCachedProduct(1, subType,bid);
		if(ad != null){
			return ad.toLiteProduct().toString();
		}
		return null;	
	}
	
	/**
	 * 点击广告区域
	 * @param aid
	 */
	public void onProductClick(String aid,String serialNum){
		// A click needs aid and serialNum to match a cache entry together; an unknown pair only
		// logs a warning in debug mode and records nothing.
		ProviderManager.CacheEntry entry = ProviderManager.getCachedRecord(aid,serialNum);
		
		if(entry != null && entry.product != null){
			SourceProduct product = SourceProduct.fromProduct(entry.product,entry.blockId,entry.type,entry.subtype);
			ActionManager am = ActionManager.getInstance();
			// The click action runs before analytics event 4 is recorded for the same product.
			am.handleClick(product,null);				
			adAnalysis(4,product);
			
		}else{
			if(AdConfig.debugEnabled){
				Log.w(TAG,"onProductClick ----- can't find aid:"+aid+" from cache");
			}		
		}
	}
	
	/**
	 * 将本地图标文件解码为Bitmap，网络地址返回null
	 */
	public Bitmap getIconBitmap(String item){
		// Remote addresses are not fetched here and return null. A local path that BitmapFactory
		// cannot decode also gives null.
		if(item.startsWith("http")){
			return null;
		}
		return BitmapFactory.decodeFile(item);
	}
	
	/**
	 * 从本地获取图标路径
	 */
	public String getIcon(String item){
		return AdFiles.resolvePath(item);
	}
	
	/**
	 * 判断缓存的产品是否可用
	 */
	public boolean isCachedProductReady(int subType,String bid){
		return ProviderManager.hasPlayableAd(1, subType,bid);
	}
	
	/**
	 * 调起浏览器显示
	 * @param url 广告落地页的url
	 */
	public void openBrowser(String url){
		// FLAG_ACTIVITY_NEW_TASK is needed because the intent starts from the application context,
		// not an activity. Any failure, such as no app able to open the url, is printed and
		// swallowed.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			getApplicationContext().startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void adAnalysis(int eventType,int requestType,int requestSubType,String blockId,int showType){
		// Builds a placeholder Product that carries only showType, so an event without a real ad
		// still reports its block, request type and subtype.
		Product ad = new Product();
		ad.showType = showType;
		SourceProduct sp = SourceProduct.fromProduct(ad,blockId, requestType, requestSubType);
		adAnalysis(eventType,sp);
	}
	
	public void adAnalysis(int eventType, int requestType,int requestSubType,String blockId,int showType,HashMap<String,Object> expands){
		Product ad = new Product();
		ad.showType = showType;
		SourceProduct sp = SourceProduct.fromProduct(ad,blockId, requestType, requestSubType);
		adAnalysis(eventType,sp,expands);
	}
	
	public void adAnalysis(int eventType,SourceProduct sp){
		adAnalysis(eventType, sp,null);
	}
	
	/**
	 * Single-event analytics all end here. The payload is built as a JSON string and passed to the
	 * "service" plugin by method name, so the Class array must match the argument types that
	 * method takes.
	 */
	public void adAnalysis(int eventType,SourceProduct sp,HashMap<String,Object> expands){
		PluginManager pm = PluginManager.getInstance(appContext);
		Plugin servicePlugin = pm.getPlugin("service");
		servicePlugin.invoke("adAnalysis", new Class[]{int.class,String.class}, new Object[]{eventType,generateAnalysisExtraExpand(sp,expands)});
	}
	
	public void adAnalysis(int type,String pkg,String apkVersion){
		PluginManager pm = PluginManager.getInstance(appContext);
		Plugin servicePlugin = pm.getPlugin("service");
		servicePlugin.invoke("adAnalysis", new Class[]{int.class,String.class,String.class}, new Object[]{type,pkg,apkVersion});
	}
	
	public void adAnalysisList(int type,List<Product> list){
		adAnalysisList(type, null, list);
	}
	
	/**
	 * On a background thread, builds one JSON entry per product, each tagged with request type 3
	 * and subtype 0, then sends all of them in one call. A null or empty list sends nothing.
	 */
	public void adAnalysisList(final int type,final String bid,final List<Product> list){
		if(list != null && list.size() > 0){
			new Thread(new Runnable(){
				@Override
				public void run() {
					JSONArray jsonArray = new JSONArray();
					
					int len = list.size();
					
					for(int i = 0;i < len;i++){
						Product ad = list.get(i);
						SourceProduct sp = SourceProduct.fromProduct(ad,bid, 3, 0);
						jsonArray.put(generateAnalysisExtraExpand(sp,null));
					}
					PluginManager pm = PluginManager.getInstance(appContext);
					Plugin servicePlugin = pm.getPlugin("service");
					servicePlugin.invoke("adAnalysis", new Class[]{int.class,JSONArray.class}, new Object[]{type,jsonArray});
				}
			},"Ad_AnalysisList").start();
		}
	}
	
	/**
	 * Flattens a SourceProduct and app-wide fields into one JSON object string. With a null sp,
	 * ids become -1, type fields 0, and version and block null, and a new request id is generated;
	 * otherwise the product's own request id is reused.
	 */
	public String generateAnalysisExtraExpand(final SourceProduct sp,HashMap<String,Object> expands){
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("aid", sp==null||sp.ad_info_detail==null?-1:sp.ad_info_detail.ad_info_id);
		map.put("product_v", sp==null?null:sp.product_version);
		map.put("adtype", sp==null||sp.ad_info_detail==null?0:sp.ad_info_detail.type);
		map.put("pid", sp==null?-1:sp.id);
		map.put("request_type", sp==null?-1:sp.type);
		map.put("request_subtype", sp==null?-1:sp.subType);
		map.put("block_id", sp==null?null:sp.bid);
		map.put("source", sp==null?0:sp.source);
		map.put("show_type", sp==null?0:sp.showType);
		map.put("cid",getChannel());
		map.put("sdk_version",getVersion());
		map.put("consumerkey",getConsumerKey());
		map.put("gpkg",getApplicationContext().getPackageName());
		map.put("app_version", DisplayUtil.getAppVersion(getApplicationContext()));
		map.put("traffic_sources", "valretix");
		// Extra values are nested as a JSON string under "expands", and only when the map has
		// entries; an empty map adds nothing.
		if(expands != null && expands.size() > 0){
			JSONObject extraObj = new JSONObject(expands);
			map.put("expands", extraObj.toString());
		}
		
		String reqId = sp==null?  DisplayUtil.generateRequestId(getApplicationContext()):sp.request_id;
		map.put("request_id", reqId);
		
		return new JSONObject(map).toString();
	}
	
	private static final String KEY_SEPARATOR="=";
	private static final String FIELD_SEPARATOR=";";
	/**
	 * Passes all six arguments to the service plugin's download method unchanged; the Class array
	 * must list their types in the same order.
	 */
	public void download(String packageName,String downloadUrl,String downloadName,int downloadType, String md5,String extras){
		PluginManager pm = PluginManager.getInstance(appContext);
		Plugin servicePlugin = pm.getPlugin("service");
		servicePlugin.invoke("download", new Class[]{String.class,String.class,String.class,int.class,String.class,String.class}, new Object[]{packageName,downloadUrl,downloadName,downloadType,md5,extras});
	}
	
	public View generateBannerView(Activity cxt,String bid,PluginResultHandler listener){
		return AdManager.showBanner(cxt, bid, new AdEventForwarder(listener));
	}
	
	/**
	 * 创建定时切换的banner
	 * @param cxt
	 * @param bid
	 * @param carouselInterval
	 * @param listener
	 * @return
	 */
	public View generateBannerView(Activity cxt,String bid,long carouselInterval,PluginResultHandler listener){
		return AdManager.showBannerWithInterval(cxt, bid, carouselInterval, new AdEventForwarder(listener));
	}
	
	public View generateBannerView(Activity ctx,int type,PluginResultHandler handler){
		return null;
	}
	
	public View generateBannerView(Activity ctx,int type,String bid,AdListener listener){
		return null;
	}
	
	@Deprecated
	public View generateBannerView(Activity ctx,int width,int height,PluginResultHandler handler){
		return null;
	}
	
	/**
	 * 生成自定义原生广告
	 * @param activity
	 * @param blockId
	 * @param width
	 * @param height
	 * @param handler
	 * @param nativeEventListener
	 */
	public void testNativeAd(Activity activity,String blockId,int width, int height,int pageSize,NativeAdLoadListener handler,CustomizedNativeAd.ViewAttachListener nativeEventListener){
		// Passes the host's own listeners straight to NativeAdFactory, unlike
		// createNativeGroupAds, which wraps them into PluginResults.
		NativeAdFactory.loadAd(blockId,width,height,pageSize,handler,nativeEventListener);
	}
	
	/**
	 * 刷列表广告
	 * @param act
	 * @param handler
	 */
	public void showListAdView(Activity act, PluginResultHandler handler){
		// Uses the fixed block id "list", the same one analysisListAdImpression() reads with no
		// arguments.
		AdManager.showListAd(act, "list", new AdEventForwarder(handler));
	}
	
	public void showListAdView(Activity act,String bid, final PluginResultHandler handler){
		AdManager.showListAd(act, bid, new AdEventForwarder(handler));
	}
	
	/**
	 * 刷列表广告
	 * @param act
	 * @param listener
	 */
	public void showListAdView(Activity act, final AdListener listener){
		AdManager.showListAd(act, null, listener);
	}
	
	private String channelId;
	
	/**
	 * Resolves the channel once: preferences first, then the skynet config value, which is saved
	 * back to preferences. If both give nothing, channelId stays null and the next call tries
	 * again.
	 */
	public String getChannel() {
		if (channelId == null) {
			SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("valretix_sp", Context.MODE_PRIVATE);
			String channel = sharedPreferences.getString("channel_id", null);
			if (TextUtils.isEmpty(channel)) {
				//get from config
				ConfigManager configManager = ConfigManager.getInstance(getApplicationContext());
				channel = configManager.getSkynetValue("channel_id");
				if (channel != null) {
					sharedPreferences.edit().putString("channel_id", channel).commit();
					channelId = channel;
				}
			} else {
				channelId = channel;
			}
		}
		return channelId;
	}
	
	private String appKey;
	
	private boolean consumerKeySaved;
	
	/**
	 * Two legacy app keys are replaced by their current values before use. The key is written to
	 * ad_preferences on the first call only, so a key set by a later initialize is returned but
	 * not saved.
	 */
	public String getConsumerKey(){
		if(appKey != null){
			//旧key兼容转换
			if(appKey.equals("LEGACY_APP_KEY_PLACEHOLDER_1")){
				appKey = "APP_KEY_PLACEHOLDER_1";
			}else if(appKey.equals("LEGACY_APP_KEY_PLACEHOLDER_2")){
				appKey = "APP_KEY_PLACEHOLDER_2";
			}
		}
		if(!consumerKeySaved){
			SharedPreferences sp = getApplicationContext().getSharedPreferences("ad_preferences", Context.MODE_PRIVATE);
			if(appKey != null){
				sp.edit().putString("appkey", appKey).commit();
			}
			consumerKeySaved = true;
		}
		return appKey;
	}
	
	/**
	 * Starts four syncs in order: app config, filter config, creating the style provider, and
	 * block config, which isBlockEnabled consults when gating ad display.
	 */
	private void synConfig(){
		//同步应用配置
		AppConfigManager.getInstance(getApplicationContext()).fetchAppConfig();
		//同步过滤配置
		FilterProviderManager.getInstance(getApplicationContext()).refresh();
		//同步广告样式
		AdStyleConfigProvider.getInstance(appContext);
		//同步广告位配置
		BlockConfigManager.getInstance().fetchBlockConfig();
	}
	
	public AdServerConfig getGolbalConfig(){
		return AppConfigManager.getInstance(getApplicationContext()).getCachedConfig();
	}
	
	public void updateStartAppTimes(Context cxt){
		AdLocalDatabase.getInstance(cxt).recordStartTime();
		adAnalysis(17, null);
	}
	
	/**
	 * The amount is sent as text, so 6.0f becomes "6.0", together with the host package name.
	 */
	public void trackPayment(float money){
		PluginManager pm = PluginManager.getInstance(appContext);
		Plugin servicePlugin = pm.getPlugin("service");
		servicePlugin.invoke("recordPayment", new Class[]{String.class,String.class}, new Object[]{getApplicationContext().getPackageName(),Float.toString(money)});
	}
	
	public float getAddupAmount(){
		DataRequester req = DataRequester.getInstance();
		return req.getPaymentRecord();
	}
	
	/**
	 * Impressions use event 2 and need a matching cache entry; an unknown aid and serialNum pair
	 * sends nothing and logs nothing.
	 */
	public void analysisAdImpression(final String aid,final String serialNum){
		ProviderManager.CacheEntry entry = ProviderManager.getCachedRecord(aid,serialNum);
		
		if(entry != null && entry.product != null){
			SourceProduct s = SourceProduct.fromProduct(entry.product,entry.blockId,entry.type,entry.subtype);
			adAnalysis(2,s);
		}
	}
	
	/**
	 * Reports impressions for every product cached under "list" on adAnalysisList's background
	 * thread; no block id goes into the payload.
	 */
	public void analysisListAdImpression(){
		List<Product> products = ProviderManager.getProductList("list");
		adAnalysisList(2, products);
	}
	
	public void analysisListAdImpression(String bid){
		List<Product> products = ProviderManager.getProductList(bid);
		adAnalysisList(2, products);
	}
	
	@Override
	public String getVersion() {
		return "1.5.0";
	}
	
	/**
	 * -1 marks an unset timeout. Example: never calling setTimeout gives 20000 ms,
	 * setTimeout(5000) gives 5000, and setTimeout(-1) brings back the default.
	 */
	private long timeout = -1;
	
	public void setTimeout(long timeout){
		this.timeout = timeout;
	}
	
	public long getTimeout(){
		if(timeout == -1){
			return 20*1000;
		}else{
			return timeout;
		}
	}
	
	public void cancelAllPreemptive() {
        AdManager.dismissAllInterstitials();
    }
	
	public void cancelTopPreemptive() {
        AdManager.dismissLastInterstitial();
    }
	
	/**
	 * Sends a GET to ConfigLoader.apiUrl plus "adsconfig/gameconfig" with the app key and channel.
	 * A successful entity is cast to String and sent as OK; any server error becomes ERROR with
	 * "server error".
	 */
	public void retrieveGameConfig(final PluginResultHandler handler){
		GameConfigManager manager = GameConfigManager.getInstance();
		ResponseCallback callback = new ResponseCallback() {
			@Override
			public void onSuccess(Object entity) {
				if(handler != null){
					handler.onHandlePluginResult(new PluginResult(PluginResult.Status.OK, (String) entity));
				}
			}

			@Override
			public void onError(ServerError error) {
				if(handler != null){
					handler.onHandlePluginResult(new PluginResult(PluginResult.Status.ERROR, "server error"));
				}
			}
		};
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("appkey", getInstance().getConsumerKey());
		param.put("channel_id", getInstance().getChannel());
		AdLocalDatabase.AdStyle.requestClass("GET", ConfigLoader.apiUrl+ "adsconfig/gameconfig",
				param, 0, String.class, callback);
	}
	
	/**
	 * Sends the package name, device id, consumer key and channel to the service plugin;
	 * initialize calls this only the first time it runs.
	 */
	public void updateGameLog(){
		PluginManager pm = PluginManager.getInstance(appContext);
		Plugin servicePlugin = pm.getPlugin("service");
		String udid = DisplayUtil.getDeviceId(getApplicationContext());
		servicePlugin.invoke("updateGameLog", new Class[]{String.class,String.class,String.class,String.class}, new Object[]{getApplicationContext().getPackageName(),udid,getConsumerKey(),getChannel()});
	}
	
	/**
	 * Passes the raw data string to the service plugin's "updateFunconfig" method.
	 */
	public void updateFunConfig(String data){
		PluginManager pm = PluginManager.getInstance(appContext);
		Plugin servicePlugin = pm.getPlugin("service");
		servicePlugin.invoke("updateFunconfig", new Class[]{String.class}, new Object[]{data});
	}
	
	/**
	 * The one-argument push uses subtype 0.
	 */
	public void push(String bid){
		AdManager.pushNotification(0, bid);
	}
	
	public void push(int subtype,String bid){
		AdManager.pushNotification(subtype, bid);
	}
	
	private String userAgent;
	
	/**
	 * Built on the first call and cached, so later changes to the channel are not reflected for
	 * the life of this instance. Fields are key=value pairs joined by ";", for example
	 * "os=android;udid=...;version=1.5.0".
	 */
	public String generateUserAgent(){
		if(userAgent == null){
			StringBuilder builder = new StringBuilder();
			builder.append("os=").append("android");
			builder.append(FIELD_SEPARATOR);
			builder.append("udid=").append(CipherKeyProvider.getUdid(getApplicationContext()));
			builder.append(FIELD_SEPARATOR);
			builder.append("imei=").append(DisplayUtil.getImei(getApplicationContext()));
			builder.append(FIELD_SEPARATOR);
			builder.append("android_id=").append( Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID) );
			builder.append(FIELD_SEPARATOR);
			builder.append("version=").append(getVersion());
			builder.append(FIELD_SEPARATOR);
			builder.append("game_pkg=").append(getApplicationContext().getPackageName());
			builder.append(FIELD_SEPARATOR);
			builder.append("cid=").append(getChannel());
			builder.append(FIELD_SEPARATOR);
			builder.append("game_version=").append(DisplayUtil.getAppVersion(getApplicationContext()));
			userAgent = builder.toString();
		}
		
		if(AdConfig.debugEnabled){
			Log.d(TAG,"ua:"+userAgent);
		}
		return userAgent;
	}
	
	/**
	 * Unregisters the receiver manager that onInitialize registered.
	 */
	public void destory(){
		AdReceiverManager arm = AdReceiverManager.getInstance(getApplicationContext());
		arm.unregister();
	}
	
	/**
	 * handler gets the loaded collection once. eventHandler gets the ad as JSON for every later attach
	 * or click event.
	 */
	public void createNativeGroupAds(Activity activity,String blockId,int width,int height,int maxCount,final PluginResultHandler handler,final PluginResultHandler eventHandler){
		// The collection is converted to its open form for the host, while each later native event
		// serializes the single ad with Gson.
		NativeAdFactory.loadAd(blockId, width, height, maxCount, new NativeAdLoadListener(){

			@Override
			public void onAdLoaded(NativeAdCollection collection) {
				OpenNativeAdCollection op = collection.toOpenCollection();
				if(handler != null){
					PluginResult result = PluginResult.success(op);
	        		handler.onHandlePluginResult(result);
				}
			}

			@Override
			public void onAdFailed(String message) {
				if(handler != null){
					handler.onHandlePluginResult(new PluginResult(PluginResult.Status.ERROR,message));
				}
			}
			
		}, new CustomizedNativeAd.ViewAttachListener(){

			@Override
			public void onAttached(CustomizedNativeAd ad) {
				if(eventHandler != null){
					Gson jsonParser = new Gson();
					String str = jsonParser.toJson(ad.toOpenNativeAd());
					eventHandler.onHandlePluginResult(new PluginResult(PluginResult.Status.OK,str));
				}
			}

			@Override
			public void onClicked(CustomizedNativeAd ad) {
				if(eventHandler != null){
					Gson jsonParser = new Gson();
					String str = jsonParser.toJson(ad.toOpenNativeAd());
					// Clicks use ERROR status and attach events use OK, and both carry the ad's
					// JSON, so the host tells the two apart by status alone.
					eventHandler.onHandlePluginResult(new PluginResult(PluginResult.Status.ERROR,str));
				}
			}
			
		});
	}
	
	public void handleNativeClick(String id){
		// Native ads are looked up by id in NativeAdFactory's cache; an unknown id only logs a
		// warning and does nothing.
		CustomizedNativeAd ad = NativeAdFactory.findAdById(id);
		if(ad != null){
			ad.onClick();
		}else{
			Log.w(TAG, "handleClick  id:"+id+" the cache is empty!");
		}
	}
	
	/**
	 * 取得自定义组件广告视图
	 * @param activity
	 * @param id
	 */
	public View getTemplateNativeView(Activity activity,String id){
		// Returns null when the id is not cached, as getTextTemplateNativeView does.
		CustomizedNativeAd ad = NativeAdFactory.findAdById(id);
		if(ad != null){
			return ad.createTemplateView(activity);
		}else{
			Log.w(TAG, "getTemplateNativeView id:"+id+" the cache is empty!");
		}
		return null;
	}
	
	/**
	 * 只取得原生广告文字类型二级模板
	 * @param activity
	 * @param id
	 * @return
	 */
	public View getTextTemplateNativeView(Activity activity,String id){
		CustomizedNativeAd ad = NativeAdFactory.findAdById(id);
		if(ad != null){
			return ad.createSecondaryView(activity);
		}else{
			Log.w(TAG, "getTemplateNativeView id:"+id+" the cache is empty!");
		}
		return null;
	}

	public void attachToView(ViewGroup parent, String id){
		CustomizedNativeAd ad = NativeAdFactory.findAdById(id);
		if(ad != null){
			ad.attachToView(parent);
		}else{
			Log.w(TAG, "attachToView  id:"+id+" the cache is empty!");
		}
	}
	
	public void detachView(String id){
		CustomizedNativeAd ad = NativeAdFactory.findAdById(id);
		if(ad != null){
			ad.detachView();
		}else{
			Log.w(TAG, "detachView  id:"+id+" the cache is empty!");
		}
	}
	
	public View getTemplateGroupNativeView(Activity activity, String id){
		// Looks up a whole collection by id, not a single ad, and returns null when it is not
		// cached.
		NativeAdCollection collection = NativeAdFactory.getCollection(id);
		View convertView = null;
		if(collection != null){
			convertView = collection.createView(activity);
		}else{
			Log.w(TAG, "getTemplateGroupNativeView  id:"+id+" the cache is empty!");
		}
		return convertView;
	}
	
	public void setDownloadListener(String id, final PluginResultHandler handler){
		// Maps template states to result codes: inflated 2, attached 3, release 5, and errors as
		// ERROR with the message plus "|4"; a detach sends nothing. When the ad is unknown or the
		// handler is null, nothing is registered and a warning is logged.
		CustomizedNativeAd ad = NativeAdFactory.findAdById(id);
		if(ad != null && handler != null){
			ad.addClickListener(new CustomizedNativeAd.TemplateStateListener(){
				@Override
				public void onAttached() {
					handler.onHandlePluginResult(new PluginResult(PluginResult.Status.OK,3));
				}

				@Override
				public void onDetached() {
				}

				@Override
				public void onError(String s) {
					handler.onHandlePluginResult(new PluginResult(PluginResult.Status.ERROR,s + "|4"));
				}

				@Override
				public void onInflated() {
					handler.onHandlePluginResult(new PluginResult(PluginResult.Status.OK,2));
				}

				@Override
				public void onRelease() {
					handler.onHandlePluginResult(new PluginResult(PluginResult.Status.OK,5));
				}
				
			});
		}else{
			Log.w(TAG, "setDownloadListener  id:"+id+" the cache is empty!");
		}
	}
	
	public String getDownloadState(String md5, String url){
		PluginManager pm = PluginManager.getInstance(appContext);
		Plugin servicePlugin = pm.getPlugin("service");
		// Returns whatever the service plugin's getDownloadState gives back, cast to String.
		return (String)servicePlugin.invoke("getDownloadState", new Class[]{String.class,String.class}, new Object[]{md5,url});
	}
	
	public HashMap<String, Object> retrieveFilterItems(){
		// Builds the values from the same filter provider singleton that synConfig refreshed.
		return FilterProviderManager.getInstance(getApplicationContext()).buildFilterValues();
	}
}

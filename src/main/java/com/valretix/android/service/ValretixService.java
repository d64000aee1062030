/*
 * Long-running background service that starts the SDK's managers and handles requests sent as
 * start intents. onCreate chains a crash logger onto the default handler and then runs init, which
 * sets up the storage directory, ServiceDatabase, config, plugins, a LocalServer and
 * AnalysisManager. It then registers the package and network receivers and starts DownloadManager
 * and PushManager. init builds AnalysisManager with this service as its context before any later
 * getInstance(null) call. onStartCommand routes on the "action" extra to the database or a
 * manager, and onDestroy reverses the setup.
 */
package com.valretix.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.valretix.android.ad.AdLocalDatabase;
import com.valretix.android.ad.AdReceiverManager;
import com.valretix.android.service.analysis.AnalysisManager;
import com.valretix.android.service.local.LocalServer;
import com.valretix.android.service.push.PushManager;
import com.valretix.android.service.report.DownloadManager;
import com.valretix.lib.config.ConfigLoader;
import com.valretix.lib.plugin.PluginManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValretixService extends Service{
	
	private static final String TAG = "ValretixService";
	
	public static final int VERSION = 9;
	
	private BroadcastReceiver packageChangedReceiver;
	private BroadcastReceiver networkReceiver;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "ValretixService onCreate-------");
		// The previous handler is captured before it is replaced, so a crash is logged first and
		// then passed on to it; if no previous handler exists, only the log happens.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){

			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				Log.e(TAG, "crashed!");
				e.printStackTrace();
				// The platform's own handler then ends the process as usual.
				if (previous != null) {
					previous.uncaughtException(thread, e);
				}
			}
			
		});
		// init runs before the receivers are registered, because both receivers reach managers
		// that init and the later start calls prepare.
		init();
		activeReceivers();
		
		activeDownload(this);
		
		activePush(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		// Every path, including a missing intent or action, returns the superclass's start mode.
		if(intent == null){
			return super.onStartCommand(intent, flags, startId);
		}
		String action = intent.getStringExtra("action");
		if(action==null){
			return super.onStartCommand(intent, flags, startId);
		}
		if(ServiceConfig.debug){
			Log.d(TAG, "action:"+action);
		}
		// Actions are matched exactly, and unknown actions are silently ignored.
		if(action.equals("updateGameLog")){
			String pkg = intent.getStringExtra("package_name");
			String appName = intent.getStringExtra("game_name");
			String channelId = intent.getStringExtra("channel_id");
			String appkey = intent.getStringExtra("appkey");
			ServiceDatabase.upsertGameLog(pkg, appName, appkey, channelId);
		} else if(action.equals("action_analysis")){
			Bundle bundle = intent.getExtras();
			if(bundle!=null){
				// getInt returns 0 when "type" is absent, so a missing type is recorded as 0.
				int type = bundle.getInt("type");
				String extras = bundle.getString("extras");
				AnalysisManager manager = AnalysisManager.getInstance(null);
				manager.recordEvent(type, extras);
			}
		} else if(action.equals("action_analysis_list")){
			Bundle bundle = intent.getExtras();
			if(bundle!=null){
				int type = bundle.getInt("type");
				String arr = bundle.getString("array");
				JSONArray list = null;
				// When the "array" text does not parse, the whole batch is dropped and nothing is
				// reported.
				try {
					list = new JSONArray(arr);
					AnalysisManager manager = AnalysisManager.getInstance(null);
					manager.reportBatch(type, list);
				} catch (JSONException e) {
					if(ServiceConfig.debug){
						e.printStackTrace();
					}
				}
			}
		} else if(action.equals("action_analysis_external")){
			Bundle bundle = intent.getExtras();
			if(bundle!=null){
				int type = bundle.getInt("type");
				String targetPkg = bundle.getString("targetPkg");
				String product_v = bundle.getString("product_v");
				AnalysisManager manager = AnalysisManager.getInstance(null);
				manager.recordDownloadEvent(type, targetPkg, product_v);
			}
		} else if(action.equals("action_download")){
			Bundle bundle = intent.getExtras();
			if(bundle != null){
				DownloadManager manager = DownloadManager.getInstance(this);
				// The bundle is only checked for presence, and the fields are read from the intent
				// itself: download_type defaults to 1 and download_statistics_type to -1 when
				// absent.
				int type = intent.getIntExtra("download_type", 1);
				String name = intent.getStringExtra("download_name");
				String url = intent.getStringExtra("download_url");
				int statisticsType = intent.getIntExtra("download_statistics_type", -1);
				String targetPkg = intent.getStringExtra("download_package");
				String md5 = intent.getStringExtra("download_md5");
				String extras = intent.getStringExtra("download_extras");
				// When no name is given, one is derived from the URL through AdFilter.encodeName.
				if(name == null){
					name = AdLocalDatabase.AdFilter.encodeName(url);
				}
				manager.enqueue(name, url, targetPkg, statisticsType, type, md5, extras);
			}
		} else if(action.equals("record_payment")){
			Bundle bundle = intent.getExtras();
			if(bundle != null){
				String packageName = bundle.getString("payment_pkg");
				String money = bundle.getString("payment_money");
				ServiceDatabase.insertPaymentRecord(packageName, money);
			}
		} else if(action.equals("push")){
			Bundle bundle = intent.getExtras();
			if(bundle != null){
				int subType = bundle.getInt("subtype");
				String gpkg = bundle.getString("gpkg");
				String bid = bundle.getString("bid");
				// The app key arrives under the "consumerkey" extra.
				String appkey = bundle.getString("consumerkey");
				String channel = bundle.getString("channel");
				
				PushManager manager = PushManager.getInstance(this);
				manager.sendForegroundPush(subType, bid, gpkg, channel, appkey);
			}
		} else if (action.equals("update_fun_config")) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				try {
					// Accepts two formats: a JSON string under "fun_config" with allow_voice,
					// allow_pause and allow_quit, or flat booleans in which allow_quit is forced
					// to false. For example, a bundle holding only allow_voice=true gives voice
					// true, pause false and quit false.
					boolean hasExtra = bundle.containsKey("fun_config");
					
					ServiceDatabase.FunctionConfig config = new ServiceDatabase.FunctionConfig();
					if (hasExtra) {
						// getBoolean throws on a missing key, and any failure lands in the empty
						// catch before anything is saved, so the database and DownloadManager both
						// keep their previous config.
						JSONObject jsonObj = new JSONObject(bundle.getString("fun_config"));
						config.allowInstallNoticeVoice = jsonObj.getBoolean("allow_voice");
						config.allowDownloadPause = jsonObj.getBoolean("allow_pause");
						config.allowQuitValid = jsonObj.getBoolean("allow_quit");
					} else {
						config.allowInstallNoticeVoice = bundle.getBoolean("allow_voice");
						config.allowDownloadPause = bundle.getBoolean("allow_pause");
						config.allowQuitValid = false;
					}
					
					// The config is persisted first and then applied to DownloadManager in memory.
					ServiceDatabase.saveFunctionConfig(config);
					DownloadManager manager = DownloadManager.getInstance(this);
					manager.setServiceConfig(config);
				} catch (Exception e) {
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void init(){
		AdReceiverManager.ensureDir(ServiceConfig.BASE_DIR);
		ServiceDatabase.initialize(this);
		ConfigLoader.loadConfig(this);
		// The app key is null when "ad_preferences" holds none, and it is passed to the plugin
		// unchanged.
		String appkey = getSharedPreferences("ad_preferences", Context.MODE_PRIVATE).getString("appkey", null);
		// Read after loadConfig, so debug logging follows whatever ConfigLoader.foundEasterEgg
		// holds at that point.
		ServiceConfig.debug = ConfigLoader.foundEasterEgg;
		PluginManager pluginManager = PluginManager.getInstance(this);
		pluginManager.init();
		// The cast throws ClassCastException if the plugin registered under "service" is not a
		// ServicePlugin.
		ServicePlugin servicePlugin = (ServicePlugin) pluginManager.getPlugin("service");
		servicePlugin.setAppKey(appkey);
		LocalServer localServer = new LocalServer();
		localServer.start();
		AnalysisManager manager = AnalysisManager.getInstance(this);
		manager.start();
	}
	
	private void activeReceivers(){
		activePkgChangedReceiver();
		registerNetworkReceiver();
	}
	
	private void activePkgChangedReceiver(){
		// The receiver is kept in a field so that onDestroy unregisters the same object that was
		// registered.
		if(packageChangedReceiver == null){
			packageChangedReceiver = new PackageChangedReceiver(this);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		// Package broadcasts carry a package: data URI, and a filter without this scheme would not
		// match them.
		filter.addDataScheme("package");
		registerReceiver(packageChangedReceiver, filter);
	}
	
	private void registerNetworkReceiver(){
		if(networkReceiver == null){
			networkReceiver = new NetworkChangeReceiver(this);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");         
		registerReceiver(networkReceiver, filter);
	}
	
	public void activePush(Context context){
		PushManager manager = PushManager.getInstance(context);
		manager.start();
	}
	
	public void activeDownload(Context context){
		DownloadManager manager = DownloadManager.getInstance(context);
		manager.start();
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		// Stops downloads and closes the database, then unregisters the receivers registered in
		// onCreate; the null checks skip any receiver that was never created.
		DownloadManager.getInstance(this).stop();
		ServiceDatabase.close();
		if(packageChangedReceiver != null){
			unregisterReceiver(packageChangedReceiver);
		}
		if(networkReceiver != null){
			unregisterReceiver(networkReceiver);
		}
		AnalysisManager.getInstance(this).stop();
	}

}

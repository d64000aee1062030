/*
 * Forwards SDK requests to a background service by packing each one into a Bundle tagged with an
 * action string and starting the service with it. generateServiceIntent picks which package's
 * ValretixService receives the intent: a running copy from another package is reused unless the
 * version parsed from its label is below 9, in which case that copy is stopped and the local one
 * started. Initialization loads the resource bundle before starting the service with no extras,
 * and getDownloadState combines a file check with ServiceDatabase records into a numeric status
 * string.
 */
package com.valretix.android.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import com.valretix.android.ad.AdLocalDatabase;
import com.valretix.android.service.report.DownloadListener;
import com.valretix.lib.internal.ResourceManager;
import com.valretix.lib.plugin.BasePlugin;
import com.valretix.lib.security.DisplayUtil;

import java.util.List;

import org.json.JSONArray;

public class ServicePlugin extends BasePlugin{

	private static final String TAG = "ServicePlugin";

	/**
	 * Each of these is written into the "action" extra and marks which kind of request a Bundle
	 * carries.
	 */
	private static String actionAnalysis = "action_analysis";
	private static String actionAnalysisList = "action_analysis_list";
	private static String actionAnalysisExternal = "action_analysis_external";
	private static String actionDownload = "action_download";
	private static String actionRecordPayment = "record_payment";
	private static String actionUpdateGameLog = "updateGameLog";
	private static String actionUpdateFunConfig = "update_fun_config";
	private static String actionPush = "push";

	private String appKey;

	/**
	 * Created on the first initResource call and reused afterwards; getDrawable and getString need
	 * it to exist.
	 */
	private ResourceManager resourceManager;

	private static ServicePlugin instance;

	/**
	 * 获取单例实例
	 */
	public synchronized static ServicePlugin getInstance(){
		if(instance == null){
			instance = new ServicePlugin();
		}
		return instance;
	}

	private ServicePlugin(){
	}
	
	/**
	 * 完成插件的初始化
	 */
	@Override
	protected void onInitialize(Context context) {
		// Resources are loaded first so getDrawable and getString work once initialization ends;
		// the service then starts with only the package_name extra.
		this.initResource(context);
		this.startService(null);
	}
	
	/**
	 * 初始化资源
	 */
	public void initResource(Context context) {
		if(resourceManager == null){
			resourceManager = new ResourceManager(context);
		}
		// Registration and load repeat on every call, even when the manager already exists.
		resourceManager.registerFiles("valretix/service", "string-zh_CN", new String[]{"values.xml"});
		resourceManager.load();
	}
	
	/**
	 * 根据图片名称获取图片
	 * @param name 图片名称
	 * @return 图片
	 */
	public Drawable getDrawable(String name){
		return resourceManager.getDrawable(name);
	}
	
	/**
	 * 根据资源key值获取资源
	 */
	public String getString(String key){
		return resourceManager.getString(key);
	}
	
    /**
     * 处理Ad统计的方法
     * @param type       操作类型
     * @param extras     附加信息
     */
	public void adAnalysis(int type ,String extras) {
        Bundle bundle = new Bundle();
        bundle.putString("action", actionAnalysis);
        bundle.putInt("type", type);
        bundle.putString("extras", extras);
		this.startService(bundle);
	}
	
	/**
	 * 上报外部应用的ad统计，type小于10时不上报
	 */
	public void adAnalysis(int type, String pkgName, String productV){
		if(type < 10){
			return;
		}
        Bundle b = new Bundle();
        b.putString("action", actionAnalysisExternal);
        b.putInt("type", type);
        b.putString("targetPkg", pkgName);
        b.putString("product_v", productV);
		this.startService(b);
	}
	
	/**
	 * 列表批量上报
	 */
	public void adAnalysis(int type, JSONArray adInfoArray){
        Bundle bundle = new Bundle();
        bundle.putString("action", actionAnalysisList);
        bundle.putInt("type", type);
        // The array travels as its JSON text; a null array throws NullPointerException before the
        // service is started.
        bundle.putString("array", adInfoArray.toString());
		this.startService(bundle);
	}
	
	/**
	 * 启动service
	 * @param bundle 启动service的intent参数
	 */
	public void startService(Bundle bundle) {
		// The application context is used, so starting the service does not depend on any
		// activity.
		Intent it = ServicePlugin.generateServiceIntent(this.getApplicationContext(), bundle);
		if(it != null){
			this.getApplicationContext().startService(it);
		}else{
			Log.e(TAG, "service start failed");
		}
	}
	
	/**
     * 产生服务启动的Intent
     */
    public static Intent generateServiceIntent(Context context, Bundle bundle){
    	String serviceClass = ValretixService.class.getName();
    	ComponentName targetServiceName = null;
		// Sentinels: -1 means no running copy was found, -2 means one was found but its label held
		// no parsable number.
		int version = -1;
		PackageManager pm = context.getPackageManager();
		
		//找出正在运行的应用相关服务
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for up to 1000 running services and matches them by class name, whichever package
		// they belong to.
		List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(1000);
		
		boolean isValretixServiceRuning = false;
		if(runningServices != null && runningServices.size() > 0){
			try {
				for(ActivityManager.RunningServiceInfo rs : runningServices){
					if(rs.service.getClassName().equals(serviceClass)){
						// The owning package's declared services confirm that it actually contains
						// a service with this class name.
						PackageInfo pi = pm.getPackageInfo(rs.service.getPackageName(), PackageManager.GET_SERVICES);
						//找出正在运行的应用中含有MobgiService的包
						for(ServiceInfo si : pi.services){
							if(si.name.equals(serviceClass)){
								isValretixServiceRuning = true;
								targetServiceName = rs.service;
								String label = si.loadLabel(pm).toString();
								// Set to -2 before parsing so a failed parse keeps the
								// found-but-unknown marker; a label "version:12" gives 12, while
								// "v12" leaves -2.
								version = -2;
								try{
									version = Integer.parseInt(label.replace("version:", ""));
								}catch(Exception e){
								}
								break;
							}
						}
					}
					// The scan stops at the first matching package.
					if(isValretixServiceRuning){
						break;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				if(ServiceConfig.debug){
					e.printStackTrace();
				}
			}
		}
		Intent it = new Intent();
		// Example: a running copy labelled version 7 in another app is stopped and the local
		// service started; one labelled 12 receives the intent instead.
		if(version == -1){ //没有其他应用的服务在运行，则启动本地应用的服务
			it.setComponent(new ComponentName(context.getPackageName(), serviceClass));
		}else if(version == -2){//版本号无法解析，启动对应的服务
			it.setComponent(new ComponentName(targetServiceName.getPackageName(), serviceClass));
		}else if(version < 9 && version != -2){ //发现低版本服务，则停止低版本服务，并启动本地服务
			Intent tmp = new Intent();
			tmp.setComponent(targetServiceName);
			context.stopService(tmp);
			it.setComponent(new ComponentName(context.getPackageName(), serviceClass));
		}else{
			it.setComponent(new ComponentName(targetServiceName.getPackageName(), serviceClass));
		}
		// putExtras runs afterwards and overwrites matching keys, so updateGameLog's package_name
		// replaces the caller's package here.
		it.putExtra("package_name", context.getPackageName());
		if(bundle != null){
			it.putExtras(bundle);
		}
		return it;
    }

	public void download(String targetPkg, String targetURL, String targetName, int extraAction, String appr, String extra) {
		// Delegates with a statistics type of 0.
		this.download(targetPkg, targetURL, targetName, extraAction, appr, 0, extra);
	}
	
	public void download(String targetPkg, String targetURL, String targetName, int extraAction, String appr, int type, String extra){

		Context context = this.getApplicationContext();
		//如果该包已经存在，则直接打开应用
		if(DisplayUtil.isAppInstalled(context, targetPkg)){
			DisplayUtil.startApp(targetPkg, context);
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("action", actionDownload);
		bundle.putString("download_package", targetPkg);
		bundle.putString("download_name", targetName);
		bundle.putString("download_url", targetURL);
		// extraAction goes under download_type, while the separate type argument goes under
		// download_statistics_type.
		bundle.putInt("download_type", extraAction);
		bundle.putString("download_md5", appr);
		bundle.putString("download_extras", extra);
		bundle.putInt("download_statistics_type", type);
		this.startService(bundle);
	}
	
	public void recordPayment(String targetPackage, String paymentValue){
		Bundle bundle = new Bundle();
		bundle.putString("action", actionRecordPayment);
		bundle.putString("payment_money", paymentValue);
		bundle.putString("payment_pkg", targetPackage);
		this.startService(bundle);
	}
	
	public void startService(){
		this.startService(null);
	}

	public void updateGameLog(String packageName, String gameName, String appKey, String channelId) {
		Bundle bundle = new Bundle();
		bundle.putString("action", actionUpdateGameLog);
		bundle.putString("package_name", packageName);
		bundle.putString("game_name", gameName);
		bundle.putString("appkey", appKey);
		bundle.putString("channel_id", channelId);
		this.startService(bundle);
	}

	public void updateFunconfig(String funConfig) {
		Bundle bundle = new Bundle();
		bundle.putString("action", actionUpdateFunConfig);
		bundle.putString("fun_config", funConfig);
		this.startService(bundle);
	}

	public String getAppKey() {
		return this.appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void push(int subType, String bid, String gpkg, String channel, String appkey) {
		Bundle bundle = new Bundle();
		bundle.putString("action", actionPush);
		bundle.putInt("subtype", subType);
		bundle.putString("bid", bid);
		bundle.putString("consumerkey", appkey);
		bundle.putString("channel", channel);
		bundle.putString("gpkg", gpkg);
		this.startService(bundle);
	}
	
	@Override
	public String getVersion() {
		return "1.4.0";
	}

	public String getChannelId() {
		// Reads channel_id from the private valretix_sp preferences; null when it was never
		// stored.
		SharedPreferences sp = this.getApplicationContext().getSharedPreferences("valretix_sp", Context.MODE_PRIVATE);
		return sp.getString("channel_id", null);
	}

	public String getDownloadState(String md5, String downloadURL) {
		// A file already present for the URL reports "4" without consulting the database.
		if(AdLocalDatabase.AdFilter.fileExists(downloadURL)){
			return "4";
		}
		// The database is initialized on every call before the lookup.
		ServiceDatabase.initialize(getApplicationContext());
		ServiceDatabase.DownloadRecord dr = ServiceDatabase.getDownloadByMd5(md5);
		if(dr != null){
			if(dr.status == DownloadListener.STATUS_NONE){
				// STATUS_NONE is reported as STATUS_WAITING; the change is made only on the
				// returned record and is not written back here.
				dr.status = DownloadListener.STATUS_WAITING;
			}
			return dr.status + "";
		}
		// "1" is returned when neither a file nor a download record exists.
		return "1";
	}
}

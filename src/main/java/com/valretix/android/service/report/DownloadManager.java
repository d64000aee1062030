/*
 * Queues, runs and tracks APK downloads through one shared instance, with one worker thread per
 * download keyed by its md5 or, when that is empty, by its URL. enqueue checks the file on disk,
 * the in-memory task map and the database record before it starts a DownloadTask. The task reports
 * back through the DownloadListener callbacks, which move to the main thread to update the map,
 * the analytics events, the status broadcasts and the status-bar notification. Notification taps
 * and cancel broadcasts return through the registered receivers to pauseDownload and
 * startDownload. start must run first, since it initializes the database and loads the function
 * config.
 */
package com.valretix.android.service.report;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.valretix.android.ad.AdLocalDatabase;
import com.valretix.android.ad.AdReceiverManager;
import com.valretix.android.service.ServiceConfig;
import com.valretix.android.service.ServiceDatabase;
import com.valretix.android.service.ServiceDatabase.DownloadRecord;
import com.valretix.android.service.ServiceDatabase.FunctionConfig;
import com.valretix.android.service.ServicePlugin;
import com.valretix.android.service.analysis.AnalysisManager;
import com.valretix.android.service.notice.InstallNoticeManager;
import com.valretix.lib.internal.ConfigManager;
import com.valretix.lib.security.DisplayUtil;
import com.valretix.lib.security.FileCleaner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载管理类
 */
public final class DownloadManager implements DownloadListener {

    /**
     * Bound to the main looper, so every Runnable posted by the listener callbacks and by
     * showToast runs on the UI thread, where the tasks map and the notifications are changed.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 日志Tag
     */
    private static final String TAG = "DownloadManager";

    /**
     * 暂停的广播动作
     */
    private static String PAUSE_ACTION = "ss_download_pause_action";

    /**
     * 继续的广播动作
     */
    private static String CONTINUE_ACTION = "ss_download_continue_action";

    /**
     * 取消的广播动作
     */
    private static String CANCEL_ACTION = "ss_download_cancel";

    /**
     * 开始的状态回调
     */
    private static String CB_START_ACTION = "ss_cb_start";

    /**
     * 暂停的状态回调
     */
    private static String CB_PAUSE_ACTION = "ss_cb_pause";

    /**
     * 取消的状态回调
     */
    private static String CB_CANCEL_ACTION = "ss_cb_cancel";

    /**
     * 完成的状态回调
     */
    private static String CB_COMPLETED_ACTION = "ss_cb_completed";

    /**
     * 异常的状态回调
     */
    private static String CB_EXCEPTION_ACTION = "ss_cb_exception";

    /**
     * 服务是否已启动
     */
    private boolean started;

    /**
     * When true, the source app name is appended to the notification title; only the constructor
     * sets it, and it is false otherwise.
     */
    private boolean showOrigin;

    /**
     * Created lazily and started by start; onCompletedTask hands it every finished download that
     * is a valid APK.
     */
    private InstallNoticeManager noticeManager;

    /**
     * Read by NotificationReceiver to decide whether a pause tap is honoured, and by
     * showNotification to pick the progress text; null until start or setServiceConfig sets it.
     */
    FunctionConfig serviceConfig;

    /**
     * Created by getInstance; the Context from the first call is the one kept.
     */
    private static DownloadManager instance;

    /**
     * Running tasks keyed by md5, or by URL when md5 is empty; an entry stops a second thread for
     * the same download and is removed when the task pauses, completes, fails or is cancelled.
     */
    HashMap<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();

    private NotificationManager notificationManager;
    
    /**
     * Application context, so the long-lived manager does not hold an Activity;
     * NotificationReceiver also uses it for its network check.
     */
    Context context;

    /**
     * Reason codes for showNotification: NOTIFY_PAUSE is the running notification whose tap
     * pauses, NOTIFY_CONTINUE is the stopped one whose tap resumes, and NOTIFY_COMPLETE is the one
     * whose tap opens the installer.
     */
    private static final int NOTIFY_PAUSE = 1;
    private static final int NOTIFY_CONTINUE = 2;
    private static final int NOTIFY_COMPLETE = 3;
    
    /**
     * Registered by start, so the database is reopened or closed when external storage is mounted
     * or ejected.
     */
    private BroadcastReceiver mediaReceiver;
    
    private DownloadManager(Context context) {
        this.context = context.getApplicationContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 初始化读取配置
        ConfigManager config = ConfigManager.getInstance(context);
        config.loadNestedConfig("valretix/service/service_config.txt");
        String origin = config.getNestedValue("valretix/service/service_config.txt", "download_origin_tips");
        // Boolean.parseBoolean is true only for "true" in any letter case, so "TRUE" turns the
        // origin tip on while "yes" or "1" leaves it off; an absent or empty value keeps the
        // default false.
        if (origin != null && !"".equals(origin)) {
        	showOrigin = Boolean.parseBoolean(origin);
        }
    }
    
    /**
     * Synchronized so that two concurrent first calls cannot build two managers, each of which
     * would register its own receivers.
     */
    public synchronized static DownloadManager getInstance(Context context) {
        if(instance == null) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

    
    /**
     * 启动服务
     */
    public final void start(){
    	// Repeated calls return here, so receivers are registered and tasks resumed only once.
    	if(started) return;
    	started = true;
    	
    	AdReceiverManager.ensureDir(ServiceConfig.APK_DIR);
        
    	// 清理下载目录中的旧文件
    	trimOldApks();
    	
        // The database must be initialized before the function config is read and before
        // resumeTasks queries the running downloads.
        ServiceDatabase.initialize(context);
        serviceConfig = ServiceDatabase.getFunctionConfig();
        
        
        // 注册广播接收器
        registerCancelReceiver();
        registerContinueReceiver();
        registerMediaReceiver();
        // 投放提示安装功能
        initNoticeManager(context);
        // 重新开始未完成的任务
        resumeTasks();
    }
    
    /**
     * A null config is ignored, which keeps the value loaded by start.
     */
    public final void setServiceConfig(FunctionConfig config) {
    	if(config != null) {
    		serviceConfig = config;
    	}
    }
    
    /**
     * 停止服务并注销接收器
     */
    public final void stop() {
        // Only receivers that start registered are unregistered; unregistering one that was never
        // registered would throw IllegalArgumentException.
        if(cancelReceiver != null) {
            context.unregisterReceiver(cancelReceiver);
        }
        if(continueReceiver != null) {
            context.unregisterReceiver(continueReceiver);
        }
        if(mediaReceiver != null) {
        	context.unregisterReceiver(mediaReceiver);
        }
    }
    
    /**
     * 投放提示安装功能
     * @param context context
     */
    private void initNoticeManager(Context context) {
    	if (noticeManager == null) {
    		noticeManager = InstallNoticeManager.getInstance(context);
		}
    	noticeManager.start();
    }
    
    /**
     * 重新开始上次未完成的任务
     */
    private void resumeTasks() {
    	ArrayList<DownloadRecord> downloadingList = ServiceDatabase.getRunningDownloads();
    	if (downloadingList != null && downloadingList.size() > 0) {
    		for (DownloadRecord download : downloadingList) {
    			// Skips keys already in the map, so a download that enqueue started before start
    			// is not run twice.
    			if(!tasks.containsKey(download.md5)){
    				startDownload(download.md5);
    			}
			}
    	}
    }
    
    
    /**
     * Called from start and after every package install to prune the APK directory through
     * FileCleaner.
     */
    private static void trimOldApks() {
    	FileCleaner fileCleaner = new FileCleaner(ServiceConfig.APK_DIR, 20);
    	fileCleaner.trimOldFiles();
	}

	public final void handleDownloadIntent(Intent intent) {
        // download_type defaults to 1, the foreground mode that shows a notification and opens the
        // installer; a missing name is derived from the URL.
        int downloadType = intent.getIntExtra("download_type", 1);
        String fileName = intent.getStringExtra("download_name");
        String url = intent.getStringExtra("download_url");
        int statisticsType = intent.getIntExtra("download_statistics_type", -1);
        String targetPackage = intent.getStringExtra("download_package");
        String md5 = intent.getStringExtra("download_md5");
        if(fileName == null) {
            fileName = AdLocalDatabase.AdFilter.encodeName(url);
        }

        String downloadExtras = intent.getStringExtra("download_extras");
        enqueue(fileName, url, targetPackage, statisticsType, downloadType, md5, downloadExtras);
    }

    /**
     * 连接到wifi时恢复未完成的下载任务
     * @param context context
     */
    public final void onNetworkChanged(Context context) {
    	boolean isWifi = false;
    	ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo info = manager.getActiveNetworkInfo();
    	// Acts only on a connected Wi-Fi network; another connected type only logs in debug
    	// builds, and a missing or disconnected network does nothing.
    	if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
    		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
    			isWifi = true;
    		}
    		if (isWifi) {
    			// 如果有未完成的下载任务，则重新开始下载
    	    	ArrayList<DownloadRecord> downloadingList = ServiceDatabase.getDownloadsByStatus(STATUS_PAUSED);
    	    	if (downloadingList != null && downloadingList.size() > 0) {
    	    		for (DownloadRecord download : downloadingList) {
    	    			// A paused record whose target package is already installed stays paused
    	    			// and is not downloaded again.
    	    			boolean installed = DisplayUtil.isAppInstalled(this.context, download.targetPkg);
    	    			if (installed) {
    	    				Log.d(TAG, download.targetPkg + " has already installed");
    	    				continue;
    	    			}
    	    			// Falls back to the URL as the key, the same fallback enqueue uses for
    	    			// records stored without an md5.
    	    			if (download.md5 == null || "".equals(download.md5)) {
							download.md5 = download.url;
						}
    	    			if (!tasks.containsKey(download.md5)) {
    	    				startDownload(download.md5);
    	    			}
    				}
    	    	}
			} else if (ServiceConfig.debug) {
				Log.d(TAG, "network change to wifi ");
			}
    		
    		
    	}
    }
    
    private BroadcastReceiver cancelReceiver;
    private BroadcastReceiver continueReceiver;

    /**
     * 注册取消广播接收器
     */
    private void registerCancelReceiver() {
        // Registered once; DownloadReceiver compares the literal "ss_download_cancel", so that
        // literal and CANCEL_ACTION must stay equal.
        if(cancelReceiver == null) {
            cancelReceiver = new DownloadReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(CANCEL_ACTION);
            context.registerReceiver(cancelReceiver, filter);
        }
    }

    /**
     * 注册继续/暂停广播接收器
     */
    private void registerContinueReceiver(){
        if(continueReceiver == null) {
            continueReceiver = new NotificationReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(CONTINUE_ACTION);
            filter.addAction(PAUSE_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("download://");
            context.registerReceiver(continueReceiver, filter);
        }
    }

    /**
     * 开始下载任务线程
     * @param md5 md5
     */
    void startDownload(String md5) {
        // Each call builds a new task and thread; callers check the tasks map first so that one
        // key does not get two threads.
        DownloadTask task = new DownloadTask(md5);
        BasicHttpParams params = new BasicHttpParams();

        // The task's HTTP client gets 10-second connect and read timeouts.
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        task.httpClient = new DefaultHttpClient(params);
        task.listener = this;

        DownloadRecord record = ServiceDatabase.getDownloadByMd5(md5);
        // A foreground record (downloadType 1) marks the task started, which makes
        // updateNotification show progress and onCompletedTask open the installer; a background
        // task gets neither.
        if (record != null && record.downloadType == 1) {
			task.started = true;
        }
        
        new Thread(task).start();
        // String.valueOf turns a null key into the string "null" instead of throwing.
        tasks.put(String.valueOf(md5), task);
    }

    /**
     * @param filename filename
     * @param url url
     * @param targetPackage targetPackage
     * @param statisticsType statisticsType
     * @param downloadType downloadType
     * @param md5 使用网络返回的字段为标识
     * @param downloadExtras downloadExtras
     */
    public final void enqueue(String filename, String url, String targetPackage, int statisticsType, int downloadType, String md5, String downloadExtras) {
        // A null or empty URL is rejected before any file or database work, because the URL also
        // locates the file and serves as the fallback key.
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "url is invalid!");
            return;
        }
        AdReceiverManager.ensureDir(ServiceConfig.BASE_DIR);

        ServiceDatabase.initialize(context.getApplicationContext());

        boolean fileExist;

        String path = AdLocalDatabase.AdFilter.filePath(url);
        if (AdLocalDatabase.AdFilter.fileExists(url)) {
            fileExist = DisplayUtil.isValidApk(context, path);
            // A valid APK is already on disk: foreground requests open the installer, and both
            // types record event 26 and return without touching the database.
            if (fileExist) {
                if (downloadType == 1) {
                	// 弹出安装对话框
                    DisplayUtil.installApk(context, new File(path));
				} else if (ServiceConfig.debug) {
					// 静默下载，不弹出安装
					Log.d(TAG, path + " exsit and ad.downloadType == 0,so don't install !");
				}
                AnalysisManager.getInstance(null).recordEvent(26, downloadExtras);
                return;
            }
            // 文件存在但无效，删除后重新下载
            new File(path).delete();
        } else if (ServiceConfig.debug) {
            Log.d(TAG, "Don't exist " + path + " on sdcard");
        }

        String md5Str = (md5 == null || "".equals(md5)) ? url : md5;
        DownloadTask task = tasks.get(md5Str);

        if (task != null) {
            DownloadRecord record = ServiceDatabase.getDownloadByMd5(md5Str);
            if (record != null) {
                // Same mode: nothing changes except a reminder toast. Different mode: a foreground
                // request upgrades a background task (started = true, database type 1) so it gains
                // a notification and the installer, while a background request never downgrades a
                // foreground task.
                if (downloadType == record.downloadType) {
                    showToast(filename + ServicePlugin.getInstance().getString("download_downloading") + "....");
                    if (ServiceConfig.debug) {
                        Log.d(TAG, " 这条记录已经在下载。不做任何操作");
                    }

                } else {
                    if (downloadType == 1) {
                        task.started = true;
                        record.downloadType = downloadType;
                        ServiceDatabase.updateDownloadType(downloadType, md5Str);
                        showToast(ServicePlugin.getInstance().getString("download_start_download") + filename + "....");
                        if (ServiceConfig.debug) {
                        	Log.d(TAG, " 这条记录已经在下载。将后台变为前台");
                        }
                    } else {
                        if (ServiceConfig.debug) {
                        	Log.d(TAG, " 这条记录已经在下载。不能将前台变为后台");
                        }
                        showToast(filename + ServicePlugin.getInstance().getString("download_downloading") + "....");
                    }
                }
                // Extras are rewritten only when a non-null value differs from the stored value.
                if (downloadExtras != null && !downloadExtras.equals(record.extras)) {
                    ServiceDatabase.updateDownloadExtras(md5Str, downloadExtras);
                }
            } else {
                // A running task with no record gets a new record and a second task, and the
                // second task replaces the map entry.
                ServiceDatabase.insertDownload(md5Str, targetPackage, url, filename, downloadType, downloadExtras);
                showToast(ServicePlugin.getInstance().getString("download_start_download") + filename + "....");
                startDownload(md5Str);
            }

        } else {

            if (ServiceConfig.debug) {
                Log.d(TAG, "md5:(" + md5Str + ") don't exist in memory");
            }

            // No task in memory: an existing record takes the new type and extras, and if its
            // stored path already holds a valid APK the method returns without a thread, opening
            // the installer for foreground requests.
            DownloadRecord record = ServiceDatabase.getDownloadByMd5(md5Str);
            if(record == null) {
                ServiceDatabase.insertDownload(md5Str, targetPackage, url, filename, downloadType, downloadExtras);

                if (ServiceConfig.debug) {
                    Log.d(TAG, "don't exist md5(" + md5Str + ") on DB");
                }

            } else {
                record.downloadType = downloadType;
                ServiceDatabase.updateDownloadType(downloadType, md5Str);

                if (ServiceConfig.debug) {
                    Log.d(TAG, "md5(" + md5Str + ") exist on DB");
                }

                if (downloadExtras != null && !downloadExtras.equals(record.extras)) {
                    ServiceDatabase.updateDownloadExtras(md5Str, downloadExtras);
                }
                String recordPath = record.path;
                fileExist = DisplayUtil.isValidApk(this.context, recordPath);
                if (fileExist) {
                    if (downloadType == 1) {
                    	// 弹出安装对话框
                        DisplayUtil.installApk(this.context, new File(recordPath));
						return;
                    } else if (ServiceConfig.debug) {
                    	// 静默下载，不弹出安装
                        Log.w(TAG, recordPath + " exsit and ad.downloadType == 0,so don't install !");
                    }
                    return;
                }
            }
            // Only foreground requests announce the start with a toast; background ones download
            // silently.
            if (downloadType == 1) {
                showToast(ServicePlugin.getInstance().getString("download_start_download") + filename + "....");
            }
            startDownload(md5Str);
        }
    }

    /**
     * 暂停下载任务
     * @param md5 md5
     */
    void pauseDownload(String md5) {
        // The record lookup supplies the map key, and with no record nothing happens; a null task
        // reaches updateNotification, which then does nothing.
        DownloadRecord record = ServiceDatabase.getDownloadByMd5(md5);
        if(record != null) {
            DownloadTask task = tasks.get(record.md5);
            if(task != null) {
                task.pause();
            }
            updateNotification(task, NOTIFY_CONTINUE);
        }

    }

    /**
     * 发送状态广播
     * @param action action
     * @param md5 md5
     * @param path path
     * @param adId adId
     */
    private void sendStatusBroadcast(String action,String md5,String path,String adId) {
    	// The extras always carry md5; path and adid are added only when non-null, so listeners
    	// must handle them being absent.
    	Intent intent = new Intent(action);
    	Bundle bundle = new Bundle();
    	bundle.putString("md5", md5);
    	if(path != null){
    		bundle.putString("path", path);
    	}
    	if(adId != null){
    		bundle.putString("adid", adId);
    	}
    	intent.putExtras(bundle);
    	context.sendBroadcast(intent);
    }

    /**
     * 下载开始
     * @param task task
     */
    @Override
    public final void onStarted(final DownloadTask task) {
        if(ServiceConfig.debug) {
        	Log.d(TAG, "onDownloadStart--->" + task.taskId);
        }

        handler.post(new Runnable(){

            @Override
            public void run() {
            	
            	DownloadRecord record = ServiceDatabase.getDownloadByMd5(task.taskId);
            	
            	if(record != null) {
            		String extra = record.extras;
            		// A resumed download records event 6 and a fresh one event 5; both then
            		// broadcast the start status.
            		if (task.resumed) {
            			AnalysisManager.getInstance(null).recordEvent(6, extra);
            		}else{
            			AnalysisManager.getInstance(null).recordEvent(5, extra);
            		}
            		
            		sendStatusBroadcast(CB_START_ACTION, record.md5, null, record.adId);
            	}

            }
        });
    }

    /**
     * 下载暂停
     * @param task task
     */
    @Override
    public final void onPausedTask(final DownloadTask task) {

    	handler.post(new Runnable() {
    		
    		@Override
    		public void run() {
    			// Removing the paused task lets a later continue tap or Wi-Fi resume create a new
    			// task for the same key.
    			tasks.remove(task.taskId);
    			
    			if (ServiceConfig.debug) {
    				Log.d(TAG, "onDownloadPause-->" + task.taskId);
    			}
    			
    			DownloadRecord record = ServiceDatabase.getDownloadByMd5(task.taskId);
    			if (record != null) {
    				String extra = record.extras;
    				AnalysisManager.getInstance(null).recordEvent(7, extra);
    				
    				sendStatusBroadcast(CB_PAUSE_ACTION, record.md5, null, record.adId);
    				
    			}
    			
    		}
    	});
    }

    /**
     * 下载完成
     * @param task task
     */
    @Override
    public final void onCompletedTask(final DownloadTask task) {
    	
    	handler.post(new Runnable() {
    		
    		@Override
    		public void run() {
    			if (ServiceConfig.debug) {
					Log.e(TAG, "onDownloadComplete-->" + task.taskId);
				}
    			tasks.remove(task.taskId);
    			DownloadRecord record = ServiceDatabase.getDownloadByMd5(task.taskId);
    			if (record != null) {
    				String extra = record.extras;
    				AnalysisManager.getInstance(null).recordEvent(8, extra);
    				
    				sendStatusBroadcast(CB_COMPLETED_ACTION, record.md5, record.path, record.adId);
    				
    				// The APK is checked before anything is shown; if it is invalid, the
    				// notification is cancelled, the file is deleted and the method returns before
    				// the notice manager records it.
    				boolean apkValid = DisplayUtil.isValidApk(context, task.downloadInfo.path);
					if (apkValid) {
						// The function config is read again from the database here, not taken from
						// serviceConfig; allowQuitValid false leaves a tap-to-install
						// notification, and true clears it.
						FunctionConfig config = ServiceDatabase.getFunctionConfig();
						if (!config.allowQuitValid) {
							updateNotification(task, NOTIFY_COMPLETE);
						}else{
							// 取消通知
							notificationManager.cancel(task.taskId.hashCode());
						}
						// Only foreground tasks open the package installer on their own.
						if (task.started) {
							Uri uri = Uri.fromFile(new File(task.downloadInfo.path));
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setDataAndType(uri, "application/vnd.android.package-archive");
							context.startActivity(intent);
						}
					} else {
						notificationManager.cancel(task.taskId.hashCode());
                        new File(task.downloadInfo.path).delete();
						Log.e(TAG, task.downloadInfo.path+" had been deleted when downloading and the system actually do not throw IOException!");
						return;
					}
					// Every valid finished APK, foreground or background, is handed to the notice
					// manager.
					if (noticeManager != null) {
						noticeManager.recordInstall(task.taskId, task.downloadInfo.targetPkg, task.downloadInfo.path);
					}
    			}
    		}
    	});
    }

    /**
     * 下载异常
     * @param task task
     */
    @Override
    public final void onFailedTask(final DownloadTask task) {
    	handler.post(new Runnable() {

    		@Override
    		public void run() {
    			if (ServiceConfig.debug) {
    				Log.w(TAG, "onDownloadException-->" + task.taskId);
    			}
    			
    			// A failed task leaves the map and shows a tap-to-continue notification, the same
    			// state a pause produces.
    			tasks.remove(task.taskId);
    			updateNotification(task, NOTIFY_CONTINUE);
    			
    			DownloadRecord record = ServiceDatabase.getDownloadByMd5(task.taskId);
    			if (record != null) {
    				sendStatusBroadcast(CB_EXCEPTION_ACTION, record.md5, null, record.adId);
    			}
    			
    		}
    	});
    }

    /**
     * 下载取消
     * @param task task
     */
    @Override
    public final void onCanceledTask(DownloadTask task) {
        // Unlike the other callbacks, this one is not posted to the handler, so it runs on
        // whatever thread the task calls it from.
        if(ServiceConfig.debug) {
        	Log.w(TAG, "onDownloadCancel-->" + task.taskId);
        }
        tasks.remove(task.taskId);
        
        DownloadRecord record = ServiceDatabase.getDownloadByMd5(task.taskId);
        if (record != null) {
        	
        	sendStatusBroadcast(CB_CANCEL_ACTION, record.md5, null, record.adId);
        }
    }

    /**
     * 进行进度条回调
     * @param task task
     */
    @Override
    public final void onProgress(final DownloadTask task) {
            // Progress updates use NOTIFY_PAUSE, the running notification whose tap sends the
            // pause broadcast.
            handler.post(new Runnable(){
                @Override
                public void run() {
                	updateNotification(task, NOTIFY_PAUSE);
                }
            });
    }

    /**
     * 气泡提示
     * @param text
     */
    void showToast(final String text){
        // Posted to the main thread so that download threads can call it.
        handler.post(new Runnable(){

            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private PendingIntent getPausePendingIntent(String md5, float progress){

    	Intent intent = new Intent(PAUSE_ACTION);
    	intent.putExtra("download_md5", md5);
    	intent.putExtra("process", progress);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Uri.fromParts puts the md5 in the fragment, where NotificationReceiver reads it; because
    	// the data differs for each download, request code 0 still gives every download its own
    	// PendingIntent.
    	Uri data = Uri.fromParts("download://", "id", md5 + "");
    	intent.setData(data);

    	// FLAG_ONE_SHOT lets the intent fire once; each notification update builds a new one.
    	return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent , PendingIntent.FLAG_ONE_SHOT);

    }

    /**
     * 获取继续操作Pendingintent
     * @param md5 md5
     * @param name name
     * @param time time
     * @return pendingIntent
     */
    private PendingIntent getContinuePendingIntent(String md5, String name, long time) {
        Intent intent = new Intent(CONTINUE_ACTION);
        intent.putExtra("download_md5", md5);
        intent.putExtra("download_name", name);
        intent.putExtra("download_time", time);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Uri data = Uri.fromParts("download://", "id", md5 + "");
        intent.setData(data);

        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent , PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * 安装Apk
     * @param path path
     * @return PendingIntent
     */
    private PendingIntent getInstallPendingIntent(String path){
        Uri uri = Uri.fromFile(new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    @SuppressWarnings("deprecation")
    final void updateNotification(DownloadTask task, int reason) {
        // A null task, such as one coming from pauseDownload with nothing in memory, or a task
        // with no download info, does nothing.
        if(task == null || task.downloadInfo == null) {
            return;
        }
        
        // Background tasks never show a notification, and any existing one is cancelled.
        if (!task.started) {
        	// 隐藏通知，即取消
        	notificationManager.cancel(task.taskId.hashCode());
        	return;
		}
        showNotification(reason, task.taskId, task.downloadInfo.time, task.getProgress(),
        		task.downloadInfo.name, task.downloadInfo.path, task.downloadInfo.extras);
    }

    final void showContinueNotification(int reason, String md5) {
    	DownloadRecord record = ServiceDatabase.getDownloadByMd5(md5);
        if (record != null) {
        	// Built from the database record with progress 0, so it works when no task is in
        	// memory.
        	showNotification(NOTIFY_CONTINUE, record.md5, record.time, 0, record.name, record.path, record.extras);
        }
        
    }
    
    /**
     * 显示下载通知
     * @param reason reason
     * @param md5 md5
     * @param time time
     * @param progress progress
     * @param name name
     * @param path path
     * @param downloadExtras downloadExtras
     */
    @SuppressWarnings("deprecation")
    private void showNotification(int reason, String md5, long time, float progress, String name, String path, String downloadExtras) {
        Notification notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_download;
        notification.when = time;
        
        // 从附加信息中读取来源包名
		String gpkg = null;
		try {
			// Reads gpkg from the extras JSON; null or malformed extras throw and are caught here,
			// leaving gpkg null so the current app's name is used.
			JSONObject extraJson = new JSONObject(downloadExtras);
			if (extraJson.has("gpkg")) {
				gpkg = extraJson.getString("gpkg");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        String sourceApp = gpkg == null ? DisplayUtil.getCurrentAppName(context) : DisplayUtil.getAppName(gpkg, context);
        
        String tip = showOrigin ? name + "  (来自: " + sourceApp + ")" : name;
        String info = null;
        
        // allowDownloadPause picks which progress string is used; scaleDistance(progress) supplies
        // the percentage.
        if(serviceConfig != null && serviceConfig.allowDownloadPause) {
        	info = String.format(ServicePlugin.getInstance().getString("download_already_download"), (AdLocalDatabase.AdFilter.scaleDistance(progress) + "%"));
        }else{
        	info = String.format(ServicePlugin.getInstance().getString("download_already_download_2"), (AdLocalDatabase.AdFilter.scaleDistance(progress) + "%"));
        }
        
        // Every branch posts under md5.hashCode(), the same id the cancel calls use, so each new
        // notification for a download replaces the last one; any other reason posts nothing. The
        // running and stopped notifications are insistent, and the completed one clears itself
        // when tapped.
        if (reason == NOTIFY_PAUSE) {
        	notification.flags |= Notification.FLAG_INSISTENT;
        	notification.setLatestEventInfo(context, tip, info, getPausePendingIntent(md5, progress));
        	notificationManager.notify(md5.hashCode(), notification);
        }else if(reason == NOTIFY_CONTINUE){
        	notification.flags |= Notification.FLAG_INSISTENT;
        	notification.setLatestEventInfo(context, tip, ServicePlugin.getInstance().getString("download_click_continue"), getContinuePendingIntent(md5, name, time));
        	notificationManager.notify(md5.hashCode(), notification);
        }else if (reason == NOTIFY_COMPLETE) {
        	notification.flags |= Notification.FLAG_AUTO_CANCEL;
        	notification.setLatestEventInfo(context, tip + ServicePlugin.getInstance().getString("download_complete"), ServicePlugin.getInstance().getString("download_click_install"), getInstallPendingIntent(path));
        	notificationManager.notify(md5.hashCode(),notification);
        }
        
    }

    public final void onPackageAdded(Intent intent){
        if(ServiceConfig.debug) {
        	Log.d(TAG, "package added");
        }
        // The data string has the form "package:com.example.app"; removing the prefix gives the
        // name matched against stored target packages.
        String packageName = intent.getDataString().replace("package:", "");
        DownloadRecord record = ServiceDatabase.getDownloadByTargetPkg(packageName);
        if(record != null) {
            // Event 10 records the install, and that download's notification is cleared.
            AnalysisManager.getInstance(null).recordEvent(10, record.extras);
            notificationManager.cancel(record.md5.hashCode());
        } else {
            if(ServiceConfig.debug) {
            	Log.d(TAG, "package:" + packageName + " don't exist in download table");
            }
        }
        trimOldApks();
    }
    
    private void registerMediaReceiver() {
    	if(mediaReceiver == null) {
    		mediaReceiver = new MediaReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            // Media broadcasts carry a file: URI, so without this scheme the filter would match
            // none of them.
            filter.addDataScheme("file");
    		context.registerReceiver(mediaReceiver, filter);
    	}
    }

}

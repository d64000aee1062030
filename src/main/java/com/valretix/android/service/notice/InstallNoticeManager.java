/*
 * getInstance keeps one manager bound to the application context. start posts checkTask on the
 * main looper; it runs checkNotices at once and then every CHECK_INTERVAL. Each check reads the
 * stored config and pending entries from ServiceDatabase, deletes entries whose app is installed
 * or whose APK is gone, and notifies for the rest until each has been shown MAX_TIMES.
 * recordInstall only stores an entry; it is shown on the first check that passes NOTICE_INTERVAL.
 */
package com.valretix.android.service.notice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.valretix.android.service.ServiceDatabase;
import com.valretix.android.service.ServiceDatabase.FunctionConfig;
import com.valretix.android.service.ServiceDatabase.InstallNotice;
import com.valretix.android.service.ServicePlugin;
import com.valretix.lib.security.DisplayUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 安装提醒: 下载完成但未安装的应用, 每隔一段时间以通知提醒用户点击安装
 */
public final class InstallNoticeManager {
	/**
	 * 检查间隔
	 */
	private static final long CHECK_INTERVAL = 60 * 60 * 1000L;
	/**
	 * 两次提醒之间至少间隔一天
	 */
	private static final long NOTICE_INTERVAL = 24 * 60 * 60 * 1000L;
	/**
	 * 每个应用最多提醒的次数
	 */
	private static final int MAX_TIMES = 3;

	private static InstallNoticeManager instance;

	private final Context context;

	/**
	 * Tied to the main looper, so each check, including its ServiceDatabase reads, runs on the UI
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable checkTask = new Runnable() {
		@Override
		public void run() {
			checkNotices();
			// The task posts itself again after each run, so once started it repeats until its
			// callbacks are removed.
			handler.postDelayed(this, CHECK_INTERVAL);
		}
	};

	private InstallNoticeManager(Context context) {
		// The application context is kept so the singleton holds on to no activity.
		this.context = context.getApplicationContext();
	}

	public static synchronized InstallNoticeManager getInstance(Context context) {
		if (instance == null) {
			instance = new InstallNoticeManager(context);
		}
		return instance;
	}

	public void start() {
		// Removing any pending copy first means calling start twice still leaves only one
		// repeating task.
		handler.removeCallbacks(checkTask);
		handler.post(checkTask);
	}

	/**
	 * 记录一个下载完成待安装的应用
	 */
	public void recordInstall(String key, String targetPkg, String apkPath) {
		ServiceDatabase.saveInstallNotice(key, apkPath, targetPkg);
	}

	private void checkNotices() {
		InstallNoticeConfig config = ServiceDatabase.getInstallNoticeConfig();
		if (config == null) {
			// 第一次运行: 从现在开始计时
			ServiceDatabase.saveInstallNoticeConfig(new InstallNoticeConfig());
			// The first pass only stores a config and shows nothing; notices wait for a later
			// pass.
			return;
		}
		// With the last time 20 hours ago this returns; after 25 hours the check goes on.
		if (System.currentTimeMillis() - config.timestamp < NOTICE_INTERVAL) {
			return;
		}
		ArrayList<InstallNotice> notices = ServiceDatabase.getInstallNotices();
		if (notices == null) {
			return;
		}
		FunctionConfig funConfig = ServiceDatabase.getFunctionConfig();
		// A missing function config counts as sound allowed.
		boolean voice = funConfig == null || funConfig.allowInstallNoticeVoice;
		for (InstallNotice notice : notices) {
			// Install state is checked first and a null path before the File is built; a deleted
			// entry is never shown again.
			if (DisplayUtil.isAppInstalled(context, notice.targetPkg) || notice.path == null
					|| !new File(notice.path).exists()) {
				ServiceDatabase.deleteInstallNotice(notice.noticeKey);
			} else if (notice.times < MAX_TIMES) {
				showNotice(notice, voice);
				ServiceDatabase.incrementInstallNoticeTimes(notice.noticeKey);
			}
		}
		// The time is refreshed even when nothing was shown, which starts the 24 hour wait again.
		ServiceDatabase.refreshInstallNoticeConfigTime();
	}

	@SuppressWarnings("deprecation")
	private void showNotice(InstallNotice notice, boolean voice) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is needed because the activity is started from the application context, not
		// from an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(notice.path)), "application/vnd.android.package-archive");
		// FLAG_ONE_SHOT lets this pending intent be sent only once, on the first tap.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		CharSequence label = DisplayUtil.loadApkLabel(context, notice.path);
		ServicePlugin plugin = ServicePlugin.getInstance();
		Notification notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download_done;
		notification.when = System.currentTimeMillis();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		if (voice) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		// A null label leaves only the downloaded-text string as the title.
		notification.setLatestEventInfo(context, (label == null ? "" : label) + plugin.getString("download_complete"),
				plugin.getString("download_click_install"), pendingIntent);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id comes from the key's hash, so a repeat notice for the same key replaces the
		// earlier one.
		manager.notify(notice.noticeKey.hashCode(), notification);
	}
}

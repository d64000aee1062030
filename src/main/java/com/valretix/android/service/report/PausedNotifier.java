/*
 * Posted to the main looper when a run pauses: saves the status and any known size for the task's
 * record, marks it paused, then calls onPausedTask if a listener is set.
 */
package com.valretix.android.service.report;

import android.content.ContentValues;

import com.valretix.android.service.ServiceDatabase;

final class PausedNotifier implements Runnable {

	private DownloadTask task;
	private final ContentValues values;
	
	PausedNotifier(DownloadTask task, ContentValues values) {
		this.task = task;
		this.values = values;
	}

	public final void run() {
		ServiceDatabase.updateDownload(task.taskId, values);
		task.status = DownloadListener.STATUS_PAUSED;
		
		if (task.listener != null) 
			//在大回调里，加了一个通知
			task.listener.onPausedTask(task);
	}

}

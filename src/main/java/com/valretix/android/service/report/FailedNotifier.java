/*
 * Posted to the main looper when a run fails: saves the status and any known size, marks the task
 * failed, then calls onFailedTask if a listener is set.
 */
package com.valretix.android.service.report;

import android.content.ContentValues;

import com.valretix.android.service.ServiceDatabase;

final class FailedNotifier implements Runnable {

	private DownloadTask task;
	private final ContentValues values;
	
	FailedNotifier(DownloadTask task, ContentValues values) {
		this.task = task;
		this.values = values;
	}

	public final void run() {
		ServiceDatabase.updateDownload(task.taskId, values);
		task.status = DownloadListener.STATUS_FAILED;
		if (task.listener != null)
			task.listener.onFailedTask(task);
	}

}

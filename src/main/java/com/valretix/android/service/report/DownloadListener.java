/*
 * Callback contract and integer status codes for download tasks. DownloadTask calls onProgress
 * directly on the download thread; start, pause, completion, cancel and failure callbacks arrive
 * on the main looper.
 */
package com.valretix.android.service.report;

public interface DownloadListener {

	public static final int STATUS_NONE = -1;
	public static final int STATUS_IDLE = 1;
	public static final int STATUS_PAUSED = 2;
	/**
	 * The status a task records as soon as its run begins, before any bytes arrive.
	 */
	public static final int STATUS_WAITING = 3;
	public static final int STATUS_COMPLETED = 4;
	public static final int STATUS_FAILED = 5;
	public static final int STATUS_CANCELED = 6;

	/**
	 * 当下载已经开始时执行的动作，如修改UI之类的
	 */
	public void onStarted(DownloadTask task);
	
	/**
	 * 当下载暂停时执行的动作
	 */
	public void onPausedTask(DownloadTask task);
	
	/**
	 * 当下载完成时执行的动作
	 */
	public void onCompletedTask(DownloadTask task);
	
	/**
	 * 当下载失败时执行的动作
	 */
	public void onFailedTask(DownloadTask task);
	
	/**
	 * 当下载取消时执行的动作，不同于暂停，一般应删除对应的文件
	 */
	public void onCanceledTask(DownloadTask task);
	
	/**
	 * 当下载进度发生变化时执行的动作
	 */
	public void onProgress(DownloadTask task);
}

/*
 * Downloads the URL of one stored download record into a temporary ".tmp" file on whatever thread
 * runs it, resuming from the partial file's length with an HTTP Range header. The constructor
 * loads the record and measures the partial file. httpClient must be set before run, and listener
 * must be non-null whenever a known size lets progress be reported, since onProgress is called
 * without a check. pause and cancel only raise flags that the read loop checks between chunks.
 * Database writes and the start, pause, complete, cancel and failure callbacks are posted to the
 * main looper, mostly through the notifier runnables.
 */
package com.valretix.android.service.report;

import android.content.ContentValues;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valretix.android.service.ServiceConfig;
import com.valretix.android.service.ServiceDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public final class DownloadTask implements Runnable {
	
	private static final String TAG = "DownloadTask";

	/**
	 * Value held by status until the first notifier runs.
	 */
	private static int STATUS_PENDING = -1;
	/**
	 * Assigned to progress, not status, when no partial file exists.
	 */
	private static int STATUS_INVALID = -2;
	/**
	 * Set to a DownloadListener status by the notifiers on the main thread.
	 */
	int status;
	
	public ServiceDatabase.DownloadRecord downloadInfo;
	public boolean started = false;
	
	private long totalBytes;
	private long downloadedBytes;
	
	//更新下载链接的状态% 
	public DownloadListener listener;
	/**
	 * Whole percent from 0 to 100; -2 when no partial file existed at construction; -1 once run
	 * finds the total size unknown.
	 */
	private int progress;
	
	//是否处于活动状态
	private boolean active;
	
	//HttpClient，网络访问的引擎
	public HttpClient httpClient;
	
	public String taskId;
	/**
	 * Shared by all tasks; posting to the main looper keeps each task's database updates and
	 * callbacks in order on the main thread.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * run reads both flags together under this object's lock; cancel sets both.
	 */
	private boolean cancelRequested;
	private boolean stopRequested;
	
	private static final int BUFFER_SIZE = 4096;

	private String tempPath;
	boolean resumed;
	
	/**
	 * SDK 8 之前关闭 http.keepAlive（持久连接）
	 */
	private static void disableKeepAliveIfOld() {
		
		// A system property is process-wide, so once set it affects every later connection.
		if (Build.VERSION.SDK_INT < 8) {
			System.setProperty("http.keepAlive", "false");
		}
	}
	
	public DownloadTask(String taskId) {
		
		this.taskId = taskId;
		//数据库里的下载记录：路径，链接，大小，额外信息
		downloadInfo = ServiceDatabase.getDownloadByMd5(taskId);
		// A missing record aborts construction with a RuntimeException.
		if (downloadInfo == null) {
			throw new RuntimeException("The local database has no record with id " + taskId);
		}
		// The record's path is changed in place, so all file work uses the .tmp name until
		// onCompleted strips it.
		downloadInfo.path = downloadInfo.path + ".tmp";
		
		totalBytes = downloadInfo.targetSize; //下载的目标大小

		status = STATUS_PENDING;
		//本地文件的路径
		File targetFile = new File(downloadInfo.path);
		if (targetFile.isFile() && targetFile.exists()) {
			downloadedBytes = targetFile.length();
			// E.g. 300 of 1000 bytes already on disk gives progress 30; the product is a long, so
			// large files don't overflow before the division.
			if (totalBytes > 0) {
				progress = (int)(downloadedBytes * 100 / totalBytes);
			}
		} else {
			File parent = targetFile.getParentFile();
			// Creating the parent now lets FileOutputStream create the file later in run.
			if (!parent.exists()) {
				parent.mkdirs();
			}
			progress = STATUS_INVALID;
		}
		
		disableKeepAliveIfOld();
	}
	
	/**
	 * Repeats the constructor's measurement of the partial file and its progress.
	 */
	private void initProgress() {
		status = STATUS_PENDING;
		//本地文件的路径
		File targetFile = new File(downloadInfo.path);
		if (targetFile.isFile() && targetFile.exists()) {
			downloadedBytes = targetFile.length();
			if (totalBytes > 0) {
				progress = (int)(downloadedBytes * 100 / totalBytes);
			}
		} else {
			File parent = targetFile.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}
			progress = STATUS_INVALID;
		}
	}
	
	@Override
	public final void run() {
		
		FileOutputStream outputStream = null;
		InputStream inputStream = null;
		HttpGet httpQuery = null;
		
		
		try {
			boolean stopped, canceled;
			httpQuery = new HttpGet(downloadInfo.url);
			//使用长连接
			httpQuery.setHeader("Connection", "keep-alive");
			// E.g. 5000 bytes on disk sends "Range: bytes=5000-" and marks the task resumed.
			if (downloadedBytes > 0) {
				//从已下载的位置断点续传
				httpQuery.setHeader("Range", "bytes=" + downloadedBytes + "-");
				resumed = true;
			} 
			
			ContentValues cv = new ContentValues();
			cv.put("_status", DownloadListener.STATUS_WAITING);
			// The waiting status is recorded before the request, so a failed connection still
			// reports started and then failed.
			mainHandler.post(new StartedNotifier(this, cv));
			if (ServiceConfig.debug) {
				Log.i(TAG, "task " + taskId + " started in thread " + Thread.currentThread().getName());
			}
			
			// httpClient must already have been set by the caller.
			HttpResponse httpResponse = httpClient.execute(httpQuery);
			// Only the file itself (200) or its rest (206) is written; an error page is a failure.
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
				throw new IOException("status " + statusCode);
			}
			if (downloadedBytes > 0 && statusCode == HttpStatus.SC_OK) {
				// The range was ignored: the whole file comes again, so it is written anew.
				downloadedBytes = 0;
			}
			HttpEntity responseEntity = httpResponse.getEntity();
			if (responseEntity == null) {
				throw new IOException("entity is null");
			}
			
			inputStream = responseEntity.getContent();
			if (inputStream == null)
				throw new IOException("inputstream is null");
			// HttpEntity reports a negative length when the length is unknown.
			long contentLength = responseEntity.getContentLength();
			if (ServiceConfig.debug) {
				Log.i(TAG, "content length is " + contentLength);
			}
			
			//在数据库里总长度
			long oldLength = totalBytes; 
			//如果已下载大于0，就认为是断点的，而且原始的总大小小于0 则大小更新
			if (downloadedBytes > 0) {
				// On resume the body holds only the rest, so 5000 bytes on disk plus 3000 sent
				// gives a total of 8000; a total already stored is kept.
				if (totalBytes < 0 && contentLength > 0) {
					totalBytes = downloadedBytes + contentLength;
				}
			} else {
				//准备开始下载的更新一下总大小
				if (contentLength > 0) {
					totalBytes = contentLength;
				}
			}
			
			if (totalBytes < 0) {
				//总大小未知
				progress = -1;
			} else {
				//原来没有总大小的直接更新
				if (oldLength < 0) {
					// A size learned only now is saved to the database on the main thread.
					final ContentValues sizeValues = new ContentValues();
					sizeValues.put("_size", totalBytes);
					mainHandler.post(new Runnable() {
						public void run() {
							ServiceDatabase.updateDownload(taskId, sizeValues);
						}
					});
				}
			}
			
			// A resumed download appends to the partial file; a whole one overwrites it.
			outputStream = new FileOutputStream(downloadInfo.path, downloadedBytes > 0);
			// Bytes move in 4096-byte chunks, and the flags are checked once per chunk.
			byte[] buffer = new byte[BUFFER_SIZE];
			int read = inputStream.read(buffer);
			
			while (read != -1) {
				// Both flags are read under the lock, so a cancel is always seen together with its
				// stop flag.
				synchronized (this) {
					stopped = stopRequested;
					canceled = cancelRequested;
				}
				
				// On a stop request a cancel deletes the file. Otherwise one extra byte is read:
				// if the stream has ended, the chunk in hand is the last, so it is written and the
				// download completes. If not, that chunk is dropped and the task pauses with only
				// the written bytes on disk.
				if (stopped) {
					if (canceled) {
						onCanceled();
					} else if (inputStream.read() == -1) {
						//已经读到末尾，视为下载完成
						outputStream.write(buffer, 0, read);
						downloadedBytes += read;
						onCompleted();
					} else {
						onPaused();
					}
					break;
				}
				
				//写文件
				outputStream.write(buffer, 0, read);
				//本地记数上的
				downloadedBytes += read;
				// Progress is reported only when it rises by a whole percent. Starting from -2
				// with 1,000,000 bytes total, the first 4096-byte chunk reports 0 and the third
				// reports 1.
				if (totalBytes > 0) {
					int newProgress = (int)(downloadedBytes * 100 / totalBytes);
					if (newProgress > progress) {
						//更新进度
						progress = newProgress;
						// Called directly on the download thread, not posted to the main looper.
						listener.onProgress(this);
					}
				}
				read = inputStream.read(buffer);
			}
			
			// A stop seen inside the loop was already reported there, so this reports only when no
			// stop request was seen.
			synchronized (this) {
				stopped = stopRequested;
				canceled = cancelRequested;
			}
			if (!stopped) {
				if (canceled) {
					onCanceled();
				} else {
					onCompleted();
				}
			}
		} catch (Exception e) {
			if (ServiceConfig.debug) {
				e.printStackTrace();
			}
			// Any exception, including a status other than 200 or 206, ends as failed with the
			// size when known; the partial file is left in place for a later resume.
			ContentValues cv = new ContentValues();
			cv.put("_status", DownloadListener.STATUS_FAILED);
			if (totalBytes > 0)
				cv.put("_size", totalBytes);
			mainHandler.post(new FailedNotifier(this, cv));
			
			if (ServiceConfig.debug) {
				Log.i(TAG, "task " + taskId + " ran into exception in thread " + Thread.currentThread().getName());
			}
		} finally {
			
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}
			// Aborting the request ends the connection whether or not the body was read to its
			// end.
			if (httpQuery != null) {
				httpQuery.abort();
			}
			
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		
		if (ServiceConfig.debug) {
			Log.i(TAG, "task " + taskId + " end in thread " + Thread.currentThread().getName());
		}
	}
	
	/**
	 * Posts the same start report that run posts inline.
	 */
	private void postStarted() {
		ContentValues cv = new ContentValues();
		cv.put("_status", DownloadListener.STATUS_WAITING);
		mainHandler.post(new StartedNotifier(this, cv));
		if (ServiceConfig.debug) {
			Log.i(TAG, "task " + taskId + " started in thread " + Thread.currentThread().getName());
		}
	}
	
	/**
	 * Renames the .tmp file to its final name first, then on the main thread saves the completed
	 * status and size, sets status and calls the listener.
	 */
	private void onCompleted() {
		final ContentValues cv = new ContentValues();
		cv.put("_status", DownloadListener.STATUS_COMPLETED);
		if (totalBytes > 0) {
			cv.put("_size", totalBytes);
		}
		
		//下载完成后记得把名字改掉
		File downloadedFile = new File(downloadInfo.path);
		if(downloadedFile.exists()){
			try {
				// String.replace removes each ".tmp" in the absolute path; the record path is
				// updated whatever renameTo returns.
				File finalFile = new File(downloadedFile.getAbsolutePath().replace(".tmp", ""));
				downloadedFile.renameTo(finalFile);
				
				downloadInfo.path = downloadInfo.path.replace(".tmp", "");
			} catch (Exception e) {
			}
		}
		
		mainHandler.post(new Runnable() {
			public void run() {
				ServiceDatabase.updateDownload(taskId, cv);
				status = DownloadListener.STATUS_COMPLETED;
				if (listener != null) 
					//在大回调里，加了一个通知
					listener.onCompletedTask(DownloadTask.this);
			}
		});
		
		if (ServiceConfig.debug) {
			Log.i(TAG, "task " + taskId + " completed in thread " + Thread.currentThread().getName());
		}
	
	}
	
	private void onPaused() {
		
		ContentValues cv = new ContentValues();
		cv.put("_status", DownloadListener.STATUS_PAUSED);
		if (totalBytes > 0) {
			cv.put("_size", totalBytes);
		}
		mainHandler.post(new PausedNotifier(this, cv));
		
		Log.i(TAG, "task " + taskId + " paused in thread " + Thread.currentThread().getName());
	}
	
	/**
	 * Deletes the partial file first and only logs whether that worked; the canceled status
	 * follows on the main thread.
	 */
	private void onCanceled() {
		//handle cache file is delete
		File deleteFile = new File(downloadInfo.path);
		boolean deleteResult = deleteFile.delete();
		Log.i(TAG, "task canceled, delete file " + deleteFile.getPath() + "success-->" + deleteResult);
		final ContentValues cv = new ContentValues();
		cv.put("_status", DownloadListener.STATUS_CANCELED);
		if (totalBytes > 0) {
			cv.put("_size", totalBytes);
		}
		mainHandler.post(new Runnable() {
			public void run() {
				ServiceDatabase.updateDownload(taskId, cv);
				status = DownloadListener.STATUS_CANCELED;
				if (listener != null) 
					//在大回调里，加了一个通知
					listener.onCanceledTask(DownloadTask.this);
			}
		});
		
		if (ServiceConfig.debug) {
			Log.i(TAG, "task " + taskId + " canceled in thread " + Thread.currentThread().getName());
		}
	}
	
	/**
	 * Posts the same failure report as the catch block in run.
	 */
	private void onFailed() {
		final ContentValues cv = new ContentValues();
		cv.put("_status", DownloadListener.STATUS_FAILED);
		if (totalBytes > 0) {
			cv.put("_size", totalBytes);
		}
		mainHandler.post(new FailedNotifier(this, cv));
		if (ServiceConfig.debug) {
			Log.i(TAG, "task " + taskId + " ran into exception in thread " + Thread.currentThread().getName());
		}
	}
	
	/**
	 * Sets only the stop flag, without the lock; run then pauses, or completes if the stream is
	 * already at its end.
	 */
	public void pause() {
		stopRequested = true;
	}

	/**
	 * Both flags are set together under the lock, so run never sees a cancel without a stop.
	 */
	private void cancel() {
		synchronized (this) {
			stopRequested = true;
			cancelRequested = true;
		}
	}
	
	private int getStatus() {
		return status;
	}
	
	/**
	 * Returns -2, -1 or a percentage, as described on the progress field.
	 */
	public final int getProgress() {
		return progress;
	}

	
	protected final void finalize() throws Throwable {
		super.finalize();
	}
}

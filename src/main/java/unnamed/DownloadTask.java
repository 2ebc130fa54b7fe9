/*
 * Downloads a URL into "<save path>/<name>.temp", resuming from the temp file's current length
 * through a Range header, then renames it to drop the suffix when the byte count matches the
 * total. execute checks the reported length and free space, streams the body through downloadBody
 * into a ResumableFile, and posts status codes with sendMessage. dispatchMessage turns those codes
 * into DownloadListener callbacks and task saves. The DownloadManager task map, keyed by URL, is
 * shared state: downloadBody polls its state to stop, and finishing or failing paths remove the
 * URL's entry. An IOException retries by calling execute again after sleeping.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.renlara.sdk.other.BaseTask;
import com.renlara.sdk.other.DownloadInfo;
import com.renlara.sdk.other.DownloadListener;
import com.renlara.sdk.other.DownloadManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class DownloadTask extends BaseTask {

	/**
	 * Supplies the save path, task map, listeners and settings through DownloadManager's static
	 * accessors.
	 */
	private DownloadManager manager;

	public DownloadTask(DownloadManager manager) {
		this.manager = manager;
	}

	@Override
	public final Object execute(Object... args) {
		// 参数处理
		Context context = (Context) args[0];
		// args layout: [0] Context, [1] URL (also the tag and task-map key), [2] file name without
		// suffix, [3] retry count, 0 on a first attempt.
		final String url = (String) args[1];
		String fileName = (String) args[2];
		int currRetries = (Integer) args[3];
		putState(url, false);
		sendMessage(3, context, url);

		// 获取本地已下载文件
		ResumableFile tmpFile = null;
		DefaultHttpClient httpClient = null;
		InputStream is = null;
		// The temp file's existing length is the resume offset: 1,000 bytes on disk gives the
		// header "bytes=1000-", and no file gives "bytes=0-".
		File file = new File(DownloadManager.getSavePathOf(manager) + "/" + fileName + ".temp");
		long hasDownloaded = 0L;
		if (file.exists()) {
			hasDownloaded = file.length();
		}

		// 通知重试或开始下载
		if (currRetries != 0) {
			// A retry posts code 4 with the count; a first attempt posts code 0 with the temp
			// path.
			sendMessage(4, context, url, currRetries);
		} else {
			sendMessage(0, context, url, file.getAbsolutePath());
		}

		httpClient = createHttpClient();
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (Exception e) {

		}
		final HttpGet method = new HttpGet(uri);
		method.addHeader("Range", "bytes=" + hasDownloaded + "-");
		try {
			HttpResponse response = httpClient.execute(method);
			long totalLength = -1;
			// Content-Range "bytes 1000-4999/5000" yields the text after the last slash, 5000,
			// which is the full file size. Without it the entity length is used, and that length
			// is -1 when the server does not report it.
			Header[] heads = response.getHeaders("Content-Range");
			if (heads != null && heads.length > 0) {
				String headStr = heads[0].getValue();
				headStr = headStr.substring(headStr.lastIndexOf("/") + 1);
				totalLength = Long.parseLong(headStr);
			} else {
				totalLength = response.getEntity().getContentLength();
			}
			// An unknown length ends the attempt with error code 2.
			if (totalLength == -1) { // 设备url不可读
				DownloadManager.cancelNotification(manager, context, url.hashCode());
				removeTask(url);
				sendMessage(-1, context, url, 2, "unknown totalSize=" + totalLength);
				return null;
			}
			// A temp file that already holds the whole file goes on to be renamed below.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE && hasDownloaded != totalLength) {
				DownloadManager.cancelNotification(manager, context, url.hashCode());
				removeTask(url);
				sendMessage(-1, context, url, 3, "file position over range");
				return null;
			}
			long size = 0;
			// Free space comes from external storage when mounted, else from the data directory.
			// It is compared with the full total length, not with the bytes still missing.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				size = getAvailableSpace();
			} else {
				File path = Environment.getDataDirectory();
				StatFs stat = new StatFs(path.getPath());
				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				size = availableBlocks * blockSize;
			}

			if (totalLength > size) { // 设备磁盘空间不足
				DownloadManager.cancelNotification(manager, context, url.hashCode());
				removeTask(url);
				sendMessage(-1, context, url, 4, "not enough space");
				return null;
			}

			// A plain 200 ignored the Range header and sends the whole file, so it starts over.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Deleting before ResumableFile opens the path in "rw" mode recreates it empty, so
				// downloadBody starts writing at offset 0.
				file.delete();
			}
			tmpFile = new ResumableFile(manager, file);
			is = response.getEntity().getContent();
			// Runs until end of stream, a stop state in the task map, or the temp file
			// disappearing.
			DownloadResult result = downloadBody(is, tmpFile, totalLength, context, url);
			long downloaded = result.size;
			if (downloaded == totalLength || totalLength == -1) {
				sendMessage(1, context, url, downloaded, totalLength, 0F, 0L);
				DownloadManager.updateNotification(manager, context, url, 0L, true);

				// 去掉 ".temp" 后缀
				StringBuilder sb = new StringBuilder(file.getAbsolutePath());
				// Drops the last five characters, so "/d/a.apk.temp" becomes "/d/a.apk".
				sb.delete(sb.length() - 5, sb.length());
				File completeFile = new File(sb.toString());
				file.renameTo(completeFile);
				sendMessage(2, context, url, completeFile.getAbsolutePath());
				DownloadManager.notifyTaskState(manager, context, url);
				removeTask(url);
				return null;
			} else if (!result.stopped) {// 设备内容不可读
				// A short body without a stop request is error code 5. A stopped transfer already
				// posted its messages in downloadBody and leaves the temp file for a later resume.
				DownloadManager.cancelNotification(manager, context, url.hashCode());
				removeTask(url);
				sendMessage(-1, context, url, 5, "unreadable file block");
			}
		} catch (ClientProtocolException e) {
			// Protocol errors are not retried and report error code 1.
			DownloadManager.cancelNotification(manager, context, url.hashCode());
			removeTask(url);
			sendMessage(-1, context, url, 1, e.getMessage());
		} catch (IOException e) {
			// I/O errors retry while the task entry exists and its retryCount is under the
			// manager's maximum. Once past that, the error is code 6 if there is no connected
			// network, else code 7 with the exception message.
			DownloadInfo task = DownloadManager.getTaskMap(manager).get(url);
			if (task == null || task.retryCount >= DownloadManager.getMaxRetries(manager)) {
				DownloadManager.cancelNotification(manager, context, url.hashCode());
				removeTask(url);
				int errorCode = 7;
				String msg = e.getMessage();
				if (DownloadManager.getNetworkInfo(manager, context) == null || !DownloadManager.getNetworkInfo(manager, context).isConnected()) {
					errorCode = 6;
					msg = "Network disconnected!";
				}
				sendMessage(-1, context, url, errorCode, msg);
			} else {
				// 重连
				task.retryCount++;
				try {
					// Waits the manager's timeout before reconnecting.
					Thread.sleep(DownloadManager.getTimeout(manager));
				} catch (InterruptedException ie) {
				}
				// Stores the new count so the next call posts code 4 with it.
				args[3] = task.retryCount;
				boolean disconnect = false;
				if (DownloadManager.getNetworkInfo(manager, context) == null || !DownloadManager.getNetworkInfo(manager, context).isConnected()) {
					disconnect = true;
					DownloadManager.cancelNotification(manager, context, url.hashCode());
					removeTask(url);
					sendMessage(-1, context, url, 6, "Network disconnected!");
				}
				if (!disconnect) {
					// The retry runs recursively on this thread and reopens from the temp file's
					// new length. downloadBody resets retryCount to 0 once a response arrives, so
					// the maximum counts consecutive failures.
					execute(args);
				}
			}
		} catch (Exception e) {
			// Other exceptions, such as a NumberFormatException from a malformed Content-Range,
			// report code 8 without cancelling the notification.
			removeTask(url);
			sendMessage(-1, context, url, 8, e.getMessage());
		} finally {
			// Runs on every path, including after a nested retry has returned.
			releaseResources(httpClient, is, tmpFile);
		}
		return null;
	}
	

	@Override
	public final void onPause(String tag, Object... params) {
		// params[0] must be a Context. The task is marked with state 102, saved only when
		// notifications are enabled, and listeners receive getState(tag).
		Context context = (Context) params[0];
		super.onPause(tag, new Object[0]);
		DownloadInfo task = DownloadManager.getTaskMap(manager).get(tag);
		if (task != null) {
			task.state = 102;
		}
		if (DownloadManager.isNotifyEnabled(manager)) {
			// 保存下载状态
			manager.saveTasks(context);
		}
		for (DownloadListener listener : DownloadManager.getListeners(manager)) {
			listener.onTaskPaused(tag, getState(tag));
		}
	}

	@Override
	public final void onCancel(String tag, Object... params) {
		// Marks the task with state 101 and then saves and notifies listeners in the same way as
		// onPause.
		super.onCancel(tag, new Object[0]);
		Context context = (Context) params[0];
		DownloadInfo task = DownloadManager.getTaskMap(manager).get(tag);
		if (task != null) {
			task.state = 101;
		}
		if (DownloadManager.isNotifyEnabled(manager)) {
			// 保存下载状态
			manager.saveTasks(context);
		}
		for (DownloadListener listener : DownloadManager.getListeners(manager)) {
			listener.onTaskCanceled(tag);
		}
	}

	@Override
	public final void onComplete(Object... params) {
		// Calls finish on the base task before telling every listener.
		super.finish();
		for (DownloadListener listener : DownloadManager.getListeners(manager)) {
			listener.onComplete();
		}
	}

	@Override
	public final void dispatchMessage(Object... params) {
		// params hold the code, the Context and the tag, then extras per code. The extras match
		// this class's sendMessage calls: 0 start path, 1 progress, 2 finished path, 3 save only,
		// 4 retry count, -1 error code and text, and 5 or 6 size and file from downloadBody.
		super.dispatchMessage(params);

		boolean needSave = false;
		int what = (Integer) params[0];
		Context context = (Context) params[1];
		String tag = (String) params[2];
		switch (what) {
		case 0: {
			String path = (String) params[3];
			for (DownloadListener listener : DownloadManager.getListeners(manager)) {
				listener.onStart(context, tag, path);
			}
			break;
		}
		case 1: {
			long downloadSize = (Long) params[3];
			long totalLength = (Long) params[4];
			float speedPerMs = (Float) params[5];
			long remainingTime = (Long) params[6];
			// 250 of 1,000 bytes gives 25.0. A total of 0 gives NaN or infinity, because the
			// division is floating point.
			float progress = (float) downloadSize / totalLength * 100;
			DownloadInfo task = DownloadManager.getTask(manager, tag);
			String url = null;
			if (task != null) {
				task.percent = progress;
				task.speed = speedPerMs;
				task.remainSeconds = remainingTime;
				url = task.url;
			}
			for (DownloadListener listener : DownloadManager.getListeners(manager)) {
				listener.onProgress(context, tag, url, progress, downloadSize, totalLength, speedPerMs, remainingTime);
			}
			break;
		}
		case 2: {
			String path = (String) params[3];
			DownloadInfo task = DownloadManager.getTask(manager, tag);
			String url = null;
			if (task != null) {
				url = task.url;
			}
			for (DownloadListener listener : DownloadManager.getListeners(manager)) {
				listener.onFinished(context, tag, url, path);
			}

			needSave = true;
			break;
		}
		case 3: {
			needSave = true;
			break;
		}
		case 4: {
			int retries = (Integer) params[3];
			for (DownloadListener listener : DownloadManager.getListeners(manager)) {
				listener.onRetry(context, tag, retries);
			}
			needSave = true;
			break;
		}
		case -1: {
			int errorCode = (Integer) params[3];
			String msg = (String) params[4];
			for (DownloadListener listener : DownloadManager.getListeners(manager)) {
				listener.onError(context, tag, errorCode, msg);
			}
			needSave = true;
			break;
		}
		case 5: {
			long downloadSize = (Long) params[3];
			File file = (File) params[4];
			String msg = file != null ? file.getAbsolutePath() : null;

			for (DownloadListener listener : DownloadManager.getListeners(manager)) {
				listener.onDownloadStopped(context, tag, downloadSize, msg);
			}

			needSave = true;
			break;
		}
		case 6: {
			File file = (File) params[4];
			// Code 6 deletes the temp file before listeners hear of it; code 5 keeps it.
			file.delete();
			for (DownloadListener listener : DownloadManager.getListeners(manager)) {
				listener.onFileDeleted(context, tag, file.getAbsolutePath());
			}
			needSave = true;
			break;
		}
		default:
			break;
		}
		// Codes 0 and 1 never trigger a save, and the other codes save only when notifications are
		// enabled.
		if (DownloadManager.isNotifyEnabled(manager) && needSave) {
			manager.saveTasks(context);
		}

	}

	/**
	 * 下载设备url内容
	 */
	private DownloadResult downloadBody(InputStream is, ResumableFile tmpFile, long totalLength, Context context, String url) throws IOException {
		// The task is looked up once; its state field is then read on each pass of the loop.
		DownloadInfo task = DownloadManager.getTaskMap(manager).get(url);
		boolean stopped = false;
		BufferedInputStream bis = new BufferedInputStream(is, 8192);
		int readSize = -1;
		// Resumes at the file's current length, which is 0 after the delete for a plain 200.
		long downloadSize = tmpFile.length();
		long resumedSize = downloadSize;
		tmpFile.seek(downloadSize);
		// A response was received, so the consecutive-failure count starts over.
		DownloadInfo current = DownloadManager.getTaskMap(manager).get(url);
		if (current != null) {
			current.retryCount = 0;
		}
		sendMessage(1, context, url, downloadSize, totalLength, 0F, 0L);
		byte[] data = new byte[8192];
		long t0 = System.currentTimeMillis();
		long t1 = t0;
		long t = t0;
		// If the temp file is deleted while reading, the loop ends unstopped, and execute then
		// reports the size mismatch as error code 5.
		while (tmpFile.fileExists()) {
			// 没有任务记录时按停止处理
			int statusCode = 5;
			if (task != null) {
				statusCode = task.state;
			}
			// With no task entry the state counts as 5. The state value is reused as the message
			// code, so dispatchMessage's case 5 or 6 handles it.
			if (statusCode == 5 || statusCode == 6) {
				stopped = true;
				DownloadManager.cancelNotification(manager, context, url.hashCode());
				sendMessage(1, context, url, downloadSize, totalLength, 0F, 0L);
				sendMessage(statusCode, context, url, downloadSize, tmpFile.getFile());
				removeTask(url);
				break;
			}
			readSize = bis.read(data, 0, data.length);
			// read returns -1 at end of stream, which ends the loop.
			if (readSize > 0) {
				tmpFile.write(data, 0, readSize);
				downloadSize += readSize;
				boolean download = false;
				// Progress is posted at most once per notify interval. Speed and remaining time
				// stay 0 unless resume is enabled.
				if ((System.currentTimeMillis() - t) > DownloadManager.getNotifyInterval(manager)) { // ------
																									// 定间隔回调
					////// 计算平均的下载速度---------------//////
					float speedPerMs = 0;
					long remainingTime = 0;
					if (DownloadManager.isResumeEnabled(manager)) {
						// Bytes per second over the bytes of this attempt. 2,000,000 bytes in 4000
						// ms gives 500,000, and 2,000,000 remaining then gives 4 seconds.
						speedPerMs = (float) (downloadSize - resumedSize) / (System.currentTimeMillis() - t0) * 1000;
						remainingTime = (long) ((totalLength - downloadSize) / speedPerMs);
					}

					sendMessage(1, context, url, downloadSize, totalLength, speedPerMs, remainingTime);
					download = true;
				}
				if (download) {
					// Only a posted update restarts the interval.
					t = System.currentTimeMillis();
				}

				// updateNotification gets the time of the last notification update, and a true
				// result means it updated, so that time restarts.
				if (DownloadManager.updateNotification(manager, context, url, t1, false)) {
					t1 = System.currentTimeMillis();
				}

			} else {
				break;
			}
			try {
				Thread.sleep(1);// ------ 单个下载任务限
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Pairs the final byte count with whether a stop state ended the loop.
		return new DownloadResult(manager, downloadSize, stopped);
	}

	private void removeTask(String url) {
		// Locks the map object itself, so other code locking the same map is held off during
		// removal.
		synchronized (DownloadManager.getTaskMap(manager)) {
			DownloadManager.getTaskMap(manager).remove(url);
		}
	}

	/**
	 * 释放request, 与相应资源
	 */
	private static void releaseResources(DefaultHttpClient client, InputStream is, ResumableFile tmpFile) {
		// Close failures are only printed, so all three releases are attempted.
		if (client != null) {
			client.getConnectionManager().shutdown();
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (tmpFile != null) {
			try {
				tmpFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * An example is 1,000 available blocks of 4,096 bytes, which gives 4,096,000. A StatFs failure
	 * returns 0, so any positive total then fails the space check with code 4.
	 */
	private static long getAvailableSpace() {
		String state = Environment.getExternalStorageDirectory().toString();
		long available = 0;
		try {
			StatFs stat = new StatFs(state);
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			available = availableBlocks * blockSize;
		} catch (RuntimeException ex) {
		}
		return available;
	}

	/**
	 * Builds a new client on each attempt. It follows redirects, uses 20-second connect and read
	 * timeouts, waits 1 second for a pooled connection, and registers http on port 80 and https on
	 * port 443.
	 */
	private synchronized DefaultHttpClient createHttpClient() {
		final HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setUserAgent(params, "com.example.download");
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(params, true);

		HttpClientParams.setRedirecting(params, true);

		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setSocketBufferSize(params, 8192 /* DEFAULT_SOCKET_BUFFER_SIZE */);

		params.setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 20000);
		params.setParameter(HttpConnectionParams.SO_TIMEOUT, 20000);
		ConnManagerParams.setTimeout(params, 1000);

		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		final ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);

		return new DefaultHttpClient(manager, params);
	}
}

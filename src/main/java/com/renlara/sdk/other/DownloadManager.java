/*
 * Coordinates file downloads for an app. download() validates the URL, checks connectivity,
 * resolves a target file name under the save directory, records a DownloadInfo keyed by URL in the
 * shared tasks map, tells listeners the task started and hands the work to the DownloadHandler
 * with a priority. The save path is resolved lazily and cached. Expired files are purged once, on
 * the first download that finds a network. The progress bar id inside the platform notification
 * layout is probed once and reused by both notification builders. Static accessors at the end
 * expose the private settings, task map, listeners and notification methods to code outside the
 * class.
 */
package com.renlara.sdk.other;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RemoteViews;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import unnamed.DownloadHandler;

public class DownloadManager {
	
	/**
	 * Created lazily by getInstance; the constructor is public, so other instances can still exist
	 * alongside it.
	 */
	private static DownloadManager instance;
	
	/**
	 * Lock keys are compile-time string constants, so they are interned and every instance
	 * synchronizes on the same object for each key.
	 */
	private final String SAVE_LOCK_KEY = "save_lock";
	private final String ASYNC_LOCK_KEY = "async_task_lock";
	private final String SYNC_LOCK_KEY = "sync_task_lock";
	private final int bufferSize = 1024 * 8;
	/**
	 * Key under which saveTasks hands the task list to the ObjectDataStore.
	 */
	private final String DATA_SAVE_KEY = "bodong_commontools_download_data_save";
	private final int maxTaskCount = 10;
	private final int notifyTimeout = 1000 * 60 * 10;
	
	/**
	 * 是否需要支持断点续传
	 */
	private boolean resumeEnabled = true;
	/**
	 * 更新进度的时间间隔，单位毫秒，默认1秒
	 */
	private int notifyInterval = 1000;
	/**
	 * Minimum time between progress notifications that updateNotification enforces; setMinInterval
	 * can raise it but never lower it.
	 */
	private int minInterval = 1000;
	/**
	 * 是否用系统通知方式通知下载进度
	 */
	private boolean notifyEnabled = true;
	/**
	 * 最大重试次数，默认3次
	 */
	private int maxRetries = 3;
	/**
	 * 网络连接超时时间，默认3秒
	 */
	private int timeout = 3000;
	/**
	 * SD卡下存放文件的子目录
	 */
	private String subDirectory;
	/**
	 * 存放文件的目录路径，末尾包含"/"
	 */
	private String savePath;
	/**
	 * Makes cleanExpiredFiles run once per instance, on the first download call that gets past the
	 * URL and network checks.
	 */
	private boolean firstRun = true;
	/**
	 * -1 means not probed yet. 0 means probed but no ProgressBar found, and both builders then
	 * skip the bar because they require a value above 0.
	 */
	private int progressBarId = -1;
	/**
	 * Seven days in milliseconds: 1000*60*60*24*7 = 604,800,000, which still fits in an int before
	 * it widens to long.
	 */
	private long expireTime = 1000 *  60 * 60 * 24 * 7;
	
	private DownloadHandler handler = new DownloadHandler(this);
	private LinkedList<DownloadListener> listeners = new LinkedList<DownloadListener>();
	private ObjectDataStore store = new ObjectDataStore();
	/**
	 * Keyed by URL, which is also the duplicate check in download and the taskId accepted by
	 * setTaskEnabled.
	 */
	private HashMap<String, DownloadInfo> tasks = new HashMap<String, DownloadInfo>();
	/**
	 * Always two decimals with an optional integer part, so 45.5 formats as "45.50" and 0.5 as
	 * ".50".
	 */
	private DecimalFormat formatter = new DecimalFormat("#.00");
	
	public DownloadManager() {}
	
	/**
	 * The second null check inside the lock stops two threads that both saw null from creating two
	 * instances.
	 */
	public static DownloadManager getInstance() {
		if (instance == null) {
			synchronized ("instance_lock") {
				if (instance == null) {
					instance = new DownloadManager();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Resolved only on the first call, so a setSubDirectory call made after that no longer changes
	 * the path. The returned value always ends with "/".
	 */
	public String getSavePath(Context context) {
		if (TextUtils.isEmpty(savePath)) {
			initSavePath(context);
		}
		return savePath;
	}
	
	/**
	 * 设置通知的时间间隔，单位毫秒，例如1秒间隔传1000
	 * @param intervalMillis 时间间隔，单位毫秒，<0时默认为1000
	 */
	public void setMinInterval(int intervalMillis) {
		// Negative values fall back to 1000, while zero is accepted as is.
		notifyInterval = intervalMillis < 0 ? 1000 : intervalMillis;
		
		// minInterval only grows. For example, setting 3000 and then 500 leaves notifyInterval at
		// 500 but minInterval at 3000.
		if (minInterval < notifyInterval) {
			minInterval = notifyInterval;
		}
	}
	
	/**
	 * 执行系统通知自带进度的下载任务
	 * @param context 触发下载任务的Context
	 * @param url 下载地址
	 * @param fileName 文件名，如果不指定，内部使用url.hashCode()作为文件名
	 * @param renameIfExists 文件已存在时是否重命名，如果该参数为true，则新生成文件名保存文件，
	 * 如果该参数为false，则不再下载。
	 * @param notifyEnabled 是否需要调用系统通知条通知进度
	 * @param notifyOnComplete 完成后是否需要通知
	 */
	public void download(Context context, String url, String fileName, boolean renameIfExists, boolean notifyEnabled, boolean notifyOnComplete) {
		// Delegates with priority 0.
		download(context, url, fileName, renameIfExists, notifyEnabled, notifyOnComplete, 0);
	}
	
	/**
	 * 执行系统通知自带进度的下载任务
	 * @param context 触发下载任务的Context
	 * @param url 下载地址
	 * @param fileName 文件名，如果不指定，内部使用url.hashCode()作为文件名
	 * @param renameIfExist 文件已存在时是否重命名，如果该参数为true，则新生成文件名保存文件，
	 * 如果该参数为false，则不再下载。
	 * @param notifyEnabled 是否需要调用系统通知条通知进度
	 * @param notifyOnComplete 完成后是否需要通知
	 * @param priority 下载任务的优先级
	 */
	public void download(Context context, String url, String fileName, boolean renameIfExist, 
			boolean notifyEnabled, boolean notifyOnComplete, int priority) {
		// The whole admission check runs under one lock, so two calls for the same URL cannot both
		// pass the duplicate test.
		synchronized (ASYNC_LOCK_KEY) {
			// A null or empty URL is rejected with an exception before any listener is called.
			if (TextUtils.isEmpty(url)) {
				throw new NullPointerException("url=" + url);
			}
			// Without a connected network, every listener gets onError with code 6 and no task is
			// recorded.
			if (getActiveNetworkInfo(context) == null || !getActiveNetworkInfo(context).isConnected()) {
				for (DownloadListener l : listeners) {
					l.onError(context, url, 6, "Network disconnected!");
				}
				return;
			}
			
			// A blank Notification given setLatestEventInfo gets the platform's default
			// contentView. Inflating that layout lets findProgressBarId locate the bar it
			// contains.
			if (progressBarId == -1) {
				Notification n = new Notification();
				n.setLatestEventInfo(context, null, null, null);
				RemoteViews views = n.contentView;
				int layoutId = views.getLayoutId();
				LayoutInflater inflater = LayoutInflater.from(context);
				ViewGroup root = (ViewGroup) inflater.inflate(layoutId, null);
				progressBarId = findProgressBarId(root);
			}
			
			if (firstRun) {
				firstRun = false;
				cleanExpiredFiles(context);
			}
			
			// A URL already running in the handler or still present in the map is reported through
			// onTaskExists and is not queued again.
			boolean taskExist = handler.isRunning(url);
			if (taskExist || tasks.get(url) != null) {
				for (DownloadListener l : listeners) {
					l.onTaskExists(context, url);
				}
			} else {
				// Without a file name, the URL's hashCode is used as the name, which can carry a
				// minus sign.
				String name = !TextUtils.isEmpty(fileName) ? fileName : String.valueOf(url.hashCode());
				if (!fileExists(context, name)) {
					DownloadInfo task = new DownloadInfo();
					task.url = url;
					// Stores the caller's possibly empty name. The notification code then falls
					// back to the same hashCode string, so it matches the name actually used.
					task.fileName = fileName;
					task.renameIfExist = renameIfExist;
					task.state = 101;
					task.notifyEnabled = notifyEnabled;
					task.notifyOnComplete = notifyOnComplete;
					synchronized (tasks) {
						tasks.put(url, task);
					}
					
					for (DownloadListener l : listeners) {
						// savePath is set by this point because fileExists called getSavePath.
						l.onStart(context, url, savePath + name);
					}
					
					// The handler receives the context, URL, resolved name and retry count as one
					// argument array, keyed by URL.
					handler.execute(priority, url, new Object[] { context, url, name, task.retryCount });
				} else if (renameIfExist) {
					// The file exists and renaming is allowed, so a free name is generated and the
					// task stores it, so completion reports the renamed file.
					name = uniqueFileName(context, name);
					
					DownloadInfo task = new DownloadInfo();
					task.url = url;
					task.fileName = name;
					task.renameIfExist = renameIfExist;
					task.state = 101;
					task.notifyEnabled = notifyEnabled;
					task.notifyOnComplete = notifyOnComplete;
					synchronized (tasks) {
						tasks.put(url, task);
					}
					
					for (DownloadListener l : listeners) {
						l.onStart(context, url, savePath + name);
					}
					
					handler.execute(priority, url, new Object[] { context, url, name, task.retryCount });
				} else {
					// The file exists and renaming is not allowed, so listeners get onFileExists
					// and no task is created.
					for (DownloadListener l : listeners) {
						l.onFileExists(context, url, savePath + name);
					}
				}
			}
		}
	}
	
	/**
	 * 添加下载监听器
	 */
	public synchronized void addListener(DownloadListener listener) {
		// Null and duplicate listeners are ignored. This locks on the instance, not on the lock
		// used by download.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	/**
	 * 设置SD卡存放文件的子目录，以"/"开头或结尾都可以，也可以两者逐一或者都不设
	 */
	public void setSubDirectory(String subDirectory) {
		// Normalises both ends, so "apk" and "/apk" become "/apk/". Null or empty input keeps the
		// previous value.
		if (!TextUtils.isEmpty(subDirectory)) {
			if (!subDirectory.startsWith("/")) {
				subDirectory = "/" + subDirectory;
			}
			if (!subDirectory.endsWith("/")) {
				subDirectory += "/";
			}
			this.subDirectory = subDirectory;
		}
	}
	
	/**
	 * 设置下载通知状态
	 */
	public void setNotifyEnabled(boolean enabled) {
		// Global switch. updateNotification needs both this and the task's own flag.
		this.notifyEnabled = enabled;
	}
	
	/**
	 * 设置正在执行的下载任务是否需要发送系统通知
	 * @return 任务已经结束或不存在返回false，任务状态更改成功返回true
	 */
	public boolean setTaskEnabled(String taskId, boolean enabled) {
		// taskId is the download URL. This returns false once the entry is gone from the map.
		synchronized (tasks) {
			DownloadInfo task = tasks.get(taskId);
			if (task != null) {
				task.notifyEnabled = enabled;
				return true;
			}
			return false;
		}
	}
	
	/**
	 * 保存当前的下载任务
	 */
	public void saveTasks(Context context) {
		// Copies the values while holding the map lock, then calls store.save after releasing it,
		// so saving does not block the task map.
		synchronized (SAVE_LOCK_KEY) {
			List<DownloadInfo> tasks = new ArrayList<DownloadInfo>();
			synchronized (this.tasks) {
				for (DownloadInfo task : this.tasks.values()) {
					tasks.add(task);
				}
			}
			store.save(context, DATA_SAVE_KEY, tasks);
		}
	}
	
	/**
	 * Depth-first search that returns the id of the first ProgressBar found, or 0 when the tree
	 * has none.
	 */
	private int findProgressBarId(ViewGroup root) {
		int id = 0;
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (child instanceof ViewGroup) {
				id = findProgressBarId((ViewGroup) child);
				if (id != 0) {
					return id;
				}
			} else if (child instanceof ProgressBar){
				return child.getId();
			}
		}
		return id;
	}

	private boolean fileExists(Context context, String name) {
		String saveFolder = getSavePath(context);
		// savePath already ends with "/". java.io.File collapses the doubled separator, so the
		// path is still valid.
		File saveFile = new File(saveFolder + "/" + name);
		return saveFile.exists();
	}
	
	/**
	 * Appends "(n)" with a rising counter until fileExists reports a free name; "app.apk" becomes
	 * "app.apk(0)" when that name is free.
	 */
	private String uniqueFileName(Context context, String fileName) {
		boolean exists = true;
		int i = 0;
		while (exists) {
			fileName += "(" + (i ++) + ")";
			exists = fileExists(context, fileName);
		}
		return fileName;
	}
	
	
	/**
	 * A remaining time of 0 drops the remaining-time text entirely. The bar uses a 0 to 100 range,
	 * with the percent truncated to int.
	 */
	private Notification buildProgressNotification(Context context, String fileName, String percentText, 
										String speed, long remainSeconds, float percent) {
		Notification n = new Notification();
		n.icon = android.R.drawable.stat_sys_download;
		n.tickerText = fileName + " 开始下载";
		String remainTime = "    剩余：" + remainSeconds + "秒";
		remainTime = remainSeconds == 0 ? "" : remainTime;
		n.setLatestEventInfo(context, fileName + "    " + percentText, speed + remainTime, 
				PendingIntent.getActivity(context, 0, new Intent(), 0));
		
		if (progressBarId > 0) {
			n.contentView.setProgressBar(progressBarId, 100, (int)percent, false);
			n.contentView.setViewVisibility(progressBarId, View.VISIBLE);
		}
		
		return n;
	}
	
	/**
	 * Plays the default sound, clears itself when tapped and fills the bar to 100.
	 */
	private Notification buildCompleteNotification(Context context, String fileName) {
		Notification n = new Notification();
		n.icon = android.R.drawable.stat_sys_download;
		n.tickerText = "任务下载完成";
		n.defaults = Notification.DEFAULT_SOUND;
		n.flags = Notification.FLAG_AUTO_CANCEL;
		n.setLatestEventInfo(context, fileName + " 下载完成", "", 
				PendingIntent.getActivity(context, 0, new Intent(), 0));
		
		if (progressBarId > 0) {
			n.contentView.setProgressBar(progressBarId, 100, 100, false);
		}
		
		return n;
	}
	
	/**
	 * Returns the first connected network from the full list, or null when none is connected.
	 */
	private NetworkInfo getActiveNetworkInfo(Context context) {  
        ConnectivityManager connectivity = (ConnectivityManager)  
                context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo[] infos = connectivity.getAllNetworkInfo();   
        for (NetworkInfo info : infos) {   
             if (info.isConnected()) {   
            	 return info;
             }   
        }   
        return null;   
	}  

	
	private boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Uses <external>/download/ or <external><subDirectory> when storage is mounted, and the app's
	 * internal files directory otherwise.
	 */
	private void initSavePath(Context context) {
		if (isExternalStorageMounted()) {
			File sdcard = Environment.getExternalStorageDirectory();
			File saveFolder;
			if (TextUtils.isEmpty(subDirectory)) {
				saveFolder = new File(sdcard.getAbsolutePath() + "/download/");
			} else {
				saveFolder = new File(sdcard.getAbsolutePath() + subDirectory);
			}
			
			if (!saveFolder.isDirectory()) {
				saveFolder.mkdirs();
			}
			savePath = saveFolder.getAbsolutePath();
		} else {
			savePath = context.getFilesDir().getAbsolutePath();
		}
		
		// getAbsolutePath drops the trailing separator, so it is added back here; callers
		// concatenate file names directly onto savePath.
		if (!savePath.endsWith("/")) {
			savePath += "/";
		}
	}
	
	/**
	 * Deletes top-level entries whose last-modified time is older than expireTime. listFiles
	 * returns null when the folder is missing or unreadable.
	 */
	private void cleanExpiredFiles(Context context) {
		String saveFolder = getSavePath(context);
		File[] files = new File(saveFolder).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.lastModified() + expireTime < System.currentTimeMillis()) {
				file.delete();
				Logger.debug(this, "删除过期文件：", file.getName());
			}
		}
	}
	
	private void showNotification(Context context, Notification n, int id) {
		NotificationManager notificationManager = (NotificationManager)
			context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, n);
	}
	
	private void cancelNotification(Context context, int id) {
		NotificationManager notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}
	
	private DownloadInfo getTask(String url) {
		synchronized (tasks) {
			return tasks.get(url);
		}
	}
	
	/**
	 * Shows progress only when more than minInterval ms have passed since startTime and both
	 * notification flags are on. It returns true only when it posted, so the caller can tell
	 * whether the interval window was used.
	 */
	private boolean updateNotification(Context context, String url, long startTime, boolean isEnd) {
		if (System.currentTimeMillis() - startTime > minInterval) {
			DownloadInfo task = tasks.get(url);
			if (task != null && task.notifyEnabled && notifyEnabled) {
				int id = task.url.hashCode();
				String fileName = String.valueOf(id);
				if (!TextUtils.isEmpty(task.fileName)) {
					fileName = task.fileName;
				}
				
				String percentText = formatter.format(task.percent) + "%";
				String speed = "";
				// Picks a unit from the byte rate. For example, 3,145,728 shows as "3.00 mb/s" and
				// 2048 as "2.00 kb/s".
				if (task.speed > 1024 * 1024) {
					speed = formatter.format(task.speed / 1024 / 1024) + " mb/s";
				} else if (task.speed > 1024) {
					speed = formatter.format(task.speed / 1024) + " kb/s";
				} else if (task.speed > 0) {
					speed = formatter.format(task.speed) + " b/s";
				}
				// The final update forces the display to 100%, clears the speed and resets
				// retryCount.
				if (isEnd) {
					percentText = "100%";
					speed = "";
					task.retryCount = 0;
					task.percent = 100f;
				}
				
				// Builds the notification once, then updates the same object. Posting under id
				// url.hashCode() replaces the earlier one in the status bar.
				if (task.notification == null) {
					task.notification = buildProgressNotification(context, fileName, 
							percentText, speed, task.remainSeconds, task.percent);
				} else {
					String remainTime = "    剩余：" + task.remainSeconds + "秒";
					remainTime = task.remainSeconds == 0 ? "" : remainTime;
					task.notification.setLatestEventInfo(context, fileName + "    " + percentText, 
							speed + remainTime, PendingIntent.getActivity(context, 0, new Intent(), 0));
					
					if (progressBarId > 0) {
						task.notification.contentView.setProgressBar(progressBarId, 100, (int)task.percent, false);
						task.notification.contentView.setViewVisibility(progressBarId, View.VISIBLE);
					}
				}
				
				// Listeners see the notification before it is posted, so any change they make
				// appears in it.
				for (DownloadListener l : listeners) {
					l.onProgress(context, url, task.notification);
				}
				
				showNotification(context, task.notification, id);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * On completion, either posts a finished notification under the URL's hashCode id, replacing
	 * the progress one, or cancels that id. The task stays in the map either way.
	 */
	private void notifyTaskState(Context context, String arg) {
		DownloadInfo task = tasks.get(arg);
		if (task != null) {
			if (task.notifyOnComplete) {
				int id = arg.hashCode();
				String fileName = String.valueOf(id);
				if (!TextUtils.isEmpty(task.fileName)) {
					fileName = task.fileName;
				}
				
				Notification n = buildCompleteNotification(context, fileName);
				
				for (DownloadListener l : listeners) {
					l.onComplete(context, arg, savePath + fileName, n);
				}
				
				showNotification(context, n, id);
			} else {
				cancelNotification(context, arg.hashCode());
			}
		}
	}

	public static String getSavePathOf(DownloadManager manager) {
		return manager.savePath;
	}
	
	public static void cancelNotification(DownloadManager manager, Context context, int id) {
		manager.cancelNotification(context, id);
	}
	
	public static boolean updateNotification(DownloadManager manager, Context context, String url, long startTime, boolean isEnd) {
		return manager.updateNotification(context, url, startTime, isEnd);
	}
	
	public static void notifyTaskState(DownloadManager manager, Context context, String url) {
		manager.notifyTaskState(context, url);
	}
	
	/**
	 * Returns the live map, not a copy. Callers should synchronize on it as the methods above do.
	 */
	public static HashMap<String, DownloadInfo> getTaskMap(DownloadManager manager) {
		return manager.tasks;
	}
	
	public static int getMaxRetries(DownloadManager manager) {
		return manager.maxRetries;
	}
	
	public static NetworkInfo getNetworkInfo(DownloadManager manager, Context context) {
		return manager.getActiveNetworkInfo(context);
	}
	
	public static int getTimeout(DownloadManager manager) {
		return manager.timeout;
	}
	
	public static boolean isNotifyEnabled(DownloadManager manager) {
		return manager.notifyEnabled;
	}
	
	/**
	 * Returns the live listener list that download and the notification methods iterate.
	 */
	public static LinkedList<DownloadListener> getListeners(DownloadManager manager) {
		return manager.listeners;
	}
	
	public static DownloadInfo getTask(DownloadManager manager, String url) {
		return manager.getTask(url);
	}
	
	public static int getNotifyInterval(DownloadManager manager) {
		return manager.notifyInterval;
	}
	
	public static boolean isResumeEnabled(DownloadManager manager) {
		return manager.resumeEnabled;
	}
}

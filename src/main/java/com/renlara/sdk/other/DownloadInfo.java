package com.renlara.sdk.other;

import android.app.Notification;

/**
 * State of one download, keyed by its URL in DownloadManager. state is 101 while queued or
 * running, 102 when paused; 5 stops the running download and 6 stops it and deletes the file.
 */
public class DownloadInfo {
    public String url;
    public String fileName;
    public boolean renameIfExist;
    public int state;
    public boolean notifyEnabled;
    public boolean notifyOnComplete;
    public int retryCount;
    public Notification notification;
    public float percent;
    public float speed;
    public long remainSeconds;
}

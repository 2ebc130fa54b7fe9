/*
 * Listener of download events. Since every method has a default, an implementer such as
 * ClickTracker overrides only the calls it needs. Events come in two styles: url-keyed ones that
 * carry a Notification, and tag-based ones that report progress figures, retries, stops and
 * deletions.
 */
package com.renlara.sdk.other;

import android.app.Notification;
import android.content.Context;

/**
 * Callbacks of DownloadManager and its download tasks. Every method does nothing by default, so a
 * listener overrides only what it needs. tag is the download URL.
 */
public interface DownloadListener {

    default void onError(Context context, String url, int code, String msg) {
    }

    default void onTaskExists(Context context, String url) {
    }

    default void onStart(Context context, String url, String path) {
    }

    default void onFileExists(Context context, String url, String path) {
    }

    default void onProgress(Context context, String url, Notification notification) {
    }

    default void onComplete(Context context, String url, String path, Notification notification) {
    }

    default void onTaskPaused(String tag, boolean state) {
    }

    default void onTaskCanceled(String tag) {
    }

    default void onComplete() {
    }

    default void onProgress(Context context, String tag, String url, float percent, long downloaded,
            long total, float speed, long remainSeconds) {
    }

    /**
     * url may be null here; ClickTracker then uses tag in its place.
     */
    default void onFinished(Context context, String tag, String url, String path) {
    }

    default void onRetry(Context context, String tag, int retries) {
    }

    default void onDownloadStopped(Context context, String tag, long size, String path) {
    }

    default void onFileDeleted(Context context, String tag, String path) {
    }
}

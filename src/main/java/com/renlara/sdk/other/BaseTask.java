/*
 * Runs work in one of two ways. execute(Object...) calls doInBackground directly on the caller's
 * thread, while execute(tag, ...) and executeDelayed wrap the task in a TaskJob and schedule it on
 * TaskExecutor. onResult and sendMessage post to the main looper; there onPostExecute and then
 * onComplete run, and onComplete clears every tag's paused or cancelled flag through finish.
 */
package com.renlara.sdk.other;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A job that runs execute on a background thread and hands its result to onPostExecute on the main
 * thread. Subclasses keep a paused or cancelled state per tag.
 */
public abstract class BaseTask {

    private static final String TAG = "BaseTask";

    /**
     * Shared by all jobs of this task, so one finish clears the flags of every tag.
     */
    private final ConcurrentHashMap<String, Boolean> states = new ConcurrentHashMap<String, Boolean>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Object execute(Object... args) {
        return doInBackground(args);
    }

    public Object doInBackground(Object... args) {
        return null;
    }

    public void onPostExecute(Object result, String tag) {
    }

    public TaskJob execute(String tag, Object... args) {
        return executeDelayed(0, tag, args);
    }

    public TaskJob executeDelayed(int delayMillis, String tag, Object... args) {
        TaskJob job = new TaskJob(this, tag, args);
        TaskExecutor.getInstance().schedule(job, delayMillis);
        return job;
    }

    /**
     * onComplete runs after onPostExecute in the same posted step, so the flags are cleared only
     * once the result has been handled.
     */
    public void onResult(final Object result, final TaskJob job) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onPostExecute(result, job.getTag());
                onComplete(job.getArgs());
            }
        });
    }

    public void onError(String message) {
        Log.w(TAG, "task failed: " + message);
    }

    public void sendMessage(final Object... params) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatchMessage(params);
            }
        });
    }

    public void dispatchMessage(Object... params) {
    }

    public void putState(String tag, boolean state) {
        if (tag != null) {
            states.put(tag, state);
        }
    }

    public boolean getState(String tag) {
        if (tag == null) {
            return false;
        }
        Boolean state = states.get(tag);
        // An unknown tag reads as false, just like a null tag.
        return state != null && state;
    }

    public void onPause(String tag, Object... params) {
        putState(tag, true);
    }

    /**
     * Cancelling sets the same flag as pausing, so getState cannot tell the two apart.
     */
    public void onCancel(String tag, Object... params) {
        putState(tag, true);
    }

    public void onComplete(Object... params) {
        finish();
    }

    public void finish() {
        states.clear();
    }
}

/*
 * Base for components that run named work after a delay. scheduleTask records a DelayedTask and
 * posts it on the TaskHandler, and cancelTasks removes matching tasks by name. The static helpers
 * let DelayedTask, AdTaskMessage and TaskHandler reach the shared lock, pending set and scheduled
 * list. Subclasses override execute, dispatch, onComplete and reset, which do nothing here, and
 * execute returns null.
 */
package com.renlara.sdk.other;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import unnamed.AdTaskMessage;
import unnamed.DelayedTask;
import unnamed.TaskHandler;

/**
 * Runs named tasks after a delay. A scheduled task runs execute in the background and its result
 * comes back to onComplete on the thread that created the dispatcher.
 */
public abstract class TaskDispatcher {

    private static final String TAG = "TaskDispatcher";

    /**
     * Guards both pending and scheduled; other classes reach it through getLock.
     */
    private final Object lock = new Object();

    private final HashSet<TaskJob> pending = new HashSet<TaskJob>();

    private final ArrayList<DelayedTask> scheduled = new ArrayList<DelayedTask>();

    private final TaskHandler handler;

    public TaskDispatcher() {
        handler = new TaskHandler(this);
    }

    public Object execute(Object... args) {
        return null;
    }

    public void dispatch(Object[] args) {
    }

    public void onComplete(Object result, String name) {
    }

    public void reportError(String message) {
        Log.w(TAG, "task failed: " + message);
    }

    public void reset() {
    }

    public void scheduleTask(int delay, String name, Object... args) {
        DelayedTask task = new DelayedTask(this, name, args);
        task.setDelay(delay);
        synchronized (lock) {
            scheduled.add(task);
        }
        // Added to the list before posting, so cancelTasks can find the task as soon as it is
        // queued.
        handler.postDelayed(task, delay);
    }

    public void cancelTasks(String[] names) {
        if (names == null) {
            return;
        }
        ArrayList<DelayedTask> tasks;
        synchronized (lock) {
            // Copies the list under the lock and cancels outside it, so removeCallbacks and cancel
            // never run while the lock is held.
            tasks = new ArrayList<DelayedTask>(scheduled);
        }
        for (DelayedTask task : tasks) {
            String taskName = DelayedTask.getName(task);
            for (String name : names) {
                // Null names are skipped. A name cancels every scheduled task with that name, not
                // just the first.
                if (name != null && name.equals(taskName)) {
                    handler.removeCallbacks(task);
                    task.cancel();
                    break;
                }
            }
        }
    }

    public static Object getLock(TaskDispatcher dispatcher) {
        return dispatcher.lock;
    }

    public static Set<TaskJob> getPending(TaskDispatcher dispatcher) {
        return dispatcher.pending;
    }

    public static TaskHandler getHandler(TaskDispatcher dispatcher) {
        return dispatcher.handler;
    }

    public static void invoke(TaskDispatcher dispatcher, String name, DelayedTask task, Object[] args) {
        AdTaskMessage message = new AdTaskMessage(dispatcher);
        AdTaskMessage.setName(message, name);
        AdTaskMessage.setArgs(message, args);
        AdTaskMessage.setTask(message, task);
        synchronized (dispatcher.lock) {
            // The job returned by the message's execute is kept in pending under the lock.
            dispatcher.pending.add(message.execute(name, args));
        }
    }

    public static void track(TaskDispatcher dispatcher, AdTaskMessage message) {
        // Only calls the subclass's reset; the message argument plays no part.
        dispatcher.reset();
    }

    public static void untrack(TaskDispatcher dispatcher, DelayedTask task) {
        synchronized (dispatcher.lock) {
            // Removing the task from scheduled means later cancelTasks calls no longer see it.
            dispatcher.scheduled.remove(task);
        }
    }
}

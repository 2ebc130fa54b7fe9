/*
 * Singleton wrapping a four-thread scheduled pool that schedule uses for delayed jobs, while named
 * tasks go straight to the task's own execute.
 */
package com.renlara.sdk.other;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's background threads. Tasks and delayed jobs run on a pool of four daemon threads.
 */
public final class TaskExecutor {

    private static final int THREAD_COUNT = 4;

    private static TaskExecutor sInstance;

    private final ScheduledThreadPoolExecutor executor;

    private TaskExecutor() {
        final AtomicInteger threadCount = new AtomicInteger();
        executor = new ScheduledThreadPoolExecutor(THREAD_COUNT, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // Threads are named renlara-task-1, renlara-task-2 and so on, and they are
                // daemons, so they do not keep the process alive.
                Thread thread = new Thread(r, "renlara-task-" + threadCount.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public static synchronized TaskExecutor getInstance() {
        if (sInstance == null) {
            sInstance = new TaskExecutor();
        }
        return sInstance;
    }

    public void execute(String name, BaseTask task) {
        // Starts the task under the given name with an empty argument array rather than submitting
        // it to the pool.
        task.execute(name, new Object[0]);
    }

    public void schedule(Runnable job, long delayMillis) {
        // Negative delays are clamped to 0, so such a job runs as soon as a pool thread is free.
        executor.schedule(job, delayMillis < 0 ? 0 : delayMillis, TimeUnit.MILLISECONDS);
    }
}

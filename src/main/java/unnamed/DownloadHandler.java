package unnamed;

import com.renlara.sdk.other.DownloadManager;
import com.renlara.sdk.other.TaskJob;

import java.util.HashSet;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs DownloadTasks on two background threads. Waiting jobs start by priority, higher first, and
 * in submission order among equal priorities. A URL counts as taken from submission until its job
 * ends.
 */
public final class DownloadHandler {

	private static final int THREAD_COUNT = 2;

	private final DownloadManager manager;
	private final HashSet<String> activeUrls = new HashSet<String>();
	private final AtomicLong sequence = new AtomicLong();
	private final ThreadPoolExecutor executor;

	public DownloadHandler(DownloadManager manager) {
		this.manager = manager;
		final AtomicInteger threadCount = new AtomicInteger();
		this.executor = new ThreadPoolExecutor(THREAD_COUNT, THREAD_COUNT, 0L, TimeUnit.MILLISECONDS,
				new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r, "renlara-download-" + threadCount.incrementAndGet());
						thread.setDaemon(true);
						return thread;
					}
				});
	}

	/**
	 * Tells whether a job for this URL is running or waiting.
	 */
	public final boolean isRunning(String url) {
		synchronized (activeUrls) {
			return activeUrls.contains(url);
		}
	}

	/**
	 * Queues a DownloadTask for url. args are the task's {Context, url, file name, retry count}.
	 */
	public final void execute(int priority, String url, Object[] args) {
		TaskJob job = new TaskJob(new DownloadTask(manager), url, args);
		synchronized (activeUrls) {
			activeUrls.add(url);
		}
		executor.execute(new PrioritizedJob(priority, sequence.getAndIncrement(), url, job));
	}

	private void release(String url) {
		synchronized (activeUrls) {
			activeUrls.remove(url);
		}
	}

	private final class PrioritizedJob implements Runnable, Comparable<PrioritizedJob> {
		private final int priority;
		private final long order;
		private final String url;
		private final Runnable job;

		PrioritizedJob(int priority, long order, String url, Runnable job) {
			this.priority = priority;
			this.order = order;
			this.url = url;
			this.job = job;
		}

		@Override
		public void run() {
			try {
				job.run();
			} finally {
				release(url);
			}
		}

		@Override
		public int compareTo(PrioritizedJob other) {
			if (priority != other.priority) {
				return priority > other.priority ? -1 : 1;
			}
			return Long.compare(order, other.order);
		}
	}
}

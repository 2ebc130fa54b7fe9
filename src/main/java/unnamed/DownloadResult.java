package unnamed;

import com.renlara.sdk.other.DownloadManager;

/**
 * Outcome of reading one download body: the bytes now on disk, and whether the task was stopped
 * before the body ended.
 */
public final class DownloadResult {

	public final long size;
	public final boolean stopped;

	/**
	 * The manager argument is not kept.
	 */
	public DownloadResult(DownloadManager manager, long size, boolean stopped) {
		this.size = size;
		this.stopped = stopped;
	}
}

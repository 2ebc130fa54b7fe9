/*
 * Singleton that groups tracking events into batches and sends them as command 103 requests.
 * flushPendingReports moves pendingReports into a ReportBatch. Batches that finally fail are
 * merged into savedReports and written to storage under a fixed key. loadSavedReports restores
 * that list, and it or onTaskEvent schedules ResumeReportTask to send it again. Code that changes
 * savedReports locks on the list itself.
 */
package unnamed;

import android.content.Context;

import com.renlara.sdk.other.CommandRequest;
import com.renlara.sdk.other.ObjectDataStore;
import com.renlara.sdk.other.ReportBatch;
import com.renlara.sdk.other.TaskExecutor;
import com.renlara.sdk.other.TrackingEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * 负责发送列表
 * 
 */
public final class ReportManager extends BaseRequestManager {

	private static ReportManager instance;

	public static synchronized ReportManager getInstance() {
		if (instance == null) {
			instance = new ReportManager();
		}
		return instance;
	}
	/** 保存对象的类 **/
	private ObjectDataStore storage = new ObjectDataStore();
	/**
	 * 待发送的报告的列表
	 */
	public List<TrackingEvent> pendingReports = new ArrayList<TrackingEvent>();
	/**
	 * 保存下来、等待重新发送的报告
	 */
	List<TrackingEvent> savedReports = new ArrayList<TrackingEvent>();

	/**
	 * 发送一批报告
	 * 
	 * @param delay
	 *            延迟
	 * @param context
	 *            Context
	 * @param report
	 *            ReportBatch
	 */
	void sendReport(int delay, Context context, ReportBatch report) {
		CommandRequest request = new CommandRequest((short) 103, (byte) 1);
		request.setPayload(context, report);
		// The callback holds this same batch object, so retries resend the same events and share
		// its retryCount.
		executeRequestWithCode(context, request, delay, new ReportSendCallback(this, context, report));
	}

	/**
	 * 添加到广告数据发送错误对列中
	 * 
	 * @param context
	 *            Context
	 * @param batch
	 *            ReportBatch
	 */
	void mergeReports(Context context, ReportBatch batch) {
		synchronized (savedReports) {
			// The loop walks backwards while appending, so batch events [a, b, c] are saved as c,
			// b, a. Events already saved are skipped by contains, which uses TrackingEvent's
			// equals.
			for (int i = batch.events.size() - 1; i >= 0; i--) {
				TrackingEvent event = batch.events.get(i);
				if (!this.savedReports.contains(event)) {// 如果不包含这个事件
					this.savedReports.add(event);
				}
			}
			// The list is saved at once, so a failed batch survives a restart. The context is then
			// stored as lastParams.
			this.saveReports(context);
			this.setLastParams(context);
		}

	}

	public final synchronized void loadSavedReports(Context context) {
		savedReports = storage.loadList(context, "com.renlara.report", TrackingEvent.class);
		if (savedReports.size() > 0) {
			resumeReports(context);
		}
	}

	private synchronized void resumeReports(Context context) {
		TaskExecutor.getInstance().execute("resumeReport", new ResumeReportTask(this, context));

	}

	public final void flushPendingReports(Context context) {
		if (pendingReports.size() > 0) {// 有待发送数据
			ReportBatch batch = new ReportBatch();
			// Copying and clearing under the list's lock means the batch holds exactly the events
			// that were removed.
			synchronized (pendingReports) {
				batch.events = new ArrayList<TrackingEvent>(pendingReports);
				pendingReports.clear();
			}
			sendReport(0, context, batch);
		}

	}

	synchronized void saveReports(Context context) {
		storage.save(context, "com.renlara.report", savedReports);
	}

	@Override
	protected final void onTaskEvent(Object... eventParams) {
		// Expects a Context as the first argument.
		resumeReports((Context) eventParams[0]);
	}

	private ReportManager() {
	}
}

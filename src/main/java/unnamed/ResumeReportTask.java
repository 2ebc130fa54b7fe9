/*
 * Background task that moves all saved reports into a new batch and sends it. Under the list's
 * lock it copies and clears savedReports, stores the now-empty list, and then sends the copy with
 * no delay.
 */
package unnamed;

import android.content.Context;

import com.renlara.sdk.other.BaseTask;
import com.renlara.sdk.other.ReportBatch;
import com.renlara.sdk.other.TrackingEvent;

import java.util.ArrayList;
import java.util.List;

final class ResumeReportTask extends BaseTask {
	private ReportManager manager;
	private final Context context;

	ResumeReportTask(ReportManager manager, Context context) {
		super();
		this.manager = manager;
		this.context = context;
	}

	@Override
	public final Object doInBackground(Object... params) {
		synchronized (this.manager.savedReports) {
			List<TrackingEvent> list = new ArrayList<TrackingEvent>(
					this.manager.savedReports);
			this.manager.savedReports.clear();
			// After this save, the stored list no longer holds these events. They come back only
			// if ReportSendCallback merges the batch again.
			this.manager.saveReports(this.context);
			if (list.size() > 0) {
				ReportBatch batch = new ReportBatch();
				batch.events = list;
				this.manager.sendReport(0, context, batch);
			}
		}
		return null;
	}

}

/*
 * Retry rule for one report batch. A server error status or an unmatched exception raises the
 * batch's retryCount and resends the batch after 5000 while the count stays below 3; after that
 * the batch is merged into the saved reports. A RequestException or ServerException is merged at
 * once, without retrying. Success does nothing.
 */
package unnamed;

import android.content.Context;

import com.renlara.sdk.other.ReportBatch;
import com.renlara.sdk.other.RequestCallback;
import com.renlara.sdk.other.RequestException;
import com.renlara.sdk.other.ResponsePacket;
import com.renlara.sdk.other.ResponseStatus;
import com.renlara.sdk.other.ServerException;

final class ReportSendCallback extends RequestCallback {
	private ReportManager manager;
	private final Context context;
	private final ReportBatch batch;

	ReportSendCallback(ReportManager manager, Context context,
			ReportBatch batch) {
		super();
		this.manager = manager;
		this.context = context;
		this.batch = batch;
	}

	@Override
	public final void onResponseError(Object key, ResponsePacket packet,
			ResponseStatus errorCode) {

		batch.retryCount++;
		// Example: the first error makes the count 1 and resends, the second makes it 2 and
		// resends, and the third makes it 3 and merges. A batch is sent at most three times.
		if (batch.retryCount < 3) {
			this.manager.sendReport(5000, this.context, batch);
		} else {
			this.manager.mergeReports(this.context, batch);
		}

	}

	@Override
	public final void onSuccess(Object data, ResponsePacket packet, Object metadata) {

	}

	@Override
	public final void onFailure(Exception ex) {
		if (ex instanceof RequestException) {
			this.manager.mergeReports(this.context, this.batch);
		} else if (ex instanceof ServerException) {
			this.manager.mergeReports(this.context, this.batch);
		} else {
			batch.retryCount++;
			if (batch.retryCount < 3) {
				this.manager.sendReport(5000, this.context,
						batch);
			} else {
				this.manager.mergeReports(this.context, this.batch);
			}
		}
	}
}

/*
 * Background task that calls activate on the given SDK instance with the stored context and
 * returns null.
 */
package unnamed;

import android.content.Context;

import com.renlara.sdk.other.RenlaraSdk;
import com.renlara.sdk.other.BaseTask;

public final class StartupTask extends BaseTask {
	private final Context context;
	private RenlaraSdk manager;

	public StartupTask(RenlaraSdk manager, Context context) {
		this.manager = manager;
		this.context = context;
	}

	@Override
	public final Object doInBackground(Object... params) {
		this.manager.activate(this.context);
		return null;
	}

}

/*
 * On each broadcast, it checks the active network. Only when one is connected and the owner holds
 * saved parameters does it call the owner's onTaskEvent with those parameters.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * When a network connects, hands the owner's last parameters back to it.
 */
public final class NetworkChangeReceiver extends BroadcastReceiver {

	private BaseRequestManager owner;

	public NetworkChangeReceiver(BaseRequestManager owner) {
		this.owner = owner;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated the same as having no active network.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info != null && info.isConnected() && this.owner.lastParams != null) {
			this.owner.onTaskEvent(this.owner.lastParams);
		}
	}
}

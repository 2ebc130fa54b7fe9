package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlara.sdk.other.RenlaraSdk;
import com.renlara.sdk.other.DeviceUtils;

/**
 * On each connectivity broadcast, passes the current network type to setVersionCode. The byte
 * argument of the public constructor is ignored.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {

	private RenlaraSdk manager;

	private ConnectivityReceiver(RenlaraSdk manager) {
		this.manager = manager;
	}

	public ConnectivityReceiver(RenlaraSdk manager, byte unused) {
		this(manager);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		RenlaraSdk.setVersionCode(this.manager, DeviceUtils.getNetworkType(context));
	}

}

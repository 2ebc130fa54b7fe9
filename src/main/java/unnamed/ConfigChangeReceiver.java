/*
 * Each broadcast, whatever its action, reads the current network type from DeviceUtils. It passes
 * that type to RenlaraSdk.setVersionCode together with the manager given at construction.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlara.sdk.other.RenlaraSdk;
import com.renlara.sdk.other.DeviceUtils;

/**
 * On each configuration-change broadcast, passes the current network type to setVersionCode.
 */
public final class ConfigChangeReceiver extends BroadcastReceiver {

	private RenlaraSdk manager;

	public ConfigChangeReceiver(RenlaraSdk manager) {
		this.manager = manager;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		RenlaraSdk.setVersionCode(this.manager, DeviceUtils.getNetworkType(context));
	}

}

package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.renlara.sdk.other.DeviceUtils;
import com.renlara.sdk.other.KeyInfo;
import com.renlara.sdk.other.RenlaraSdk;
import com.renlara.sdk.other.ReportSender;

/**
 * Applies the server's replies to the client-ID request: stores the issued client ID, or renews
 * the keys after a key error.
 */
public final class ClientKeyStore {

	private static final String REGISTRATION_ID = "renlara_id";

	private ClientKeyStore() {
	}

	/**
	 * Keeps the client ID as the registration id and as the request token, then sends the
	 * device info.
	 */
	public static void saveKeys(Context context, KeyInfo key) {
		if (key == null || TextUtils.isEmpty(key.clientId)) {
			return;
		}
		DeviceUtils.writePref(context, context.getPackageName(), REGISTRATION_ID, key.clientId);
		RenlaraSdk.getInstance().setCustomId(key.clientId);
		ReportSender.sendInit(ReportSender.getInstance(), context);
	}

	/**
	 * Switches to the public key the server sent, with new key pairs.
	 */
	public static void updatePublicKey(KeyInfo key) {
		if (key != null && !TextUtils.isEmpty(key.publicKey)) {
			RenlaraSdk.getInstance().initKeys(key.publicKey);
		}
	}

	/**
	 * Makes new key pairs with the current public key.
	 */
	public static void resetSecretKey() {
		RenlaraSdk sdk = RenlaraSdk.getInstance();
		String publicKey = sdk.getPublicKey();
		if (!TextUtils.isEmpty(publicKey)) {
			sdk.initKeys(publicKey);
		}
	}
}

package unnamed;

import android.content.Context;
import android.util.Log;

import com.renlara.sdk.other.KeyInfo;
import com.renlara.sdk.other.ReportSender;
import com.renlara.sdk.other.RequestCallback;
import com.renlara.sdk.other.ResponsePacket;
import com.renlara.sdk.other.ResponseStatus;

/**
 * Handles the reply to ReportSender's client-ID request. It saves the keys on success and
 * resends after key errors.
 */
public final class ClientIdCallback extends RequestCallback {

	private final Context context;
	private ReportSender sender;

	public ClientIdCallback(ReportSender sender, Context context) {
		super(KeyInfo.class);
		this.sender = sender;
		this.context = context;
	}

	@Override
	public final void onResponseError(Object data, ResponsePacket packet,
			ResponseStatus errorCode) {

		KeyInfo key = (KeyInfo) data;

		// Key errors raise the sender's retryCount and resend. No limit is checked in this
		// callback.
		if (errorCode == ResponseStatus.INVALID_PUBLIC_KEY) {

			this.sender.retryCount++;

			ClientKeyStore.updatePublicKey(key);

			this.sender.requestClientId(this.context);

		} else if (errorCode == ResponseStatus.INVALID_SECRET_KEY
				|| errorCode == ResponseStatus.WEAK_SECRET_KEY) {
			
			this.sender.retryCount++;
			ClientKeyStore.resetSecretKey();
			this.sender.requestClientId(this.context);
		} else if (errorCode == ResponseStatus.INVALID_PLATFORM_ID) {
			Log.w("警告", "无效的PLATFORM ID，请检查配置文件。");
		} else if (packet.status == ResponseStatus.INVALID_PACKAGE_NAME) {
			Log.w("警告", "PLATFORM ID错误，请检查配置文件。");
		} else {
			Log.e("错误", "请求Client ID错误。");
		}

	}

	@Override
	public final void onSuccess(Object data, ResponsePacket packet, Object metadata) {
		KeyInfo key = (KeyInfo) data;

		// Success resets the retry counter, then stores the keys.
		this.sender.retryCount = 0;
		ClientKeyStore.saveKeys(this.context, key);
	}

}

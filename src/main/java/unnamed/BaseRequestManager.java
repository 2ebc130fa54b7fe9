/*
 * Base class for managers that send CommandRequests through the shared static currentTask.
 * executeRequest and executeRequestWithCode pack the context, request and callback into a
 * three-element array, and RetryingRequestTask reads that array by index. buildRequest assembles
 * the key-request body from the SDK singleton's public key and key pairs plus an encrypted,
 * Base64-encoded client-info payload. registerConnectivity and unregisterConnectivity manage one
 * NetworkChangeReceiver. Subclasses override onTaskEvent and store arguments through
 * setLastParams.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.renlara.sdk.other.RenlaraSdk;
import com.renlara.sdk.other.CommandRequest;
import com.renlara.sdk.other.ClientInfo;
import com.renlara.sdk.other.DeviceUtils;
import com.renlara.sdk.other.Encryptor;
import com.renlara.sdk.other.JsonUtils;
import com.renlara.sdk.other.KeyInfo;
import com.renlara.sdk.other.RequestCallback;

public abstract class BaseRequestManager {
	Object[] lastParams;
	private NetworkChangeReceiver connectivityReceiver;
	/**
	 * Shared by every subclass. While it is null, both execute methods drop their request without
	 * any notice.
	 */
	public static RetryingRequestTask<?> currentTask;
	
	/**
	 * 获取这个请求
	 * 
	 * @param context
	 */
	protected static KeyInfo buildRequest(Context context) {
		KeyInfo request = new KeyInfo();
		request.publicKey = RenlaraSdk.getInstance().getPublicKey();
		request.keyPairs = RenlaraSdk.getInstance().getKeyPairs();
		ClientInfo info = new ClientInfo();
		info.renlaraId = RenlaraSdk.getInstance().getRegistrationId();
		info.packageName = RenlaraSdk.getInstance().getPackageName();
		info.deviceId = DeviceUtils.getDeviceId(context);

		try {
			String json = JsonUtils.toJson(info);
			// The client-info JSON is encrypted and then Base64-encoded with NO_WRAP, so the
			// payload has no line breaks. If any step throws, the stack trace is printed and the
			// request is returned without a payload.
			request.setPayload(new String(
					android.util.Base64.encode(Encryptor.encrypt(json.getBytes()),
							android.util.Base64.NO_WRAP)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return request;
	}
	/**
	 * 注册网络监视器
	 * 
	 * @param context
	 */
	public synchronized void registerConnectivity(Context context) {
		// The receiver object is reused across calls. Any exception from registration is
		// swallowed, so a failed registration leaves no sign.
		if (connectivityReceiver == null) {
			connectivityReceiver = new NetworkChangeReceiver(this);
		}
		try {
			IntentFilter intFilter = new IntentFilter();
			intFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

			context.registerReceiver(connectivityReceiver, intFilter);
		} catch (Exception e) {
		}

	}

	/**
	 * 取消 网络监视器
	 * 
	 * @param context
	 */
	public synchronized void unregisterConnectivity(Context context) {
		try {
			if (connectivityReceiver != null) {
				context.unregisterReceiver(connectivityReceiver);
				// The reference is cleared only after a successful unregister, so after a failure
				// a later call can try again.
				connectivityReceiver = null;
			}
		} catch (Exception e) {
		}
	}
	/**
	 * 处理有一些额外参数任务
	 * @param context
	 * @param request
	 * @param requestCode
	 * @param callback
	 */
	@SuppressWarnings("unchecked")
	protected <T> void executeRequestWithCode(Context context,
			CommandRequest request, int requestCode, RequestCallback<T> callback) {
		if (currentTask != null) {
			// The order is fixed: RetryingRequestTask.doInBackground casts params[0] to Context,
			// params[1] to CommandRequest and params[2] to the callback.
			Object[] params = new Object[3];
			params[0] = context;
			params[1] = request;
			params[2] = callback;
			// requestCode is passed as the first argument of executeDelayed.
			// ReportManager.sendReport passes its delay here, which is 0 or 5000 in this code.
			currentTask.executeDelayed(requestCode,
					null, params);
			
		}
	}
	/**
	 * 处理一次上传任务
	 * @param context
	 * @param request
	 * @param callback
	 */
	@SuppressWarnings("unchecked")
	protected <T> void executeRequest(Context context,
			CommandRequest request, RequestCallback<?> callback) {
		if (currentTask != null) {
			Object[] params = new Object[3];
			params[0] = context;
			params[1] = request;
			params[2] = callback;
			currentTask.execute(null, params);
			
		}
	}

	protected void onTaskEvent(Object... eventParams) {
	}

	protected void setLastParams(Object... params) {
		this.lastParams = params;
	}
}

/*
 * Runs one command request on a worker thread and reports the outcome to its callback.
 * doInBackground activates the SDK, stamps the current token on the request, lets the callback
 * prepare it, sends it, and returns an array whose first element is a code: 1 success, 2 error
 * status, 3 exception, 4 client ID still invalid. onPostExecute dispatches on that code. On
 * INVALID_CLIENT_ID, requestWithRetry asks for new keys with command 101 and then executes the
 * original params again.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.renlara.sdk.other.RenlaraSdk;
import com.renlara.sdk.other.BaseTask;
import com.renlara.sdk.other.CommandRequest;
import com.renlara.sdk.other.DataParseException;
import com.renlara.sdk.other.JsonUtils;
import com.renlara.sdk.other.KeyInfo;
import com.renlara.sdk.other.RequestCallback;
import com.renlara.sdk.other.RequestException;
import com.renlara.sdk.other.ResponsePacket;
import com.renlara.sdk.other.ResponseStatus;
import com.renlara.sdk.other.ServerConfig;
import com.renlara.sdk.other.ServerException;

import java.io.IOException;

public final class RetryingRequestTask<T> extends BaseTask {
	/**
	 * Counts key-request attempts across recursive calls to requestWithRetry. Once it is above 3,
	 * doInBackground reports code 4.
	 */
	private int retryCount;

	@Override
	public final Object doInBackground(Object... params) {
		Context context = (Context) params[0];
		RenlaraSdk.getInstance().activate(context);
		CommandRequest request = (CommandRequest) params[1];
		request.setToken(RenlaraSdk.getInstance().getToken());
		RequestCallback<T> callback = (RequestCallback<T>) params[2];
		callback.prepareRequest(context, request);
		try {
			ResponsePacket packet = ServerConfig.getInstance().send(context, request);
			if (packet.status == ResponseStatus.SUCCESS) {
				// The body is parsed into the callback's responseType. handleInBackground also
				// runs here on the worker, and its result becomes results[4], which is passed to
				// onSuccess.
				T datum = JsonUtils.fromJson(packet.getBody(),
						callback.responseType);
				Object responseData = callback.handleInBackground(datum, packet);

				return new Object[] { 1, callback, datum, packet, responseData };
			} else if (packet.status == ResponseStatus.INVALID_CLIENT_ID) {
				// An invalid client ID resets the token and re-requests keys. The original request
				// is re-run from requestWithRetry. This call then returns null, so onPostExecute
				// does nothing unless the retry limit was passed or the key request failed for good.
				RenlaraSdk.getInstance().resetToken();// 重置状态

				requestWithRetry(context, params);
				// Example: if every key request throws, requestWithRetry runs with the count at 0,
				// 1, 2 and 3 and stops once it reaches 4. This branch then resets the count and
				// returns code 4.
				if (this.retryCount > 3) {// 遍历执行次数，最多三次
					this.retryCount = 0;
					return new Object[] { 4, callback };// 所有措施之后仍然无效就
														// 返回错误
				}
			} else {
				// Error replies still have their body parsed, so onResponseError gets typed data;
				// ClientIdCallback, for instance, reads KeyInfo from it.
				T datum = JsonUtils.fromJson(packet.getBody(),
						callback.responseType);
				return new Object[] { 2, callback, datum, packet };
			}
		} catch (RequestException requestException) {
			// Every exception becomes code 3 with the original object, so callbacks such as
			// AdPrepareCallback can map it by type.
			return new Object[] { 3, callback, requestException };
		} catch (DataParseException parseException) {
			return new Object[] { 3, callback, parseException };
		} catch (IOException e) {
			return new Object[] { 3, callback, e };
		} catch (Exception e) {
			Log.w("dj error:", "" + e.getClass().getName() + ":"
					+ e.getMessage());
			return new Object[] { 3, callback, e };
		}
		// Reached only from the INVALID_CLIENT_ID branch while the count is still within the
		// limit.
		return null;
	}

	@Override
	public final void onPostExecute(Object result, String tag) {
		// A null result calls no callback; any new execution started by requestWithRetry reports
		// separately.
		if (result != null) {
			Object[] results = (Object[]) result;
			int state = (Integer) results[0];
			RequestCallback<T> callback = (RequestCallback<T>) results[1];
			if (1 == state) {
				// 执行成功
				callback.onSuccess(results[2], (ResponsePacket) results[3], results[4]);

			} else if (2 == state) {
				// 服务器返回了错误状态
				callback.onResponseError(results[2], (ResponsePacket) results[3],
						((ResponsePacket) results[3]).status);
			} else if (3 == state) {
				// 请求过程出现异常
				callback.onFailure((Exception) results[2]);
			} else if (4 == state) {
				// 多次重试后Client ID仍然无效
				callback.onFailure(new ServerException(-3, "服务器异常。"));
			}

		}
	}

	private synchronized void requestWithRetry(Context context, Object... params) {
		// If the SDK reports a changed token, the original params are executed again at once and
		// no key request is made.
		if (RenlaraSdk.getInstance().isTokenChanged()) {
			// 执行再一轮！
			execute((String) null, params);
		} else if (this.retryCount <= 3) {
			CommandRequest request = new CommandRequest((short) 101, (byte) 0);
			request.setPayload(context, BaseRequestManager.buildRequest(context));

			try {
				ResponsePacket packet = ServerConfig.getInstance().send(context, request);

				if (packet.status == ResponseStatus.SUCCESS) {
					this.retryCount = 0;
					// On success the keys are saved and the count is reset before the original
					// request runs again.
					ClientKeyStore.saveKeys(context, packet.parseBody(KeyInfo.class));
					execute((String) null, params);
				} else if (packet.status == ResponseStatus.INVALID_PUBLIC_KEY) {
					this.retryCount++;
					ClientKeyStore.updatePublicKey(packet.parseBody(KeyInfo.class));
					// This recursion is bounded because each step adds 1 and the branch is entered
					// only while the count is 3 or less.
					requestWithRetry(context, params);
				} else if (packet.status == ResponseStatus.INVALID_SECRET_KEY
						|| packet.status == ResponseStatus.WEAK_SECRET_KEY) {
					this.retryCount++;
					ClientKeyStore.resetSecretKey();
					requestWithRetry(context, params);
				} else if (packet.status == ResponseStatus.INVALID_PLATFORM_ID) {
					// Configuration errors are logged, and the original request is not re-run.
					// The count is put past the limit, so its callback gets the failure.
					Log.w("警告", "无效的PLATFORM ID，请检查配置文件。");
					this.retryCount = 4;
				} else if (packet.status == ResponseStatus.INVALID_PACKAGE_NAME) {
					Log.w("警告", "PLATFORM ID错误，请检查配置文件。");
					this.retryCount = 4;
				} else {
					Log.e("错误", "请求Client ID错误。");
					this.retryCount = 4;
				}
			} catch (Exception e) {
				// Any exception, including one from parseBody or saveKeys, counts as a failed
				// attempt and retries.
				this.retryCount++;
				requestWithRetry(context, params);
			}
		}
	}
}

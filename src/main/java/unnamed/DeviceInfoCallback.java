/*
 * Attaches device information to an outgoing request. Just before sending, RetryingRequestTask
 * calls prepareRequest, which wraps the collector's data in a DeviceInfoPayload and sets it as the
 * request payload. The reply has no effect because onSuccess is empty.
 */
package unnamed;

import android.content.Context;

import com.renlara.sdk.other.CommandRequest;
import com.renlara.sdk.other.DeviceInfoCollector;
import com.renlara.sdk.other.DeviceInfoPayload;
import com.renlara.sdk.other.ReportSender;
import com.renlara.sdk.other.RequestCallback;
import com.renlara.sdk.other.ResponsePacket;

/**
 * 在请求中附带设备信息
 * 
 */
public final class DeviceInfoCallback extends RequestCallback {

	/**
	 * 初始化请求CallBack
	 * 
	 * @param sender
	 *            ReportSender
	 */
	public DeviceInfoCallback(ReportSender sender) {

	}

	@Override
	public final void onSuccess(Object data, ResponsePacket packet, Object metadata) {

	}

	@Override
	public final void prepareRequest(Context context, CommandRequest request) {
		DeviceInfoPayload info = new DeviceInfoPayload();
		DeviceInfoCollector instance = DeviceInfoCollector.getInstance();
		
		info.deviceInfo = instance.collect(context);

		request.setPayload(context, info);
	}
}

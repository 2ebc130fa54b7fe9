/*
 * Handles the reply to a popup-ad request by updating the AdManager holder's state and notifying
 * an optional popup listener. handleInBackground runs on the worker thread inside
 * RetryingRequestTask. It takes the first ad from the response, tracks a fetch event, adds a
 * filter for the ad's taskId, and loads the ad's icon and picture bitmaps. onSuccess runs
 * afterwards: it sets state 3 and calls onSucceed only when the picture bitmap loaded, and
 * otherwise sets state 4 and reports NO_AD_DATA. Server error statuses and exceptions set state 4
 * and report a matching error code.
 */
package unnamed;

import android.accounts.NetworkErrorException;
import android.content.Context;

import com.renlara.sdk.RenlaraPopupAdListener;
import com.renlara.sdk.other.AdManager;
import com.renlara.sdk.other.AdResponse;
import com.renlara.sdk.other.RenlaraSdk;
import com.renlara.sdk.other.DataParseException;
import com.renlara.sdk.other.ErrorCode;
import com.renlara.sdk.other.EventTracker;
import com.renlara.sdk.other.EventType;
import com.renlara.sdk.other.ImageLoader;
import com.renlara.sdk.other.RequestCallback;
import com.renlara.sdk.other.ResponsePacket;
import com.renlara.sdk.other.ResponseStatus;
import com.renlara.sdk.other.TrackingEvent;

import java.io.IOException;

public final class AdPrepareCallback extends RequestCallback {
	private final RenlaraPopupAdListener popupListener;
	private final Context appContext;
	private AdManager adHolder;


	public AdPrepareCallback(AdManager adHolder, RenlaraPopupAdListener popupListener, Context context) {
		super(AdResponse.class);
		this.adHolder = adHolder;
		this.popupListener = popupListener;
		this.appContext = context;
	}

	@Override
	public final void onResponseError(Object data, ResponsePacket packet,
			ResponseStatus errorCode) {
		// Any server error status sets state 4 before the listener is told RESPONSE_ERROR; the
		// parsed data and packet are not used.
		AdManager.setState(this.adHolder, 4);
		if (this.popupListener != null) {
			this.popupListener.onError(ErrorCode.RESPONSE_ERROR.code,
					ErrorCode.RESPONSE_ERROR.message);
		}

	}

	@Override
	public final Object handleInBackground(Object data, ResponsePacket packet) {
		AdResponse response = (AdResponse) data;
		// onSuccess repeats this check. A holder moved to state 5 while the request was running
		// has its ad left unchanged and gets no listener call.
		if (AdManager.getState(this.adHolder) == 5) {
			// 状态为5时忽略此次结果
			return null;
		}
		if (response != null) {
			if (response.ads != null && !response.ads.isEmpty()) {
				// remove(0) takes only the first ad out of the list. A null or empty list leaves
				// the holder's earlier ad in place, and onSuccess then judges that ad.
				AdManager.setAd(this.adHolder, response.ads.remove(0));

				TrackingEvent event = new TrackingEvent(
						EventType.AD_FETCHED.code,
						AdManager.getAd(this.adHolder).adToken);
				EventTracker.track(appContext, event,
						AdManager.getAd(adHolder).adBillingMode.intValue());
				RenlaraSdk.getInstance().addFilter(AdManager.getAd(this.adHolder).taskId,
						false);
				// Both bitmaps are assigned here on the background thread, so onSuccess already
				// sees them when it checks adBitmap.
				AdManager.getAd(this.adHolder).iconBitmap = ImageLoader.getInstance()
						.loadBitmap(AdManager.getAd(this.adHolder).appIconUrl, true);
				AdManager.getAd(this.adHolder).adBitmap = ImageLoader.getInstance()
						.loadBitmap(AdManager.getAd(this.adHolder).pictureUrl, true);
				// Only the picture counts as downloaded. A failed icon load blocks neither this
				// event nor success.
				if (AdManager.getAd(this.adHolder).adBitmap != null) {
					event = new TrackingEvent(
							EventType.AD_RES_DOWNLOADED.code,
							AdManager.getAd(this.adHolder).adToken);
					EventTracker.track(appContext, event,
							AdManager.getAd(adHolder).adBillingMode.intValue());
				}
			}
		}
		return null;
	}

	@Override
	public final void onSuccess(Object data, ResponsePacket packet, Object metadata) {
		if (AdManager.getState(this.adHolder) == 5) {
			// 状态为5时忽略此次结果
			return;
		}
		// A success status from the server is not enough: with no ad or no picture bitmap, the
		// request still ends in NO_AD_DATA.
		if (AdManager.getAd(this.adHolder) != null && AdManager.getAd(this.adHolder).adBitmap != null) {
			AdManager.setState(this.adHolder, 3);

			if (this.popupListener != null) {
				this.popupListener.onSucceed();
			}
		} else {
			AdManager.setState(this.adHolder, 4);
			if (this.popupListener != null) {
				this.popupListener.onError(ErrorCode.NO_AD_DATA.code,
						ErrorCode.NO_AD_DATA.message);
			}
		}

	}

	@Override
	public final void onFailure(Exception ex) {
		AdManager.setState(this.adHolder, 4);
		if (this.popupListener != null) {
			// The checks run in order and the first match wins. Any exception not matched falls
			// through to UNKOWN.
			if (ex instanceof NetworkErrorException) {
				this.popupListener.onError(
						ErrorCode.NETWORK_DISCONNECTED.code,
						ErrorCode.NETWORK_DISCONNECTED.message);
			} else if (ex instanceof DataParseException) {
				this.popupListener.onError(ErrorCode.PARSE_DATA_ERROR.code,
						ErrorCode.PARSE_DATA_ERROR.message);
			} else if (ex instanceof IOException) {
				this.popupListener
						.onError(ErrorCode.NET_IO_ERROR.code,
								ErrorCode.NET_IO_ERROR.message);
			} else {
				this.popupListener.onError(ErrorCode.UNKOWN.code,
						ErrorCode.UNKOWN.message);
			}
		}
	}


}

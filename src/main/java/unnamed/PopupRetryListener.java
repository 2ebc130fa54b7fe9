/*
 * Wraps the app's popup listener and retries failed ad preparation. Success and a PREPARED error
 * both hand off to adHolder.onPrepared. A PREPARING error is passed straight through. Any other
 * error raises the holder's retry count and requests again with this wrapper as the listener,
 * until the limit is reached.
 */
package unnamed;

import android.content.Context;

import com.renlara.sdk.RenlaraPopupAdListener;
import com.renlara.sdk.other.AdManager;
import com.renlara.sdk.other.ErrorCode;

public final class PopupRetryListener implements
		RenlaraPopupAdListener {
	private AdManager adHolder;
	private final RenlaraPopupAdListener popupListener;
	private final Context appContext;

	public PopupRetryListener(AdManager adHolder, Context context,
			 RenlaraPopupAdListener popupListener) {
		this.adHolder = adHolder;
		this.appContext = context;
		this.popupListener = popupListener;
	}

	@Override
	public final void onError(int errorCode, String errorMsg) {
		if (errorCode == ErrorCode.PREPARED.code) {
			this.adHolder.onPrepared(
					this.appContext,
					this.popupListener);
		} else if (errorCode == ErrorCode.PREPARING.code) {
			if (this.popupListener != null) {
				this.popupListener.onError(ErrorCode.PREPARING.code, ErrorCode.PREPARING.message);
			}
		} else {
			AdManager.setRetryCount(this.adHolder, AdManager.getRetryCount(this.adHolder) + 1);
			// Example, starting from 0: the first error makes the count 1 and retries, the second
			// makes it 2 and retries, and the third makes it 3, resets it to 0 and forwards that
			// last error. So the app sees an error after three failed attempts.
			if (AdManager.getRetryCount(this.adHolder) < 3) {
				AdManager.requestAd(this.adHolder, this.appContext, this);
			} else {
				AdManager.setRetryCount(this.adHolder, 0);
				if (this.popupListener != null) {
					this.popupListener.onError(errorCode, errorMsg);
				}
			}
		}
	}

	@Override
	public final void onSucceed() {
		// The reset lets the next preparation start with a full three attempts.
		AdManager.setRetryCount(this.adHolder, 0);
		this.adHolder.onPrepared(this.appContext,
				this.popupListener);
	}
}

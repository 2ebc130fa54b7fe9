/*
 * Routes three broadcasts to the popup: the custom close action finishes the activity, screen-off
 * pauses the detail view's timer, and user-present resumes it. A null intent or any other action
 * does nothing.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlara.sdk.RenlaraPopupActivity;
import com.renlara.sdk.other.AdPopupView;
import com.renlara.sdk.other.PopupController;

/**
 * Closes the popup on the close action, and pauses or resumes its display timer when the screen
 * turns off or the user unlocks it.
 */
public final class PopupCloseReceiver extends BroadcastReceiver {

	private static final String ACTION_CLOSE = "com.renlara.popup.action.close";

	private final PopupController controller;
	private final RenlaraPopupActivity activity;

	public PopupCloseReceiver(PopupController controller, RenlaraPopupActivity activity) {
		this.controller = controller;
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent == null ? null : intent.getAction();
		if (ACTION_CLOSE.equals(action)) {
			this.activity.finish();
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			// The detail view is looked up on each broadcast and can be null, in which case the
			// timer call is skipped.
			AdPopupView view = PopupController.getDetailView(this.controller);
			if (view != null) {
				view.pauseTimer();
			}
		} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
			AdPopupView view = PopupController.getDetailView(this.controller);
			if (view != null) {
				view.resumeTimer();
			}
		}
	}
}

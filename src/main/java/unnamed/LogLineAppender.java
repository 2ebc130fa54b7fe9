/*
 * Runnable that appends one colored HTML line to the Logger's log view and scrolls its scroll view
 * to the bottom; does nothing while no log view is set.
 */
package unnamed;

import android.text.Html;

import com.renlara.sdk.other.Logger;

public final class LogLineAppender implements Runnable {

	private String message;
	private String color;

	public LogLineAppender(String msg, String color) {
		this.message = msg;
		this.color = color;
	}

	@Override
	public final void run() {
		if (Logger.getLogView() != null) {
			String html = "<font color=" + color + ">" + message + "</font><br>";
			Logger.getLogView().append(Html.fromHtml(html));
			if (Logger.getScrollView() != null) {
				Logger.getScrollView().scrollTo(0, Logger.getLogView().getHeight());
			}
		}
	}
}

/*
 * Exercises the popup ad path end to end: AdManager.show fetches an ad from a local AdServer and
 * opens RenlaraPopupActivity, and the activity's views, timers, clicks and broadcasts queue
 * TrackingEvents, which the tests count from ReportManager's pendingReports. Before each test the
 * SDK is pointed at the server through a system property and initialized, filters and events are
 * cleared, and AdManager's state is set to 0. popup() turns the last started intent into a real
 * activity and marks its window visible so the display timer runs. After each test, every activity
 * built here is destroyed unless it already is.
 */
package com.renlara.sdk.other;

import static com.renlara.sdk.other.EventType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renlara.sdk.RenlaraPopupActivity;
import com.renlara.sdk.RenlaraPopupAdListener;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;
import unnamed.Await;
import unnamed.HorizontalAdView;
import unnamed.ReportManager;
import unnamed.VerticalAdView;

@RunWith(RobolectricTestRunner.class)
public class PopupAdTest {
	static final String URL = "renlara.server.url", EXTRA = "com.renlara.extra.adDetailInfo";
	static AdServer server;
	final AdManager m = AdManager.getInstance();
	/**
	 * Every read or clear of this list here is made under synchronized (ev).
	 */
	final List<TrackingEvent> ev = ReportManager.getInstance().pendingReports;
	final List<ActivityController<RenlaraPopupActivity>> built = new ArrayList<>();
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Counts successes and keeps error codes in arrival order, so tests can assert exact error
	 * sequences.
	 */
	static class Rec implements RenlaraPopupAdListener {
		int ok;
		final List<Integer> err = new ArrayList<>();

		public void onSucceed() {
			ok++;
		}

		public void onError(int code, String msg) {
			err.add(code);
		}
	}

	/**
	 * Each call starts a new server on a free port; starting one and stopping it at once yields a
	 * URL that refuses connections.
	 */
	static AdServer start() throws IOException {
		return AdServer.start(0, Paths.get("stubs/adserver/catalogue.json"), Paths.get("stubs/adserver/files"));
	}

	@BeforeClass
	public static void startServer() throws IOException {
		server = start();
	}

	@AfterClass
	public static void stopServer() {
		System.clearProperty(URL);
		server.stop();
	}

	@Before
	public void setUp() {
		System.setProperty(URL, server.url());
		RenlaraSdk.getInstance().initialize(app);
		// Waits until the SDK reports a changed token before any show is attempted.
		Await.until("a client id", RenlaraSdk.getInstance()::isTokenChanged);
		block();
		synchronized (ev) {
			ev.clear();
		}
	}

	@After
	public void destroy() {
		for (ActivityController<RenlaraPopupActivity> c : built) {
			if (!c.get().isDestroyed()) {
				c.destroy();
			}
		}
	}

	/**
	 * Clears both the allowed and blocked lists, then blocks each given task id, so ads t1 and t2
	 * can be hidden one at a time; state 0 is restored each time, whereas state 3 makes show reuse
	 * the last ad without a request.
	 */
	void block(String... taskIds) {
		FilterLists f = RenlaraSdk.getInstance().getFilterLists();
		if (f != null) {
			f.allowed.clear();
			f.blocked.clear();
		}
		for (String id : taskIds) {
			RenlaraSdk.getInstance().addFilter(id, false);
		}
		AdManager.setState(m, 0);
	}

	long n(EventType type) {
		synchronized (ev) {
			// Counts the pending events whose code matches the type's code.
			return ev.stream().filter(e -> e.code == type.code).count();
		}
	}

	int duration(EventType type) {
		synchronized (ev) {
			// Takes the duration parameter of the last matching event; get() throws if none
			// matched.
			return (Integer) ev.stream().filter(e -> e.code == type.code).reduce((a, b) -> b).get().params.get("duration");
		}
	}

	static void idle(long ms) {
		// Advances the main looper's clock by ms and runs everything that falls due, without
		// waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The popup's views, for an ad fetched through AdManager.show; the ids given are blocked first. */
	VerticalAdView popup(String... blocked) {
		block(blocked);
		Rec r = new Rec();
		m.show(app, r);
		Await.until("the popup", () -> r.ok == 1);
		Intent intent = null;
		// Drains all started intents and keeps the last one that names a component, skipping
		// implicit intents started along the way.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
			intent = i.getComponent() != null ? i : intent;
		}
		// Clears the fetch events so the counts below start from the opened popup.
		synchronized (ev) {
			ev.clear();
		}
		built.add(Robolectric.buildActivity(RenlaraPopupActivity.class, intent).setup());
		View decor = built.get(built.size() - 1).get().getWindow().getDecorView();
		// as the window manager does once the window shows
		decor.getViewRootImpl().dispatchAppVisibility(true);
		idle(0);
		// Id 100 is the vertical layout; its parent also holds the horizontal layout under id 101.
		return decor.findViewById(100);
	}

	@Test
	public void showFetchesAdAndOpensPopup() {
		Rec r = new Rec();
		// A successful fetch must reset this retry count of 2 to 0.
		AdManager.setRetryCount(m, 2);
		m.show(app, r);
		// A second show while the first is still preparing fails at once with PREPARING.
		m.show(app, r);
		assertEquals(List.of(ErrorCode.PREPARING.code), r.err);
		Await.until("the popup", () -> r.ok == 1);
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(RenlaraPopupActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals("t1", ((AppInfo) popup.getParcelableExtra(EXTRA)).taskId);
		assertEquals(1, n(AD_FETCHED));
		assertEquals(1, n(AD_RES_DOWNLOADED));
		assertEquals(0, AdManager.getRetryCount(m));
		m.show(app, r);
		Await.until("the second popup", () -> r.ok == 2);
		assertEquals("t2", ((AppInfo) shadowOf(app).getNextStartedActivity().getParcelableExtra(EXTRA)).taskId);
		// Records the server's count for 102 before a show that must reuse the cached ad; the
		// count must be unchanged afterwards.
		int requests = server.requestCount(102);
		// With state 3, show succeeds synchronously: ok is already 3 right after the call, and t2
		// is shown again.
		AdManager.setState(m, 3);
		m.show(app, r);
		assertEquals(3, r.ok);
		assertEquals("t2", ((AppInfo) shadowOf(app).getNextStartedActivity().getParcelableExtra(EXTRA)).taskId);
		assertEquals(requests, server.requestCount(102));
	}

	@Test
	public void failuresAreRetriedTwiceThenReported() throws IOException {
		Rec r = new Rec();
		int requests = server.requestCount(102);
		// With both ads blocked, each show fails with NO_AD_DATA and costs 3 requests, one attempt
		// plus two retries: 3 after the first round and 6 after the second.
		for (int k = 1; k <= 2; k++) {
			block("t1", "t2");
			m.show(app, r);
			int errors = k;
			Await.until("an error", () -> r.err.size() == errors);
			assertEquals(requests + 3 * k, server.requestCount(102));
		}
		assertEquals(List.of(ErrorCode.NO_AD_DATA.code, ErrorCode.NO_AD_DATA.code), r.err);
		// Pointing the SDK at a stopped server turns the next show into NET_IO_ERROR.
		AdServer stopped = start();
		stopped.stop();
		System.setProperty(URL, stopped.url());
		m.show(app, r);
		Await.until("an I/O error", () -> r.err.size() == 3);
		assertEquals(ErrorCode.NET_IO_ERROR.code, (int) r.err.get(2));
		assertEquals(0, r.ok);
	}

	@Test
	public void popupIsVerticalInPortraitAndHorizontalInLandscape() {
		VerticalAdView vertical = popup();
		HorizontalAdView horizontal = (HorizontalAdView) ((View) vertical.getParent()).findViewById(101);
		assertEquals(View.GONE, horizontal.getVisibility());
		// Checks the layout background, the current picture, and a button drawable that changes
		// when pressed.
		showsPlaceholders(vertical, vertical.switcher.getCurrentView(), vertical.downloadButton);
		assertEquals(1, n(AD_SCREEN_OPEN));
		assertEquals(1, n(AD_DISPLAY_START));
		// In portrait the ad is square; after rotation the same LayoutParams must become wider and
		// shorter.
		android.view.ViewGroup.LayoutParams size = vertical.ad.getLayoutParams();
		int side = size.width;
		assertEquals(side, size.height);
		// Adding the land qualifier and sending a configuration change swaps to the horizontal
		// layout within the same activity.
		RuntimeEnvironment.setQualifiers("+land");
		built.get(0).configurationChange();
		assertEquals(View.GONE, vertical.getVisibility());
		showsPlaceholders(horizontal, horizontal.switcher.getCurrentView(), horizontal.downloadButton);
		assertTrue(size.width > side && size.height < side);
	}

	void showsPlaceholders(View layout, View picture, ImageView button) {
		assertEquals(View.VISIBLE, layout.getVisibility());
		assertNotNull(layout.getBackground());
		assertNotNull(((ImageView) picture).getDrawable());
		// normal is the drawable for the default state; after the pressed state is set, getCurrent
		// must return a different one, so the button has a distinct pressed image.
		Drawable states = button.getDrawable(), normal = states.getCurrent();
		states.setState(new int[] {android.R.attr.state_pressed});
		assertNotNull(normal);
		assertNotSame(normal, states.getCurrent());
	}

	@Test
	public void displayTimerTracksEndAndRotatesToNextAd() {
		VerticalAdView vertical = popup();
		// After 4000 ms of looper time the display has not ended; the next 1000 ms crosses the
		// 5000 ms mark and rotates to t2.
		idle(4000);
		assertEquals(0, n(AD_DISPLAY_END));
		idle(1000);
		Await.until("the next ad", () -> vertical.switcher.getDisplayedChild() == 1);
		assertEquals("t2", AdPopupView.getAdDetail(vertical.ad).taskId);
		// popup() cleared earlier events, so this one fetch belongs to the rotation, which also
		// started the second display.
		assertEquals(1, n(AD_FETCHED));
		assertEquals(2, n(AD_DISPLAY_START));
	}

	@Test
	public void clicksTrackOpenDownloadAndClose() {
		// With t1 blocked the popup shows t2, whose click opens its link in an ACTION_VIEW intent.
		RenlaraPopupActivity activity = (RenlaraPopupActivity) popup("t1").getContext();
		activity.findViewById(108).performClick();
		assertEquals(1, n(AD_CLICK));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/", view.getDataString());
		// The close broadcast finishes the activity once the looper runs.
		app.sendBroadcast(new Intent("com.renlara.popup.action.close"));
		idle(0);
		assertTrue(activity.isFinishing());

		activity = (RenlaraPopupActivity) popup().getContext();
		// This click starts no activity; together with 110 and 111 it counts three clicks, after
		// which the repository knows com.example.app1.
		activity.findViewById(107).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.findViewById(110).performClick();
		activity.findViewById(111).performClick();
		assertEquals(3, n(AD_CLICK));
		assertNotNull(AdRepository.getInstance().findAdByPackage(activity, "com.example.app1"));
		// 113 finishes the popup directly.
		activity.findViewById(113).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void destroyTracksShownAndOpenTime() throws InterruptedException {
		popup();
		Thread.sleep(300);
		// Walking the lifecycle to destroy records both durations; the real 300 ms sleep counts,
		// and screen-open time is at least display time.
		built.get(0).pause().stop().destroy();
		assertTrue(duration(AD_DISPLAY_END) >= 300);
		assertTrue(duration(AD_SCREEN_CLOSED) >= duration(AD_DISPLAY_END));
	}

	@Test
	public void debugLinesReachLogView() {
		TextView text = new TextView(app);
		ScrollView scroll = new ScrollView(app);
		scroll.addView(text);
		try {
			// The log view is reset in finally so later tests do not write into this TextView.
			Logger.setLogView(text, scroll);
			Logger.debug(this, "x=", "<1>");
			idle(0);
		} finally {
			Logger.setLogView(null, null);
		}
		// The caller's simple class name prefixes the line, the parts are joined without
		// separators, and a newline ends the line.
		assertEquals("PopupAdTest: x=<1>\n", text.getText().toString());
	}

	@Test
	public void failedNextFetchFallsBackToFifteenSeconds() throws Exception {
		AdPopupView view = popup().ad;
		// A negative delay falls back to 15000, while zero is kept as given.
		AdPopupView.setAutoCloseDelay(view, -1);
		assertEquals(15000, AdPopupView.getAutoCloseDelay(view));
		AdPopupView.setAutoCloseDelay(view, 0);
		assertEquals(0, AdPopupView.getAutoCloseDelay(view));
		// With a dead server the next-ad fetch at the 5000 ms mark fails, and the delay becomes
		// 15000.
		AdServer stopped = start();
		stopped.stop();
		System.setProperty(URL, stopped.url());
		idle(5000);
		Await.until("the fallback delay", () -> AdPopupView.getAutoCloseDelay(view) == 15000);
		// Another 14000 ms of looper time plus a short real wait bring exactly one display end;
		// one more second brings the second.
		idle(14000);
		Thread.sleep(300);
		idle(0);
		assertEquals(1, n(AD_DISPLAY_END));
		idle(1000);
		Await.until("the second display end", () -> n(AD_DISPLAY_END) == 2);
	}

	@Test
	public void screenOffPausesTimerAndItsTimeIsNotCounted() throws InterruptedException {
		VerticalAdView vertical = popup();
		Thread.sleep(300);
		// Screen off pauses the timer: 10000 looper ms and 1500 real ms pass without a display
		// end. After USER_PRESENT, 4700 ms complete the 5000 ms period, and the recorded duration
		// leaves out the paused 1500 ms, staying below 1800.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(10000);
		Thread.sleep(1500);
		idle(0);
		assertEquals(0, n(AD_DISPLAY_END));
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle(4700);
		Await.until("the next ad", () -> vertical.switcher.getDisplayedChild() == 1);
		assertTrue(duration(AD_DISPLAY_END) >= 300 && duration(AD_DISPLAY_END) < 1800);
	}
}

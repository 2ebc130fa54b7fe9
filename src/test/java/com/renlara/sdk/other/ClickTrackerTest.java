/*
 * Runs the SDK under Robolectric against a stub ad server. One test clicks an ad, waits for the
 * download notices, checks the saved file, reported events and notice intents, and feeds the
 * install intent back to RenlaraStateReceiver. Another checks the resume reminder appears for a
 * downloaded ad and not once the package is installed. The third round-trips AppInfo through
 * parcels.
 */
package com.renlara.sdk.other;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;

import com.renlara.sdk.receiver.RenlaraStateReceiver;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

import adserver.AdServer;
import unnamed.Await;
import unnamed.ReportManager;

/** A download click through ClickTracker, DownloadManager and InstallManager; the resume reminder; AppInfo parcels. */
@RunWith(RobolectricTestRunner.class)
public class ClickTrackerTest {
	static final String STATE = "com.renlara.sdk.action.STATE_CHANGE";
	static final String INSTALL = "com.renlara.extra.install.app";
	static AdServer server;
	final Context ctx = RuntimeEnvironment.getApplication();
	final ShadowNotificationManager nm = shadowOf(ctx.getSystemService(NotificationManager.class));

	@BeforeClass
	public static void start() throws Exception {
		server = AdServer.start(0, Paths.get("stubs/adserver/catalogue.json"), Paths.get("stubs/adserver/files"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/**
	 * Builds a minimal ad whose fields derive from id: "app1" gives package "com.example.app1" and
	 * token "token-app1".
	 */
	static AppInfo ad(String id) {
		AppInfo a = new AppInfo();
		a.appId = id;
		a.adToken = "token-" + id;
		a.adBillingMode = 1;
		a.appName = "App " + id;
		a.appPackageName = "com.example." + id;
		a.appVersion = "1.0";
		return a;
	}

	/**
	 * Checks a notice intent's action, its "package:" data and its type extra. With a null type
	 * the sender extra must be null too; otherwise it must be this app's package, which is what
	 * the receiver's sender check requires.
	 */
	void check(Intent i, String action, String type, String pkg) {
		assertEquals(action, i.getAction());
		assertEquals("package:" + pkg, i.getDataString());
		assertEquals(type, i.getStringExtra("com.renlara.extra.receive.action.type"));
		assertEquals(type == null ? null : ctx.getPackageName(), i.getStringExtra("com.renlara.extra.sender.packagename"));
	}

	public static void checkInstaller(String path) {
		// Takes the next started activity, so each call consumes one launch. The first test calls
		// it twice, once after the download and once after the receiver handles the install
		// notice.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.fromFile(new File(path)), i.getData());
		assertEquals("application/vnd.android.package-archive", i.getType());
		assertTrue(new File(path).exists());
	}

	@Test
	public void clickDownloadsInstallsAndNotifies() throws Exception {
		// Registers block counts for both storage directories so StatFs queries on them report
		// these values during the test.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		AppInfo ad = ad("app1");
		ad.appDownloadUrl = server.baseUrl() + "/files/app1.apk";
		byte[][] saved = new byte[1][];
		DownloadManager dm = DownloadManager.getInstance();
		dm.addListener(new DownloadListener() {
			public void onFinished(Context c, String tag, String url, String path) {
				try {
					saved[0] = Files.readAllBytes(Paths.get(path));
				} catch (Exception e) {
				}
			}
		});
		ClickTracker.getInstance().handleClick(ctx, ad);
		assertSame(ad, AdRepository.getInstance().findAdByPackage(ctx, ad.appPackageName));
		// The package's hashCode is the install notice's id, and the download URL's hashCode is
		// the download-complete notice's id.
		int id = ad.appPackageName.hashCode();
		Await.until("the download complete notices", () -> {
			Notification done = nm.getNotification(ad.appDownloadUrl.hashCode());
			return nm.getNotification(id) != null && done != null && "任务下载完成".equals(String.valueOf(done.tickerText));
		});

		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/adserver/files/app1.apk")), saved[0]);
		assertEquals(dm.getSavePath(ctx) + ad.getFileName(), ad.filePath);
		checkInstaller(ad.filePath);
		List<Integer> codes = new ArrayList<>();
		// Iterates over a copy of pendingReports and keeps this ad's events in recorded order. The
		// expected order is click, download completed, install-open.
		for (TrackingEvent e : new ArrayList<>(ReportManager.getInstance().pendingReports)) {
			if (ad.adToken.equals(e.adToken)) {
				codes.add(e.code);
			}
		}
		assertEquals(Arrays.asList(EventType.AD_CLICK.code, EventType.APP_DOWNLOAD_COMPLETED.code,
				EventType.APP_INSTALL_OPEN.code), codes);
		Intent removed = null;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			removed = STATE.equals(i.getAction()) ? i : removed;
		}
		check(removed, STATE, "com.renlara.extra.remove.app", ad.appPackageName);
		Notification n = nm.getNotification(id);
		check(shadowOf(n.contentIntent).getSavedIntent(), STATE, INSTALL, ad.appPackageName);
		// Delivering the content intent to the receiver must launch the installer again, which the
		// second checkInstaller confirms.
		new RenlaraStateReceiver().onReceive(ctx, shadowOf(n.contentIntent).getSavedIntent());
		checkInstaller(ad.filePath);
		Intent clear = shadowOf(n.deleteIntent).getSavedIntent();
		check(clear, "com.renlara.sdk.action.CLEAR_NOTICE", null, ad.appPackageName);
		assertEquals(RenlaraStateReceiver.class.getName(), clear.getComponent().getClassName());
	}

	@Test
	public void resumeRemindsOfDownloadedAd() throws Exception {
		File apk = new File(ctx.getFilesDir(), "two.apk");
		assertTrue(apk.createNewFile());
		AppInfo ad = ad("app2");
		ad.filePath = apk.getPath();
		// Recording an ad whose APK file exists makes onResume post exactly one reminder, keyed by
		// the package's hashCode.
		AdRepository.getInstance().updateAdState(ctx, ad);
		RenlaraSdk.getInstance().onResume(ctx);
		assertEquals(1, nm.size());
		Notification n = nm.getNotification(ad.appPackageName.hashCode());
		check(shadowOf(n.contentIntent).getSavedIntent(), STATE, INSTALL, ad.appPackageName);

		// Notices are cleared first, so after the package is installed the second onResume must
		// post nothing.
		ctx.getSystemService(NotificationManager.class).cancelAll();
		PackageInfo installed = new PackageInfo();
		installed.packageName = ad.appPackageName;
		shadowOf(ctx.getPackageManager()).installPackage(installed);
		RenlaraSdk.getInstance().onResume(ctx);
		assertNull(nm.getNotification(ad.appPackageName.hashCode()));
	}

	@Test
	public void appInfoComesBackFromParcel() throws Exception {
		for (byte[] bytes : new byte[][] { null, { 1, 2, 3 } }) {
			AppInfo a = new AppInfo();
			int n = 0;
			// Fills each public field declared on AppInfo itself. Strings get their own name, and
			// int or Integer fields get 1, 2, 3 in getFields order, so a read into the wrong field
			// produces a mismatch.
			for (Field f : AppInfo.class.getFields()) {
				if (f.getDeclaringClass() != AppInfo.class) {
					continue;
				} else if (f.getType() == String.class) {
					f.set(a, f.getName());
				} else if (f.getType() == Integer.class || f.getType() == int.class) {
					f.set(a, ++n);
				}
			}
			AppInfo.setAdBitMapBytes(a, bytes);
			AppInfo.setAdBitMapSize(a, bytes == null ? 0 : bytes.length);
			Parcel p = Parcel.obtain();
			a.writeToParcel(p, 0);
			// A trailing -7 that reads back right after createFromParcel proves the creator
			// consumed exactly what was written. This is checked both with no bitmap (size 0, no
			// array) and with three bytes.
			p.writeInt(-7);
			p.setDataPosition(0);
			AppInfo b = AppInfo.CREATOR.createFromParcel(p);
			assertEquals(-7, p.readInt());
			Parcel q = Parcel.obtain();
			b.writeToParcel(q, 0);
			q.writeInt(-7);
			assertArrayEquals(p.marshall(), q.marshall());
		}
		// An AppInfo parsed from JSON with only app_id set must also round-trip. Its billing mode
		// returns as 0, and the set of one shows both copies are equal under equals and hashCode.
		AppInfo parsed = JsonUtils.fromJson("{\"app_id\":\"x\"}", AppInfo.class);
		Parcel p = Parcel.obtain();
		parsed.writeToParcel(p, 0);
		p.setDataPosition(0);
		AppInfo back = AppInfo.CREATOR.createFromParcel(p);
		assertEquals(0, (int) back.adBillingMode);
		assertEquals(1, new HashSet<>(Arrays.asList(parsed, back)).size());
	}
}

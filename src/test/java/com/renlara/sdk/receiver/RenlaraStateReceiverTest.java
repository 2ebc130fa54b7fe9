/*
 * Hands RenlaraStateReceiver intents directly and checks the effect on InstallManager's private
 * history list, reached by reflection, and on the ad's state. Package-added removes the ad from
 * history and resets its state, clear-notice restores both, and state-change notices act only when
 * the sender extra is the app's own package. The last step nulls InstallManager's singleton and
 * shows that a package-added intent then still removes the saved history file.
 */
package com.renlara.sdk.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.renlara.sdk.other.AdRepository;
import com.renlara.sdk.other.AppInfo;
import com.renlara.sdk.other.ClickTrackerTest;
import com.renlara.sdk.other.InstallManager;
import com.renlara.sdk.other.TrackingEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.GameActivity;
import unnamed.ReportManager;

/** The receiver hands the SDK's notices and package changes to InstallManager. */
@RunWith(RobolectricTestRunner.class)
public class RenlaraStateReceiverTest {
	final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * The package travels as a package: data URI, while type and sender are extras that may be
	 * null; the looper is idled so posted work finishes before the assertions.
	 */
	void receive(String action, String pkg, String type, String sender) {
		Intent i = new Intent(action, Uri.parse("package:" + pkg));
		i.putExtra("com.renlara.extra.receive.action.type", type);
		i.putExtra("com.renlara.extra.sender.packagename", sender);
		new RenlaraStateReceiver().onReceive(ctx, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void stateChange(String pkg, String type, String sender) {
		// Wraps a short type such as remove or install into the extra value the receiver matches.
		receive("com.renlara.sdk.action.STATE_CHANGE", pkg, "com.renlara.extra." + type + ".app", sender);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void routesNoticesToInstallManager() throws Exception {
		// Seeds the private history with one ad in state 5.
		Field f = InstallManager.class.getDeclaredField("historyList");
		f.setAccessible(true);
		List<AppInfo> history = (List<AppInfo>) f.get(InstallManager.getInstance());
		AppInfo ad = new AppInfo();
		ad.appId = "a";
		ad.appPackageName = "com.example.a";
		ad.adToken = "token-a";
		ad.adBillingMode = 1;
		ad.state = 5;
		history.add(ad);
		String own = ctx.getPackageName();

		// Package-added sets the state from 5 to 0 and drops the entry from history.
		receive(Intent.ACTION_PACKAGE_ADDED, ad.appPackageName, null, null);
		assertEquals(0, ad.state);
		assertTrue(history.isEmpty());
		receive("com.renlara.sdk.action.CLEAR_NOTICE", ad.appPackageName, null, null);
		assertEquals(5, ad.state);
		assertTrue(history.contains(ad));
		assertTrue(ctx.getFileStreamPath("com.renlara.popup.key.ads.history").exists());
		ad.state = 1;
		// The remove notice is ignored from another sender; from the app's own package it sets
		// state 5.
		stateChange(ad.appPackageName, "remove", "other.sender");
		assertEquals(1, ad.state);
		stateChange(ad.appPackageName, "remove", own);
		assertEquals(5, ad.state);

		File apk = new File(ctx.getFilesDir(), "a.apk");
		assertTrue(apk.createNewFile());
		ad.filePath = apk.getPath();
		// The repository must know the ad with its file path before the install notice can pass
		// that APK to the installer.
		AdRepository.getInstance().updateAdState(ctx, ad);
		stateChange(ad.appPackageName, "install", own);
		ClickTrackerTest.checkInstaller(apk.getPath());
		// The install notice queues event code 10 carrying the ad's token and sends one broadcast.
		TrackingEvent e = ReportManager.getInstance().pendingReports.get(0);
		assertEquals(10, e.code);
		assertEquals(ad.adToken, e.adToken);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());

		// An install notice naming the app's own package starts GameActivity; an unknown package
		// shows a toast instead.
		stateChange(own, "install", own);
		assertEquals(GameActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		stateChange("com.example.none", "install", own);
		assertEquals("找不到已安装的应用程序。", ShadowToast.getTextOfLatestToast());

		Field instance = InstallManager.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		receive(Intent.ACTION_PACKAGE_ADDED, ad.appPackageName, null, null);
		assertFalse(ctx.getFileStreamPath("com.renlara.popup.key.ads.history").exists());
	}
}

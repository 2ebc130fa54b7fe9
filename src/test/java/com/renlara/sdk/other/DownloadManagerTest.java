/*
 * Drives DownloadManager.download through resume, existing-file, offline and failure cases, and
 * observes each outcome only through a listener that appends one string per callback to the shared
 * log. A class-wide AdServer serves a real APK, and a small HttpServer answers four paths whose
 * replies differ in status, length and Content-Range; both start once and stop after all tests.
 * Each test reads the save directory from getSavePath, seeds files there, calls download, then
 * waits in awaitLog while the main looper runs. Free space is re-registered before each test, so
 * the storage check sees 1000 blocks unless a test lowers it.
 */
package com.renlara.sdk.other;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import adserver.AdServer;
import unnamed.Await;

/** DownloadManager.download and unnamed.DownloadTask against the stand-in and a tiny local server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	static final Path APK = Paths.get("stubs/adserver/files/app1.apk");
	static AdServer server;
	static HttpServer http;
	static String apk, local;
	final Context ctx = RuntimeEnvironment.getApplication();
	final DownloadManager dm = new DownloadManager();
	final List<String> log = Collections.synchronizedList(new ArrayList<>());

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the OS choose a free port, so the base URL is read back from the server
		// rather than fixed.
		server = AdServer.start(0, Paths.get("stubs/adserver/catalogue.json"), Paths.get("stubs/adserver/files"));
		apk = server.baseUrl() + "/files/app1.apk";
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A response length of 0 makes HttpServer send the body chunked, so this reply carries no
		// Content-Length.
		http.createContext("/chunked", ex -> reply(ex, 200, 0, null));
		// A 206 reply whose Content-Range covers bytes 0-99 of 200 delivers only half of the
		// advertised total.
		http.createContext("/short", ex -> reply(ex, 206, 100, "bytes 0-99/200"));
		// Closes the exchange before any headers are sent, so the client sees the connection drop.
		http.createContext("/drop", HttpExchange::close);
		http.createContext("/full", ex -> reply(ex, 200, 100, null));
		http.start();
		local = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/**
	 * Writes 100 zero bytes whatever length is declared: with length 100 the body matches exactly,
	 * and with length 0 it goes out chunked.
	 */
	static void reply(HttpExchange ex, int code, int length, String range) throws java.io.IOException {
		if (range != null) {
			ex.getResponseHeaders().set("Content-Range", range);
		}
		ex.sendResponseHeaders(code, length);
		ex.getResponseBody().write(new byte[100]);
		ex.close();
	}

	@AfterClass
	public static void stop() {
		http.stop(0);
		server.stop();
	}

	@Before
	public void setUp() {
		// Every test starts with 1000 free blocks on both data and external storage;
		// failsWithErrorCodes lowers this to 40.
		space(1000);
		// Each callback logs a fixed tag followed by the url or path, so the assertions match
		// exact strings such as "error 3 <url>" or "finished <dir>r.apk".
		dm.addListener(new DownloadListener() {
			public void onError(Context c, String url, int code, String msg) { log.add("error " + code + " " + url); }
			public void onTaskExists(Context c, String url) { log.add("taskExists " + url); }
			public void onStart(Context c, String url, String path) { log.add("start " + path); }
			public void onFileExists(Context c, String url, String path) { log.add("exists " + path); }
			public void onFinished(Context c, String tag, String url, String path) { log.add("finished " + path); }
			public void onRetry(Context c, String tag, int retries) { log.add("retry " + retries); }
			public void onComplete(Context c, String url, String path, android.app.Notification n) { log.add("complete " + path); }
		});
	}

	static void space(int blocks) {
		// registerStats takes the total, free and available block counts; all three are set to the
		// same number, so whichever one the manager reads gives the same answer.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
	}

	void awaitLog(String entry) {
		// Await.until idles the main looper between polls, so callbacks posted there reach the
		// log.
		Await.until(entry, () -> log.contains(entry));
	}

	@Test
	public void resumesFromPartialTempFile() throws Exception {
		byte[] src = Files.readAllBytes(APK);
		String dir = dm.getSavePath(ctx);
		// The temp file holds the first 100000 bytes of the APK; afterwards the finished file must
		// equal the whole APK and the temp file must be gone.
		Files.write(Paths.get(dir, "r.apk.temp"), Arrays.copyOf(src, 100000));
		dm.download(ctx, apk, "r.apk", false, false, false);
		awaitLog("finished " + dir + "r.apk");
		assertArrayEquals(src, Files.readAllBytes(Paths.get(dir, "r.apk")));
		assertFalse(new File(dir, "r.apk.temp").exists());

		// /full ignores ranges and replies 200 with 100 zero bytes, so none of the three seeded
		// bytes may survive in the result.
		Files.write(Paths.get(dir, "f.temp"), new byte[] {7, 7, 7});
		dm.download(ctx, local + "/full", "f", false, false, false);
		awaitLog("finished " + dir + "f");
		assertArrayEquals(new byte[100], Files.readAllBytes(Paths.get(dir, "f")));

		// A temp file 10 bytes longer than the source ends in error code 3; the ?o and ?c query
		// strings make distinct URLs for the same file.
		Files.write(Paths.get(dir, "o.apk.temp"), Arrays.copyOf(src, src.length + 10));
		dm.download(ctx, apk + "?o", "o.apk", false, false, false);
		awaitLog("error 3 " + apk + "?o");
		// A temp file already equal to the whole source still ends in finished.
		Files.write(Paths.get(dir, "c.apk.temp"), src);
		dm.download(ctx, apk + "?c", "c.apk", false, false, false);
		awaitLog("finished " + dir + "c.apk");
	}

	@Test
	public void checksExistingFileAndNetwork() throws Exception {
		String dir = dm.getSavePath(ctx);
		Files.write(Paths.get(dir, "e.apk"), new byte[1]);
		// With e.apk already present, this call reports exists synchronously and registers no
		// task, so the log holds exactly that one entry.
		dm.download(ctx, apk, "e.apk", false, true, true);
		assertEquals(Arrays.asList("exists " + dir + "e.apk"), log);
		assertNull(DownloadManager.getTask(dm, apk));

		// With the other flag combination the existing file is kept and the download is saved as
		// e.apk(0); start is logged before download returns, while finished and complete arrive
		// later.
		dm.download(ctx, apk, "e.apk", true, false, true);
		assertTrue(log.contains("start " + dir + "e.apk(0)"));
		awaitLog("finished " + dir + "e.apk(0)");
		awaitLog("complete " + dir + "e.apk(0)");
		assertArrayEquals(Files.readAllBytes(APK), Files.readAllBytes(Paths.get(dir, "e.apk(0)")));
		assertEquals(1, new File(dir, "e.apk").length());

		// Marks every network disconnected, after which download fails at once with error 6 and
		// leaves no task behind.
		for (NetworkInfo i : ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			shadowOf(i).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		dm.download(ctx, local + "/short", "n", false, false, false);
		assertTrue(log.contains("error 6 " + local + "/short"));
		assertNull(DownloadManager.getTask(dm, local + "/short"));
	}

	@Test
	public void failsWithErrorCodes() throws Exception {
		// With only 40 blocks free, the download of the APK as "big" is expected to report error
		// 4.
		space(40);
		dm.download(ctx, local + "/drop", "d", false, false, false);
		// A second request for a URL that is still downloading reports taskExists instead of
		// starting again.
		dm.download(ctx, local + "/drop", "d2", false, false, false);
		assertTrue(log.contains("taskExists " + local + "/drop"));
		dm.download(ctx, local + "/chunked", "c", false, false, false);
		dm.download(ctx, local + "/short", "s", false, false, false);
		dm.download(ctx, apk, "big", false, false, false);
		// By the first retry, the dropped URL must already be written to the manager's save file
		// in app storage.
		awaitLog("retry 1");
		assertTrue(new String(Files.readAllBytes(ctx.getFileStreamPath("bodong_commontools_download_data_save").toPath()))
				.contains(local + "/drop"));
		// The dropped connection ends in error 7 after retry 3 has been seen; the chunked reply
		// ends in error 2 and the half-length 206 in error 5.
		awaitLog("error 7 " + local + "/drop");
		assertTrue(log.containsAll(Arrays.asList("retry 3", "error 2 " + local + "/chunked",
				"error 5 " + local + "/short", "error 4 " + apk)));
	}
}

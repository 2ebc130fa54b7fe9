package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renlara.sdk.other.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

import adserver.AdServer;

/** Registration, device info and event reports against the stand-in server, and scripted replies for its error paths. */
@RunWith(RobolectricTestRunner.class)
public class SdkReportingTest {
	/**
	 * The default reply for a command with no script is success with a client id built from the
	 * number of requests seen so far. The first request to the scripted server yields ID0 and the
	 * fourth yields ID3. Replies without %d ignore that number.
	 */
	static final String OK = "{\"status\":0,\"body\":{\"client_id\":\"ID%d\"}}";
	/**
	 * A 512-bit key gives 64-byte RSA blocks, which dec relies on.
	 */
	static KeyPair keys;
	/**
	 * The public modulus in upper-case hex is returned in 1002 replies, so the SDK encrypts with a
	 * key this test can reverse.
	 */
	static String key;
	/**
	 * Copy-on-write, because the server's handler thread appends while the test thread filters.
	 */
	final List<JsonObject> got = new CopyOnWriteArrayList<>();
	/**
	 * Keyed by command, negated for requests whose JSON contains #B. The last reply in a queue is
	 * never removed, so it answers every later request.
	 */
	final Map<Integer, Deque<String>> script = new ConcurrentHashMap<>();
	Application app;
	AdServer server;
	HttpServer http;

	@BeforeClass
	public static void makeKey() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(512);
		keys = g.generateKeyPair();
		key = ((RSAPublicKey) keys.getPublic()).getModulus().toString(16).toUpperCase();
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Runs before the servers start, so no SDK instance left by an earlier test is reused.
		reset();
		server = AdServer.start(0, Paths.get("stubs/adserver/catalogue.json"), Paths.get("stubs/adserver/files"));
		System.setProperty("renlara.server.url", server.url());
		// No executor is set, so exchanges are handled one at a time on the server's own thread.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			JsonObject q = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), UTF_8)).getAsJsonObject();
			// Arrival time in milliseconds, used later to check how far apart retries are.
			q.addProperty("at", System.currentTimeMillis());
			int cmd = q.get("cmd").getAsInt();
			// An event batch under cmd 103 that carries ad token #B uses the -103 queue, while
			// other 103 batches use the 103 queue.
			Deque<String> d = script.get(q.toString().contains("#B") ? -cmd : cmd);
			// With replies A and B queued, the first request gets A and every later one gets B.
			// The number passed is the size of got before this request is added.
			String r = String.format(d == null ? OK : d.size() > 1 ? d.poll() : d.peek(), got.size());
			got.add(q);
			byte[] b = r.getBytes(UTF_8);
			// Only the literal reply 500 produces an HTTP error. A malformed body such as { still
			// comes with status 200.
			ex.sendResponseHeaders(r.equals("500") ? 500 : 200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
	}

	@After
	public void tearDown() {
		System.clearProperty("renlara.server.url");
		server.stop();
		http.stop(0);
	}

	/** A fresh SDK: the singletons the app starts with. */
	static void reset() throws Exception {
		// Every field typed as its own class is set to null, so no instance from an earlier test
		// stays held there.
		for (Class<?> c : new Class<?>[] {RenlaraSdk.class, ReportSender.class, ReportManager.class}) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	void scripted(int cmd, String... replies) {
		// Points the SDK's server URL at the scripted server. Commands there without a script get
		// OK.
		System.setProperty("renlara.server.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/");
		// Replaces any earlier script for this command, so a test can change replies between
		// phases.
		script.put(cmd, new ArrayDeque<>(Arrays.asList(replies)));
	}

	static String r(int status) {
		return "{\"status\":" + status + "}";
	}

	static RenlaraSdk sdk() {
		return RenlaraSdk.getInstance();
	}

	String id() {
		return DeviceUtils.readPref(app, app.getPackageName(), "renlara_id");
	}

	File saved() {
		return app.getFileStreamPath("com.renlara.report");
	}

	String start() {
		sdk().initialize(app);
		// Registration counts as done once an id is stored and its device info has reached the
		// server in use. AdServer records it by id, and the scripted server records it as a 104
		// request.
		Await.until("registration", () -> id() != null && (server.deviceInfo().containsKey(id()) || !sent(104).isEmpty()));
		return id();
	}

	List<JsonObject> sent(int cmd, String... has) {
		// With no filter, the empty string matches every request. With a filter, the match is a
		// substring of the whole request JSON, so a token like t1 finds its batch.
		return got.stream().filter(q -> q.get("cmd").getAsInt() == cmd && q.toString().contains(has.length > 0 ? has[0] : ""))
				.collect(Collectors.toList());
	}

	static JsonObject payload(JsonObject q) {
		return JsonParser.parseString(q.get("payload").getAsString()).getAsJsonObject();
	}

	static String dec(JsonObject p, String field) throws Exception {
		// The name payload reads the request's own encrypted payload. Any other field is read from
		// the first entry of key_pairs.
		String text = field.equals("payload") ? p.get(field).getAsString()
				: p.getAsJsonArray("key_pairs").get(0).getAsJsonObject().get(field).getAsString();
		byte[] in = Base64.getDecoder().decode(text);
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each 64-byte block is decrypted on its own and the plain texts are joined. For example,
		// 128 bytes of cipher text give two blocks.
		for (int i = 0; i < in.length; i += 64) {
			out.write(c.doFinal(in, i, 64));
		}
		return out.toString("UTF-8");
	}

	static void track(String adToken, int billingMode) {
		EventTracker.track(RuntimeEnvironment.getApplication(), new TrackingEvent(EventType.AD_CLICK.code, adToken), billingMode);
	}

	@Test
	public void registrationStoresClientIdAsTokenAndSendsDeviceInfoAndHeartbeat() {
		String id = start();
		assertEquals(Collections.singletonList(id), server.issuedClientIds());
		assertEquals(id, sdk().getToken());
		assertEquals(app.getPackageName(), server.deviceInfo().get(id).get("package").getAsString());
		ReportSender.getInstance().sendHeartbeat(app);
		// The registration's device info was the first 104 request, so the heartbeat makes two.
		Await.until("heartbeat", () -> server.requestCount(104) == 2);
	}

	@Test
	public void onResumeSendsQueuedEventsAsOneBatch() {
		start();
		track("a1", 2);
		track("a2", 1);
		sdk().onResume(app);
		// onResume empties the pending reports itself, before the batch reaches the server.
		assertTrue(ReportManager.getInstance().pendingReports.isEmpty());
		// Three events: a launch-duration event first, then the two clicks in the order they were
		// tracked, all in one 103 request.
		Await.until("events", () -> server.events().size() == 3);
		assertEquals(1, server.requestCount(103));
		List<JsonObject> ev = server.events();
		assertEquals(EventType.APP_LAUNCH_DURATION.code, ev.get(0).get("code").getAsInt());
		assertEquals("a2", ev.get(2).get("ad_token").getAsString());
		assertEquals(1, ev.get(2).get("billing_mode").getAsInt());
	}

	@Test
	public void launchDurationIsReportedAtNextStart() throws Exception {
		long t0 = System.currentTimeMillis();
		start();
		Thread.sleep(100);
		sdk().onResume(app);
		Await.until("first launch report", () -> server.events().size() == 1);
		sdk().initialize(app);
		// This upper bound is taken after the second initialize, since the reported duration
		// cannot exceed the time elapsed since t0.
		long max = System.currentTimeMillis() - t0;
		sdk().onResume(app);
		Await.until("second launch report", () -> server.events().size() == 2);
		assertFalse(server.events().get(0).getAsJsonObject("params").has("duration"));
		long d = server.events().get(1).getAsJsonObject("params").get("duration").getAsLong();
		// With 100 ms slept and 140 ms elapsed since t0, any duration from 100 to 140 passes.
		assertTrue(d + " of " + max, d >= 100 && d <= max);
	}

	@Test
	public void configurationChangeDuringStartDropsLaunchDuration() {
		start();
		app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		// Runs the broadcast's receivers on the main looper before onResume.
		shadowOf(Looper.getMainLooper()).idle();
		sdk().onResume(app);
		// The _ld preference is absent after the configuration change, and the next initialize
		// leaves nothing pending.
		assertNull(DeviceUtils.readPref(app, "com.renlara.default", "_ld"));
		sdk().initialize(app);
		assertTrue(ReportManager.getInstance().pendingReports.isEmpty());
		Await.until("first launch report", () -> server.events().size() == 1);
	}

	@Test
	public void invalidClientIdGetsNewIdAndRerunsRequest() {
		String first = start();
		sdk().setCustomId("not-issued");
		ReportSender.getInstance().sendHeartbeat(app);
		// Four 104 requests: the first device info, the heartbeat rejected with 1001 for the
		// unissued token, device info for the new id, and the heartbeat run again.
		Await.until("heartbeat re-run", () -> server.requestCount(104) == 4);
		String second = id();
		assertEquals(Arrays.asList(first, second), server.issuedClientIds());
		assertEquals(second, sdk().getToken());
		assertTrue(server.deviceInfo().containsKey(second));
	}

	@Test
	public void registrationKeyErrorsRenewKeysWithinLimit() throws Exception {
		// Replies in order: 1002 carrying this test's key, then 1004, then success for every later
		// registration.
		scripted(101, "{\"status\":1002,\"body\":{\"public_key\":\"" + key + "\"}}", r(1004), OK);
		String id = start();
		List<JsonObject> reg = sent(101);
		assertEquals(3, reg.size());
		JsonObject p2 = payload(reg.get(1)), p3 = payload(reg.get(2));
		assertEquals(key, p3.get("public_key").getAsString());
		// The key decrypts to 24 and the iv to 8 digits or capital letters, which proves they were
		// encrypted with the test's public key.
		assertTrue(dec(p2, "key").matches("[0-9A-Z]{24}") && dec(p2, "iv").matches("[0-9A-Z]{8}"));
		// The 1004 reply led to a fresh key pair on the next attempt.
		assertNotEquals(dec(p2, "key"), dec(p3, "key"));
		JsonObject info = JsonParser.parseString(dec(p3, "payload")).getAsJsonObject();
		assertEquals(app.getPackageName(), info.get("package_name").getAsString());
		assertEquals(DeviceUtils.getDeviceId(app), info.get("device_id").getAsString());
		assertEquals(id, sent(104).get(0).get("token").getAsString());

		scripted(101, r(1003));
		ReportSender.getInstance().requestClientId(app);
		// Every registration now gets 1003, and retries stop when retryCount reaches 4.
		Await.until("retry limit", () -> ReportSender.getInstance().retryCount == 4);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// Three requests from the first phase and four from this one. The sleep and the looper
		// idle give any further retry time to show up before counting.
		assertEquals(7, sent(101).size());
	}

	@Test
	public void clientIdRetryRenewsKeysUpToLimitThenSavesBatch() throws Exception {
		scripted(103, r(1001));
		String id = start();
		// The registration in start got the default OK. From here the renewal gets 1002 with the
		// key, then 1003, then 1004 for the rest.
		scripted(101, "{\"status\":1002,\"body\":{\"public_key\":\"" + key + "\"}}", r(1003), r(1004));
		track("t1", 0);
		sdk().onResume(app);
		Await.until("saved batch", () -> saved().exists());
		// The rejected batch is sent only once, then saved rather than resent after renewal fails.
		assertEquals(1, sent(103).size());
		List<JsonObject> k = sent(101);
		// Five 101 requests: the one from start and four from the renewal. The last three are
		// encrypted with the test's key, each with a different key pair.
		assertEquals(5, k.size());
		Set<String> pairs = new HashSet<>();
		for (JsonObject q : k.subList(2, 5)) {
			pairs.add(dec(payload(q), "key"));
		}
		assertEquals(3, pairs.size());
		assertNotEquals(id, sdk().getToken());
		assertTrue(new String(Files.readAllBytes(saved().toPath()), UTF_8).contains("\"t1\""));
	}

	@Test
	public void clientIdRetryStopsAtConfigurationErrorAndSavesBatch() throws Exception {
		scripted(103, r(1001));
		start();
		scripted(101, r(1005));
		track("t1", 0);
		sdk().onResume(app);
		Await.until("saved batch", () -> saved().exists());
		// 1005 stops renewal after a single attempt, giving the registration from start plus one.
		assertEquals(2, sent(101).size());
	}

	@Test
	public void failingBatchIsRetriedThenSavedAndResent() throws Exception {
		// Batches without #B get a malformed body, 1005, a malformed body, then OK. The #B batch
		// gets 1005, a malformed body, 1005, then OK. Only the later resend reaches the OK
		// replies.
		scripted(103, "{", r(1005), "{", OK);
		scripted(-103, r(1005), "{", r(1005), OK);
		start();
		track("t1", 0);
		TrackingEvent slot = new TrackingEvent(EventType.AD_CLICK.code, "t2");
		slot.addParam("slot", 3);
		EventTracker.track(app, slot, 0);
		sdk().onResume(app);
		track("#B", 0);
		sdk().onResume(app);
		// Four saved reports: the first batch's launch-duration, t1 and t2 events, plus the #B
		// click.
		Await.until("saved batches", () -> ReportManager.getInstance().savedReports.size() == 4);
		assertEquals(6, sent(103).size());
		for (String batch : new String[] {"t1", "#B"}) {
			List<JsonObject> b = sent(103, batch);
			for (int i = 0; i < 3; i++) {
				// retry_count counts earlier attempts, so the three sends carry 0, 1 and 2, and
				// the attempts arrive at least 4900 ms apart.
				assertEquals(i, payload(b.get(i)).get("retry_count").getAsInt());
				assertTrue(i == 0 || b.get(i).get("at").getAsLong() - b.get(i - 1).get("at").getAsLong() >= 4900);
			}
		}
		String file = new String(Files.readAllBytes(saved().toPath()), UTF_8);
		assertTrue(file.contains("\"t2\"") && file.contains("\"#B\""));

		// A fresh SDK holding no instance state still finds the saved file and sends both batches
		// in one request, and its start adds a second 104.
		reset();
		sdk().initialize(app);
		Await.until("resent on activation", () -> !saved().exists() && sent(103).size() == 7 && sent(104).size() == 2);
		String resent = payload(sent(103).get(6)).toString();
		assertTrue(resent.contains("\"t2\"") && resent.contains("\"#B\""));
		// Event params survive being saved and loaded again.
		assertTrue(resent, resent.contains("\"params\":{\"slot\":3}"));

		// The HTTP 500 makes the SDK save the batch at once, with no retries: the 103 count goes
		// from seven to eight.
		scripted(103, "500", OK);
		track("t3", 0);
		sdk().onResume(app);
		Await.until("saved at once", () -> saved().exists());
		assertEquals(8, sent(103).size());
		sdk().initialize(app);
		ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
		NetworkInfo net = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// With no active network, the broadcast leaves the saved batch on disk.
		cm.setActiveNetworkInfo(null);
		app.sendBroadcast(change);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		assertTrue(saved().exists());
		cm.setActiveNetworkInfo(net);
		app.sendBroadcast(change);
		// Restoring the network sends the saved batch, and the ninth request gets the remaining
		// OK.
		Await.until("resent on network", () -> !saved().exists() && sent(103).size() == 9);
		assertTrue(payload(sent(103).get(8)).toString().contains("\"t3\""));
	}

	@Test
	public void entryManagerForwardsEntryChanges() {
		EntryManager manager = new EntryManager();
		Entry entry = new Entry();
		List<Object> seen = new ArrayList<>();
		manager.addEntry(entry);
		// The listener is added after the entry yet still receives its changes, with the entry and
		// the flags as arguments.
		manager.addListener((e, flags) -> seen.addAll(Arrays.asList(e, flags)));
		entry.notifyChanged(5);
		assertEquals(Arrays.asList(entry, 5), seen);
	}
}

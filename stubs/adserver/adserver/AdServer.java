// A plain stand-in for the SDK's ad server, for local runs and tests. It answers the SDK's
// commands from its own state and an ad catalogue file, and serves the ads' files with Range support.
package adserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AdServer {
    public static final String DEFAULT_PUBLIC_KEY = "BC8F90EE5F74B18DAFB1DB14B017F56E2D322312B94D7FA1E9ED51FADA13F4820EB9BDC04A0848722025C49D0B6ABC935E200EE937261203E36805C6CA8EADB3";
    static final int SUCCESS = 0, INVALID_CLIENT_ID = 1001, INVALID_PUBLIC_KEY = 1002,
            INVALID_SECRET_KEY = 1003, UNKNOWN_COMMAND = 2000;
    private static final String ID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-(\\d{0,18})");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "adserver");
        t.setDaemon(true);
        return t;
    });
    private final Path filesDir;
    private final List<JsonObject> catalogue = new ArrayList<>();
    private final Set<String> clientIds = Collections.synchronizedSet(new LinkedHashSet<>());
    private final List<JsonObject> events = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, JsonObject> deviceInfo = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<Integer, AtomicInteger> counts = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile String publicKey = DEFAULT_PUBLIC_KEY;

    private AdServer(HttpServer server, Path filesDir) {
        this.server = server;
        this.filesDir = filesDir.toAbsolutePath().normalize();
    }

    public static AdServer start(int port, Path catalogue, Path filesDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        AdServer s = new AdServer(http, filesDir);
        String text = Files.readString(catalogue, StandardCharsets.UTF_8).replace("{base}", s.baseUrl());
        for (JsonElement ad : JsonParser.parseString(text).getAsJsonArray()) {
            s.catalogue.add(ad.getAsJsonObject());
        }
        http.createContext("/phone/index.php", s::handleCommand);
        http.createContext("/files/", s::handleFile);
        http.setExecutor(s.executor);
        http.start();
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String url() {
        return baseUrl() + "/phone/index.php";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void setPublicKey(String key) {
        publicKey = key;
    }

    /** Copies, safe to iterate while the server runs. */
    public List<String> issuedClientIds() {
        synchronized (clientIds) { return new ArrayList<>(clientIds); }
    }

    public List<JsonObject> events() {
        synchronized (events) { return new ArrayList<>(events); }
    }

    public Map<String, JsonObject> deviceInfo() {
        synchronized (deviceInfo) { return new LinkedHashMap<>(deviceInfo); }
    }

    public int requestCount(int cmd) {
        AtomicInteger n = counts.get(cmd);
        return n == null ? 0 : n.get();
    }

    private void handleCommand(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            JsonObject reply;
            try {
                reply = answer(JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (RuntimeException e) {
                send(ex, 400, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8), "text/plain");
                return;
            }
            send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } finally {
            ex.close();
        }
    }

    private JsonObject answer(JsonObject req) {
        int cmd = req.has("cmd") ? req.get("cmd").getAsInt() : -1;
        counts.computeIfAbsent(cmd, k -> new AtomicInteger()).incrementAndGet();
        String token = str(req, "token");
        JsonObject payload = payload(req.get("payload"));
        if (cmd == 101) {
            JsonElement pairs = payload.get("key_pairs");
            if (!publicKey.equals(str(payload, "public_key"))) {
                return reply(INVALID_PUBLIC_KEY, obj("public_key", publicKey));
            }
            if (pairs == null || !pairs.isJsonArray() || pairs.getAsJsonArray().isEmpty()) {
                return reply(INVALID_SECRET_KEY, null);
            }
            String id = newClientId();
            clientIds.add(id);
            return reply(SUCCESS, obj("client_id", id));
        }
        if (token == null || !clientIds.contains(token)) {
            return reply(INVALID_CLIENT_ID, null);
        }
        switch (cmd) {
            case 102: {
                JsonArray ads = new JsonArray();
                JsonObject ad = pickAd(list(payload, "allowed"), list(payload, "blocked"));
                if (ad != null) {
                    ads.add(ad.deepCopy());
                }
                JsonObject body = new JsonObject();
                body.add("ads", ads);
                return reply(SUCCESS, body);
            }
            case 103: {
                JsonElement list = payload.get("events");
                if (list != null && list.isJsonArray()) {
                    list.getAsJsonArray().forEach(e -> { if (e.isJsonObject()) events.add(e.getAsJsonObject()); });
                }
                return reply(SUCCESS, null);
            }
            case 104: {
                JsonElement info = payload.get("device_info");
                deviceInfo.put(token, info != null && info.isJsonObject() ? info.getAsJsonObject() : new JsonObject());
                return reply(SUCCESS, null);
            }
            default:
                return reply(UNKNOWN_COMMAND, null);
        }
    }

    private JsonObject pickAd(Set<String> allowed, Set<String> blocked) {
        JsonObject shown = null;
        for (JsonObject ad : catalogue) {
            String taskId = str(ad, "task_id");
            if (blocked.contains(taskId)) {
                continue;
            }
            if (!allowed.contains(taskId)) {
                return ad;
            }
            if (shown == null) {
                shown = ad;
            }
        }
        return shown;
    }

    private void handleFile(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring("/files/".length());
            Path file = filesDir.resolve(name).normalize();
            if (name.isEmpty() || name.contains("/") || name.contains("\\") || !file.startsWith(filesDir)
                    || !file.getParent().equals(filesDir) || !Files.isRegularFile(file)) {
                send(ex, 404, new byte[0], "text/plain");
                return;
            }
            byte[] data = Files.readAllBytes(file);
            long size = data.length;
            String type = name.endsWith(".png") ? "image/png" : "application/octet-stream";
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range.trim());
            if (m == null || !m.matches()) {
                send(ex, 200, data, type);
                return;
            }
            long from = Long.parseLong(m.group(1));
            long to = m.group(2).isEmpty() ? size - 1 : Math.min(Long.parseLong(m.group(2)), size - 1);
            if (from >= size || to < from) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                send(ex, 416, new byte[0], "text/plain");
                return;
            }
            byte[] part = new byte[(int) (to - from + 1)];
            System.arraycopy(data, (int) from, part, 0, part.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
            send(ex, 206, part, type);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private static JsonObject reply(int status, JsonElement body) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.add("body", body == null ? JsonNull.INSTANCE : body);
        return reply;
    }

    private static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private String newClientId() {
        StringBuilder sb = new StringBuilder(32);
        for (int i = 0; i < 32; i++) {
            sb.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        return sb.toString();
    }

    /** The payload is a string holding JSON; a JSON object is taken as it is; null gives an empty object. */
    private static JsonObject payload(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return new JsonObject();
        }
        JsonElement parsed = e.isJsonPrimitive() ? JsonParser.parseString(e.getAsString()) : e;
        return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Set<String> list(JsonObject o, String key) {
        Set<String> out = new HashSet<>();
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                if (!item.isJsonNull()) {
                    out.add(item.getAsString());
                }
            }
        }
        return out;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path catalogue = Paths.get(args.length > 1 ? args[1] : "stubs/adserver/catalogue.json");
        Path files = Paths.get(args.length > 2 ? args[2] : "stubs/adserver/files");
        AdServer s = start(port, catalogue, files);
        System.out.println(s.url());
        System.out.flush();
        Thread.currentThread().join();
    }
}

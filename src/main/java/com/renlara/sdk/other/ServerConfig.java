/*
 * Singleton holding the server URL and the class that replies are parsed into. send checks
 * connectivity, serializes the request to JSON, POSTs it as UTF-8 with a fixed length and
 * timeouts, and requires HTTP 200. parseReply then reads the reply's numeric status and optional
 * body into a new instance of the registered packet class. Setters and getters are synchronized on
 * the instance, which send also locks when it reads the class.
 */
package com.renlara.sdk.other;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import unnamed.SdkHostnameVerifier;

/**
 * Where and how requests are sent: POSTs a request's JSON to the server URL and reads the reply
 * into the registered response class.
 */
public final class ServerConfig {

    /**
     * A system property that, when set and non-empty, overrides the configured server URL.
     */
    private static final String SERVER_URL_PROPERTY = "renlara.server.url";

    /**
     * Timeouts in milliseconds: 15 seconds to connect and 30 seconds to read.
     */
    private static final int CONNECT_TIMEOUT = 15000;

    private static final int READ_TIMEOUT = 30000;

    private static ServerConfig sInstance;

    private String serverUrl;

    /**
     * Defaults to the base packet class, so send works before setPacketClasses is called.
     */
    private Class<? extends ResponsePacket> responseClass = ResponsePacket.class;

    private ServerConfig() {
    }

    public static synchronized ServerConfig getInstance() {
        if (sInstance == null) {
            sInstance = new ServerConfig();
        }
        return sInstance;
    }

    public synchronized void setServerUrl(String url) {
        this.serverUrl = url;
    }

    public synchronized String getServerUrl() {
        String url = System.getProperty(SERVER_URL_PROPERTY);
        // The property is read on every call, so setting it takes effect for the next request.
        return TextUtils.isEmpty(url) ? serverUrl : url;
    }

    public synchronized void setPacketClasses(Class<? extends CommandRequest> requestClass,
            Class<? extends ResponsePacket> responseClass) {
        // Only the response class is stored, and parseReply creates it through its no-argument
        // constructor.
        this.responseClass = responseClass;
    }

    public ResponsePacket send(Context context, CommandRequest request)
            throws NetworkErrorException, IOException, RequestException, DataParseException {
        // Stops at once with NetworkErrorException when no connected active network is reported.
        if (!isConnected(context)) {
            throw new NetworkErrorException("No network connection");
        }
        Class<? extends ResponsePacket> packetClass;
        // Read once under the lock, so a concurrent setPacketClasses cannot change the class
        // during a request.
        synchronized (this) {
            packetClass = responseClass;
        }
        String url = getServerUrl();
        // With no URL from either source, the call ends before any connection opens.
        if (TextUtils.isEmpty(url)) {
            throw new IOException("No server URL set");
        }

        byte[] data = JsonUtils.toJson(request).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // For HTTPS connections, host names are handled by SdkHostnameVerifier; plain HTTP
            // skips this step.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setHostnameVerifier(new SdkHostnameVerifier());
            }
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The body length is known in advance, so it is streamed with a fixed length instead
            // of being buffered.
            connection.setFixedLengthStreamingMode(data.length);

            OutputStream out = connection.getOutputStream();
            try {
                out.write(data);
            }
            finally {
                // The stream is closed even if writing fails, and before the response code is
                // read.
                out.close();
            }

            int httpStatus = connection.getResponseCode();
            // Any status other than 200 ends in RequestException without reading the body.
            if (httpStatus != HttpURLConnection.HTTP_OK) {
                throw new RequestException("Server answered HTTP " + httpStatus);
            }
            byte[] reply = ImageDownloader.readAllBytes(connection.getInputStream());
            // A null result from readAllBytes is turned into an IOException.
            if (reply == null) {
                throw new IOException("Cannot read the reply");
            }
            return parseReply(new String(reply, StandardCharsets.UTF_8), packetClass);
        }
        finally {
            // Disconnecting in finally releases the connection on every path, including thrown
            // errors.
            connection.disconnect();
        }
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service, the device counts as offline.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static ResponsePacket parseReply(String reply,
            Class<? extends ResponsePacket> packetClass) throws DataParseException {
        JsonElement status;
        JsonElement body;
        try {
            JsonElement root = JsonParser.parseString(reply);
            // The reply must be a JSON object with a numeric status, such as
            // {"status":0,"body":{...}}; anything else raises DataParseException.
            if (!root.isJsonObject()) {
                throw new DataParseException("Reply is not a JSON object", null);
            }
            JsonObject object = root.getAsJsonObject();
            status = object.get("status");
            body = object.get("body");
            if (status == null || !status.isJsonPrimitive()
                    || !status.getAsJsonPrimitive().isNumber()) {
                throw new DataParseException("Reply has no status", null);
            }
        }
        catch (JsonParseException e) {
            // Gson syntax errors are wrapped so that callers handle a single parse exception type.
            throw new DataParseException("Malformed reply", e);
        }

        ResponsePacket packet;
        try {
            packet = packetClass.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e) {
            // A packet class without an accessible no-argument constructor is raised as an
            // unchecked error.
            throw new IllegalStateException("Cannot create " + packetClass.getName(), e);
        }
        // Known codes map to their constant and all others to UNKNOWN: 1001 gives
        // INVALID_CLIENT_ID, and 7 gives UNKNOWN.
        packet.status = ResponseStatus.valueOf(status.getAsInt());
        // The body is kept as JSON text. {"status":0,"body":{"a":1}} stores {"a":1}, a string body
        // keeps its quotes, and a missing or null body stores null.
        packet.body = body == null || body.isJsonNull() ? null : body.toString();
        return packet;
    }
}

/*
 * Fetches an image over HTTP into memory and turns it into a Bitmap. downloadBytes opens a GET
 * connection and reads the whole body through a SkippingInputStream with readAllBytes. getBitmap
 * then either caches the raw bytes in ImageLoader or marks them for comparison, and passes them
 * with size bounds to BitmapDecoder. Any failure is logged and comes back as null.
 */
package com.renlara.sdk.other;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import unnamed.SkippingInputStream;

public class ImageDownloader {
	/**
	 * Used as the maxHeight when a compared image was given no height bound.
	 */
	protected static int DEFAULT_SIZE = 150 * 1024;
	/**
	 * Byte size at or above which getBitmap stops caching the raw bytes.
	 */
	protected static int DEFAULT_MAX_BYTES = 200 * 1024;
	static final HostnameVerifier HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	public static Bitmap getBitmap(String url, int maxWidth, int maxHeight) {
		return getBitmap(url,maxWidth,maxHeight,-1);
	}
	
	/**
	 * With no bounds, a 100 KB body is under 204,800 bytes, so it is cached and decoded as is. A
	 * 250 KB body is 256,000 bytes, which sets needCompare and a maxHeight of 153,600, and it is
	 * not cached.
	 */
	public static Bitmap getBitmap(String url, int maxWidth, int maxHeight,int maxBytes) {
		if(maxBytes == -1){
			maxBytes = DEFAULT_MAX_BYTES;
		}
		byte[] bytes = downloadBytes(url);
		Bitmap ret = null;
		if (bytes != null) {
			boolean needCompare = false;
			if (bytes.length >= maxBytes || maxWidth != -1 || maxHeight != -1) {
				needCompare = true;
			}
			if (!needCompare) {
				ImageLoader.getInstance().put(bytes, url);
			} else {
				maxHeight = maxHeight == -1 ? DEFAULT_SIZE : maxHeight;
			}
			ret = BitmapDecoder.decode(bytes, needCompare, maxWidth, maxHeight);
		}
		return ret;
	}

	/**
	 * Affects only systems below API level 8, where it turns off HTTP keep-alive for the whole
	 * process.
	 */
	public static void disableKeepAlive() {
		// SDK 8 以前的系统禁用 keep-alive
		if (isLegacySdk()) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * Reads in 1 KB chunks. Any exception yields null, and the stream is closed in every case.
	 */
	static byte[] readAllBytes(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] bufferBytes = new byte[1024];
		byte[] resultBytes = null;
		try {
			int len;
			while ((len = in.read(bufferBytes)) != -1) {
				out.write(bufferBytes, 0, len);
			}
			resultBytes = out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return resultBytes;
	}

	/**
	 * Returns null for a null URL, a malformed URL, a non-200 status or an I/O failure. Only the
	 * connect timeout of 5 seconds is set.
	 */
	public static byte[] downloadBytes(String url) {
		HttpURLConnection connection = null;
		byte[] result = null;
		try {
			if (url == null) {
				Log.w("ImageDownLoad", "downloadBitmap fail url is none");
				return null;
			}
			disableKeepAlive();
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("connection", "close");

			// For statuses of 400 and above, getInputStream throws IOException, which is handled
			// by the catch below.
			final InputStream in = connection.getInputStream();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				result = readAllBytes(new SkippingInputStream(in));
			} else {
				return null;
			}
		} catch (final MalformedURLException e) {
			Log.w("ImageDownLoad", "MalformedURL downloadBitmap fail url=" + url);
		} catch (final IOException e) {
			try {
				// getResponseMessage can throw as well, so it gets its own try block.
				Log.w("ImageDownLoad", "IO downloadBitmap fail url=" + url + "\n error msg=" + connection.getResponseMessage());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} finally {
			if (null != connection) {
				connection.disconnect();
			}
		}
		return result;
	}

	public static boolean isLegacySdk() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
	}
}

package com.renlara.sdk.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import unnamed.BitmapSizer;

/**
 * Loads ad images by URL and caches them: decoded bitmaps in memory, and, when enabled, the raw
 * bytes in files under the cache directory.
 */
public final class ImageLoader {

    private static final String TAG = "ImageLoader";

    private static ImageLoader sInstance;

    private final BitmapSizer memoryCache;

    private volatile File cacheDir;

    private volatile boolean diskCacheEnabled;

    private ImageLoader() {
        long capacity = Runtime.getRuntime().maxMemory() / 8;
        memoryCache = new BitmapSizer(this, (int) Math.min(capacity, Integer.MAX_VALUE));
    }

    public static synchronized ImageLoader getInstance() {
        if (sInstance == null) {
            sInstance = new ImageLoader();
        }
        return sInstance;
    }

    /**
     * The disk cache directory, relative to the app's cache directory.
     */
    public void setCacheDir(Context context, String dir) {
        cacheDir = new File(context.getCacheDir(), dir);
    }

    public void setDiskCacheEnabled(boolean enabled) {
        diskCacheEnabled = enabled;
    }

    /**
     * Keeps the image under its URL: decoded in memory, and the bytes on disk when enabled.
     */
    public void put(byte[] bytes, String url) {
        if (bytes == null || bytes.length == 0 || url == null) {
            return;
        }
        Bitmap bitmap = BitmapDecoder.decode(bytes, false, -1, -1);
        if (bitmap != null) {
            memoryCache.put(url, bitmap);
        }
        File file = diskFile(url);
        if (file != null) {
            writeBytes(file, bytes);
        }
    }

    public void clear() {
        memoryCache.evictAll();
    }

    /**
     * Looks in memory, then on disk when enabled, then downloads the image only when download is
     * true. Returns null when none of them has it.
     */
    public Bitmap loadBitmap(String url, boolean download) {
        if (url == null) {
            return null;
        }
        Bitmap bitmap = (Bitmap) memoryCache.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        File file = diskFile(url);
        if (file != null && file.isFile()) {
            bitmap = BitmapDecoder.decode(readBytes(file), false, -1, -1);
            if (bitmap != null) {
                memoryCache.put(url, bitmap);
                return bitmap;
            }
        }
        if (download) {
            bitmap = ImageDownloader.getBitmap(url, -1, -1);
            if (bitmap != null) {
                memoryCache.put(url, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * The file for url, or null when the disk cache is off or has no directory.
     */
    private File diskFile(String url) {
        File dir = cacheDir;
        if (!diskCacheEnabled || dir == null) {
            return null;
        }
        return new File(dir, hashOf(url));
    }

    private static String hashOf(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                name.append(String.format("%02x", b & 0xff));
            }
            return name.toString();
        }
        catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(url.hashCode());
        }
    }

    private static void writeBytes(File file, byte[] bytes) {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create cache directory " + dir);
            return;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(bytes);
        }
        catch (IOException e) {
            Log.w(TAG, "cannot write cache file " + file + ": " + e.getMessage());
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException ignored) {
                }
            }
        }
    }

    private static byte[] readBytes(File file) {
        try {
            return ImageDownloader.readAllBytes(new FileInputStream(file));
        }
        catch (IOException e) {
            Log.w(TAG, "cannot read cache file " + file + ": " + e.getMessage());
            return null;
        }
    }
}

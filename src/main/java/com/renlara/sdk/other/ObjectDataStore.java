/*
 * Stores one object per key as a JSON file through FileCache and reads lists back element by
 * element. Absent, empty or unreadable data is treated as an empty list.
 */
package com.renlara.sdk.other;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import unnamed.FileCache;

/**
 * Keeps objects as JSON in the app's private files, one file per key. Saving nothing or an empty
 * collection deletes the key's file.
 */
public class ObjectDataStore extends FileCache {

    private static final String TAG = "ObjectDataStore";

    public void save(Context context, String key, Object obj) {
        // Deleting here means an empty list is never written as a file, so loadList finds no file
        // and returns a new empty list.
        if (obj == null || (obj instanceof Collection && ((Collection<?>) obj).isEmpty())) {
            deleteFile(context, key);
            return;
        }
        try {
            writeFile(context, key, JsonUtils.toJson(obj));
        }
        catch (IOException e) {
            // Write failures are only logged, and the caller gets no signal.
            Log.w(TAG, "Cannot save " + key, e);
        }
    }

    public <T> ArrayList<T> loadList(Context context, String key, Class<T> type) {
        String text = readFile(context, key);
        if (TextUtils.isEmpty(text)) {
            return new ArrayList<T>();
        }
        try {
            JsonElement root = JsonParser.parseString(text);
            ArrayList<T> list = new ArrayList<T>();
            // A root that is not an array yields an empty list, not an error.
            if (root.isJsonArray()) {
                for (JsonElement element : root.getAsJsonArray()) {
                    T item = JsonUtils.fromJson(element.toString(), type);
                    // Elements that parse to null are dropped, so the returned list can be shorter
                    // than the stored array.
                    if (item != null) {
                        list.add(item);
                    }
                }
            }
            return list;
        }
        catch (JsonParseException | DataParseException e) {
            // One malformed element discards the whole list, including items already parsed.
            Log.w(TAG, "Cannot read " + key, e);
            return new ArrayList<T>();
        }
    }
}

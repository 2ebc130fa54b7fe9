/*
 * Formats SDK debug messages and writes each one to the system log, with the device ID set at
 * startup in brackets. While a text view is registered through setLogView, an HTML-escaped copy of
 * each line is also posted to the main thread for display.
 */
package com.renlara.sdk.other;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import unnamed.LogLineAppender;

/**
 * Debug log of the SDK. Lines go to the system log and, when a log view is set, are appended to
 * it on the main thread.
 */
public final class Logger {

    private static final String LINE_COLOR = "#333333";

    private static volatile String deviceId;

    private static volatile TextView logView;

    private static volatile ScrollView scrollView;

    private Logger() {
    }

    public static void setDeviceId(String id) {
        deviceId = id;
    }

    public static void debug(Object tag, String... parts) {
        StringBuilder builder = new StringBuilder();
        // A null parts array gives an empty message rather than an exception; a null element is
        // appended as the text "null".
        if (parts != null) {
            for (String part : parts) {
                builder.append(part);
            }
        }
        // The tag object only supplies the log tag, taken from its class name.
        String name = tagName(tag);
        String message = builder.toString();
        Log.d(name, "[" + deviceId + "] " + message);

        if (logView != null) {
            // Escaped because the appender renders the line as HTML in the given colour.
            String line = TextUtils.htmlEncode(name + ": " + message);
            new Handler(Looper.getMainLooper()).post(new LogLineAppender(line, LINE_COLOR));
        }
    }

    public static synchronized void setLogView(TextView view, ScrollView scroller) {
        logView = view;
        scrollView = scroller;
    }

    public static TextView getLogView() {
        return logView;
    }

    public static ScrollView getScrollView() {
        return scrollView;
    }

    private static String tagName(Object tag) {
        if (tag == null) {
            return Logger.class.getSimpleName();
        }
        String name = tag.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the full name, such as Outer$1, is used
        // instead.
        return name.isEmpty() ? tag.getClass().getName() : name;
    }
}

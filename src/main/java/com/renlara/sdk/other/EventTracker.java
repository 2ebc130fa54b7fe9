/*
 * Stamps an event with its billing mode and appends it to the report manager's pending list,
 * holding that list's lock while adding; a null event is dropped.
 */
package com.renlara.sdk.other;

import android.content.Context;

import java.util.List;

import unnamed.ReportManager;

/**
 * Queues events for the next report.
 */
public final class EventTracker {

    private EventTracker() {
    }

    public static void track(Context context, TrackingEvent event, int billingMode) {
        if (event == null) {
            return;
        }
        event.billingMode = billingMode;
        List<TrackingEvent> pending = ReportManager.getInstance().pendingReports;
        synchronized (pending) {
            pending.add(event);
        }
    }
}

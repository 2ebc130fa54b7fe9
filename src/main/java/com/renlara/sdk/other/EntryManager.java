/*
 * Keeps two copy-on-write lists, one of entries and one of listeners, so dispatchChange can
 * iterate while other threads add. Each newly added entry gets a ManagerListener built on this
 * manager as its change listener.
 */
package com.renlara.sdk.other;

import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ManagerListener;

/**
 * Holds entries and passes each change of one of them on to the manager's own listeners.
 */
public class EntryManager {

    private final CopyOnWriteArrayList<Entry> entries = new CopyOnWriteArrayList<Entry>();

    private final CopyOnWriteArrayList<OnChangeListener> listeners = new CopyOnWriteArrayList<OnChangeListener>();

    public void addEntry(Entry entry) {
        // A null or already-held entry is a no-op, so an entry's listener is set only on its first
        // add.
        if (entry != null && entries.addIfAbsent(entry)) {
            entry.setOnChangeListener(new ManagerListener(this));
        }
    }

    public void addListener(OnChangeListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public static void dispatchChange(EntryManager manager, Entry entry, int flags) {
        for (OnChangeListener listener : manager.listeners) {
            listener.onChanged(entry, flags);
        }
    }
}

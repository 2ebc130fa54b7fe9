package com.renlara.sdk.other;

/**
 * An item that tells its listener when it changes.
 */
public class Entry {

    private volatile OnChangeListener listener;

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Tells the listener, if any, of a change described by flags.
     */
    public void notifyChanged(int flags) {
        OnChangeListener current = listener;
        if (current != null) {
            current.onChanged(this, flags);
        }
    }
}

package com.renlara.sdk.other;

/**
 * Told when an entry changes.
 */
public interface OnChangeListener {

    void onChanged(Entry entry, int flags);
}

/*
 * Keeps listener registrations as class and listener pairs in one list, guarded by the object's
 * lock. Lookups match the class exactly, so a listener is only returned for the class it was added
 * under, not for a supertype.
 */
package com.ralvavan.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Listeners kept by their listener class, in the order they were added.
 */
public class EventListenerList {

    /**
     * Each entry holds the class at [0] and the listener at [1].
     */
    private final List<Object[]> _entries = new ArrayList<Object[]>();

    public synchronized <T> void add(Class<T> listenerClass, T listener) {
        // Null listeners are ignored. Duplicates are not, and each add needs its own remove.
        if (listener != null) {
            _entries.add(new Object[]{listenerClass, listener});
        }
    }

    public synchronized <T> void remove(Class<T> listenerClass, T listener) {
        // The scan goes backward and stops at the first match, so only the most recently added
        // identical pair is removed. Listeners are compared by identity, not equals.
        for (int i = _entries.size() - 1; i >= 0; i--) {
            Object[] entry = _entries.get(i);
            if (entry[0] == listenerClass && entry[1] == listener) {
                _entries.remove(i);
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T[] getListeners(Class<T> listenerClass) {
        List<T> result = new ArrayList<T>();
        for (Object[] entry : _entries) {
            if (entry[0] == listenerClass) {
                result.add((T) entry[1]);
            }
        }
        // An array created with listenerClass as its element type lets callers hold a real T[]. It
        // is a snapshot, so listeners may add or remove others while it is being walked.
        return result.toArray((T[]) Array.newInstance(listenerClass, result.size()));
    }
}

/*
 * One counter, guarded by the instance's lock: each lock raises it, each unlock lowers it but
 * never below zero, and isLocked reports whether it is above zero.
 */
package com.ralvavan.dp.kioskwidgets.utils;

/**
 * The application's lock of the user's touches while an action runs (a link to an account, the
 * opening of the reader...). Locks are counted: the touches are locked until each lock has had
 * its unlock; an unlock with no lock left does nothing.
 */
public class TouchLocker {

    private static TouchLocker instance;

    private int _locks;

    public static synchronized TouchLocker getInstance() {
        if (instance == null) {
            instance = new TouchLocker();
        }
        return instance;
    }

    public synchronized void lock() {
        _locks++;
    }

    public synchronized void unlock() {
        // Example: lock, lock, unlock leaves 1, so touches stay locked; a second unlock gives 0,
        // and a third leaves it at 0.
        if (_locks > 0) {
            _locks--;
        }
    }

    /**
     * @return true while a lock has not had its unlock; the screens ignore touches then
     */
    public synchronized boolean isLocked() {
        return _locks > 0;
    }
}

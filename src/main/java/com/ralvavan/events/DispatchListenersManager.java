/*
 * Listeners are kept per class key in the order they were added. addListener, removeListener and
 * the copy made by getListeners all lock the instance, while perform calls the event outside the
 * lock, working from that copy. getInstance builds the static instance lazily, and setInstance or
 * releaseInstance can swap it or drop it.
 */
package com.ralvavan.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide registry of listeners by listener class. perform sends an event to every listener
 * registered for the event's class, synchronously on the calling thread. Listeners are held
 * strongly until removed or until releaseInstance.
 */
public class DispatchListenersManager {

    /**
     * Guarded by the class lock of the static synchronized methods. After releaseInstance, the
     * next getInstance builds a new, empty manager.
     */
    private static DispatchListenersManager _instance;

    /**
     * Keyed by the exact class object given to addListener, so only events naming that same class
     * reach a listener.
     */
    private final HashMap<Class<?>, List<Object>> _listeners = new HashMap<Class<?>, List<Object>>();

    public static synchronized DispatchListenersManager getInstance() {
        if (_instance == null) {
            _instance = new DispatchListenersManager();
        }
        return _instance;
    }

    /**
     * Drops every registered listener.
     */
    public static synchronized void releaseInstance() {
        _instance = null;
    }

    /**
     * Puts the manager given (null for none) in place of the current one, which it returns.
     */
    public static synchronized DispatchListenersManager setInstance(DispatchListenersManager instance) {
        DispatchListenersManager previous = _instance;
        _instance = instance;
        return previous;
    }

    public synchronized <L> void addListener(Class<L> listenerClass, L listener) {
        List<Object> list = _listeners.get(listenerClass);
        if (list == null) {
            list = new ArrayList<Object>();
            _listeners.put(listenerClass, list);
        }
        // Equality comes from the listener's equals, so adding the same listener twice registers
        // it only once.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized <L> void removeListener(Class<L> listenerClass, L listener) {
        List<Object> list = _listeners.get(listenerClass);
        if (list != null) {
            // Removes one equal entry if there is one. An unknown class or listener is ignored,
            // and an emptied list stays in the map.
            list.remove(listener);
        }
    }

    /**
     * A copy, so a listener may add or remove listeners while it is called.
     */
    @SuppressWarnings("unchecked")
    private synchronized <L> List<L> getListeners(Class<L> listenerClass) {
        List<Object> list = _listeners.get(listenerClass);
        return list == null ? new ArrayList<L>() : new ArrayList<L>((List<L>) list);
    }

    /**
     * The copy is made under the lock, so listeners run unlocked. A listener removed during the
     * loop is still called in this pass.
     */
    public <L> void perform(DispatchEvent<L> event) {
        for (L listener : getListeners(event.getListenerClass())) {
            event.dispatch(listener);
        }
    }

    public <L, A> void perform(DispatchEvent1<L, A> event, A arg) {
        for (L listener : getListeners(event.getListenerClass())) {
            event.dispatch(listener, arg);
        }
    }

    public <L, A, B> void perform(DispatchEvent2<L, A, B> event, A arg1, B arg2) {
        for (L listener : getListeners(event.getListenerClass())) {
            event.dispatch(listener, arg1, arg2);
        }
    }

    public <L, A, B, C, D> void perform(DispatchEvent4<L, A, B, C, D> event, A arg1, B arg2, C arg3, D arg4) {
        for (L listener : getListeners(event.getListenerClass())) {
            event.dispatch(listener, arg1, arg2, arg3, arg4);
        }
    }
}

/*
 * Subclasses fix the listener type at construction and implement dispatch, which
 * DispatchListenersManager.perform calls once for each listener registered under that class.
 */
package com.ralvavan.events;

/**
 * An event sent by DispatchListenersManager to every listener registered for its listener class.
 */
public abstract class DispatchEvent<L> {

    private final Class<L> _listenerClass;

    public DispatchEvent(Class<L> listenerClass) {
        _listenerClass = listenerClass;
    }

    public Class<L> getListenerClass() {
        return _listenerClass;
    }

    public abstract void dispatch(L listener);
}

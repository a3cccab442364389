/*
 * The listener class given at construction selects the listeners perform calls, and dispatch hands
 * each one the same four arguments in order.
 */
package com.ralvavan.events;

/**
 * A DispatchEvent with four arguments, given to DispatchListenersManager.perform.
 */
public abstract class DispatchEvent4<L, A, B, C, D> {

    private final Class<L> _listenerClass;

    public DispatchEvent4(Class<L> listenerClass) {
        _listenerClass = listenerClass;
    }

    public Class<L> getListenerClass() {
        return _listenerClass;
    }

    public abstract void dispatch(L listener, A arg1, B arg2, C arg3, D arg4);
}

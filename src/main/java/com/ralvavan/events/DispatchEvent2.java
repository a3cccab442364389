/*
 * The listener class given at construction selects the listeners perform reaches, and dispatch
 * hands each of them both arguments unchanged.
 */
package com.ralvavan.events;

/**
 * A DispatchEvent with two arguments, given to DispatchListenersManager.perform.
 */
public abstract class DispatchEvent2<L, A, B> {

    private final Class<L> _listenerClass;

    public DispatchEvent2(Class<L> listenerClass) {
        _listenerClass = listenerClass;
    }

    public Class<L> getListenerClass() {
        return _listenerClass;
    }

    public abstract void dispatch(L listener, A arg1, B arg2);
}

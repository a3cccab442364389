/*
 * The listener class given at construction selects the listeners perform reaches, and dispatch
 * hands each of them the same single argument.
 */
package com.ralvavan.events;

/**
 * A DispatchEvent with one argument, given to DispatchListenersManager.perform.
 */
public abstract class DispatchEvent1<L, A> {

    private final Class<L> _listenerClass;

    public DispatchEvent1(Class<L> listenerClass) {
        _listenerClass = listenerClass;
    }

    public Class<L> getListenerClass() {
        return _listenerClass;
    }

    public abstract void dispatch(L listener, A arg);
}

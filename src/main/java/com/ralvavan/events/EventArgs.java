/*
 * An immutable holder, set once in the constructor; GenericEvent listeners read the value through
 * getValue1.
 */
package com.ralvavan.events;

/**
 * The value carried by a GenericEvent.
 */
public class EventArgs<T> {

    private final T _value1;

    public EventArgs(T value1) {
        _value1 = value1;
    }

    public T getValue1() {
        return _value1;
    }
}

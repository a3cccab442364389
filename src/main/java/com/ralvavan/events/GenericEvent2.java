/*
 * Implemented by callers that want the sender plus two separately typed values.
 */
package com.ralvavan.events;

/**
 * Listener told with its sender and two values.
 */
public interface GenericEvent2<T1, T2> {

    void performed(Object sender, T1 arg1, T2 arg2);
}

/*
 * Implemented by callers that want the sender plus one value wrapped in EventArgs.
 */
package com.ralvavan.events;

/**
 * Listener told with its sender and one value.
 */
public interface GenericEvent<T> {

    void performed(Object sender, EventArgs<T> e);
}

/*
 * Implemented by callers that need only the sender of the notification.
 */
package com.ralvavan.events;

/**
 * Listener told with its sender only.
 */
public interface SimpleEvent {

    void performed(Object sender);
}

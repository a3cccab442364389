/*
 * A single callback with no arguments that reports only that demo mode is on.
 */
package com.ralvavan.dp.connection.listener;

/**
 * Told when the application runs in demo mode (its certificate lists no accepted licence).
 */
public interface DemoListener {
    void onDemoEnabled();
}

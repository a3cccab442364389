/*
 * Keeps one lazily made single-thread executor in a static field; both methods are synchronized,
 * so concurrent callers share one instance. shutdownNow interrupts the running task and drops
 * queued ones, and the next getExecutor makes a new executor.
 */
package com.ralvavan.dp.reader.engine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The engine's background executor (PDF page loading), made on first use and shut down when the
 * reader releases its resources.
 */
public class EngineExecutors {

    private static ExecutorService executor;

    public static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    public static synchronized void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}

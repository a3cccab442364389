/*
 * Keeps one lazily made shared instance whose single main-looper handler backs both post and
 * postAndWait. createHandler builds a fresh handler on every call.
 */
package com.ralvavan.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Gives handlers bound to the main thread, whatever thread asks for them, and runs work there.
 */
public class SafeHandler {

    private static SafeHandler _instance;

    private final Handler _handler = new Handler(Looper.getMainLooper());

    public static synchronized SafeHandler getInstance() {
        if (_instance == null) {
            _instance = new SafeHandler();
        }
        return _instance;
    }

    public Handler createHandler() {
        return new Handler(Looper.getMainLooper());
    }

    public Handler createUIHandler() {
        return createHandler();
    }

    public boolean post(Runnable runnable) {
        return _handler.post(runnable);
    }

    /**
     * Runs the runnable on the main thread and returns once it has run. On the main thread it runs
     * at once.
     */
    public void postAndWait(final Runnable runnable) {
        // On the main thread the runnable runs here, because waiting on the latch would block the
        // very thread that must drain the queue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        _handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    // In finally so that a runnable that throws still releases the waiting thread.
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and keeps the interrupt flag; the runnable may
            // still run later.
            Thread.currentThread().interrupt();
        }
    }
}

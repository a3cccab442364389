/*
 * Debug logging of heap use, tagged with the calling class's simple name.
 */
package com.ralvavan.playerscreen;

import android.util.Log;

/**
 * Helpers of the screen player.
 */
public class PlayerUtils {

    /**
     * Logs the memory the VM uses, under the caller's name.
     */
    public static void logMemoryUsage(Class<?> caller) {
        Runtime runtime = Runtime.getRuntime();
        // Used memory is the heap the VM has allocated minus what is free in it, in KB; for
        // example 48 MB allocated with 16 MB free logs 32768 KB, against maxMemory, the most the
        // heap may grow to.
        long used = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
        Log.d(caller.getSimpleName(), "memory used " + used + " KB of " + runtime.maxMemory() / 1024 + " KB");
    }
}

/*
 * Sends debug and error messages to android.util.Log only while Debug.LOGENABLED is true. When it
 * is false nothing is written and both methods return 0.
 */
package com.ralvavan.AFDebugTools;

/**
 * android.util.Log, written only while logging is enabled (com.ralvavan.utils.Debug.LOGENABLED).
 */
public class Log {

    public static int d(String tag, String msg) {
        return com.ralvavan.utils.Debug.LOGENABLED ? android.util.Log.d(tag, msg) : 0;
    }

    public static int e(String tag, String msg) {
        return com.ralvavan.utils.Debug.LOGENABLED ? android.util.Log.e(tag, msg) : 0;
    }
}

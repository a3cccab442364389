/*
 * Stand-in for com.github.jiboo.dwiinaar.bitmapmanager.util.AfterSelectionListener (Dwiinaar bitmap
 * manager, not served by any registry); the code uses only its quiet close of a stream or reader.
 */
package com.github.jiboo.dwiinaar.bitmapmanager.util;

import java.io.Closeable;
import java.io.IOException;

public class AfterSelectionListener {

    /** Closes the closeable, ignoring null and any error on close. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // closing quietly
        }
    }
}

/*
 * Stand-in for org.shared.io.util.StreamUtils (not served by any registry); the code uses only its
 * quiet close of a stream.
 */
package org.shared.io.util;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {

    /** Closes the stream, ignoring null and any error on close. */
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

/*
 * Static helpers that turn null into an empty string, pick the first non-empty value, capitalise a
 * first letter and copy bytes into a fixed-size buffer.
 */
package com.ralvavan.utils;

import android.text.TextUtils;

/**
 * String helpers.
 */
public class StringUtils {

    public static String getStringNotNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * @return the first value that is neither null nor empty, or null
     */
    public static String firstNonNullOrEmpty(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    public static String capitalizeFirstLetter(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        // Only the first character changes, upper-cased by the default locale: "abc" gives "Abc".
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    /**
     * Copies at most size bytes of src into dest; the rest of the first size bytes of dest is
     * zero-filled.
     */
    public static void strcpy(byte[] dest, byte[] src, int size) {
        // dest needs at least size bytes; src is cut at size or padded with zeros, so src {1,2,3}
        // with size 5 gives {1,2,3,0,0}.
        for (int i = 0; i < size; i++) {
            dest[i] = i < src.length ? src[i] : 0;
        }
    }
}

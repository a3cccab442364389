/*
 * A package-private class that cannot be instantiated and holds one static number reader shared by
 * the model classes.
 */
package com.ralvavan.dp.connection.model;

import java.util.Map;

/**
 * Reads the numbers of the maps the server's JSON is turned into: a number may come as any Number
 * or as its text.
 */
final class MapValues {

    private MapValues() {
    }

    /**
     * A Number is truncated by longValue, and a String is parsed as a double and then cast, so
     * "12.7" gives 12 and "1e3" gives 1000. A null map, a missing key, any other type or
     * unparseable text returns defaultValue.
     */
    static long optLong(Map<String, Object> map, String key, long defaultValue) {
        Object value = map != null ? map.get(key) : null;
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return (long) Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}

/*
 * Static readers over loosely typed maps, each tolerating a null map.
 */
package com.ralvavan.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Typed reads from the maps that JSONUtils makes of the server's JSON. Each returns the given
 * default when the key is absent or holds a value of another kind.
 */
public class CollectionsUtils {

    public static <T> List<T> collectionToList(Collection<T> collection) {
        // The result is always a new, modifiable list, so changing it never touches the source. A
        // null collection gives an empty list.
        return collection == null ? new ArrayList<T>() : new ArrayList<T>(collection);
    }

    /**
     * A value that is not a String (a number, a boolean) is given in its text form.
     */
    public static String optStringFromMap(Map<String, ?> map, String key, String defaultValue) {
        Object value = map == null ? null : map.get(key);
        // A key that is present but mapped to null also gives the default.
        return value == null ? defaultValue : value.toString();
    }

    public static boolean optBooleanFromMap(Map<String, ?> map, String key, boolean defaultValue) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // Any string other than "true" (in any case) reads as false, not as the default. For
            // example, "yes" gives false.
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> optHashMapFromMap(Map<String, ?> map, String key, HashMap<String, Object> defaultValue) {
        Object value = map == null ? null : map.get(key);
        // Only the value's kind is checked. A Map that is not a HashMap gives the default.
        return value instanceof HashMap ? (HashMap<String, Object>) value : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public static List<HashMap<String, Object>> optHashMapListFromMap(Map<String, ?> map, String key, List<HashMap<String, Object>> defaultValue) {
        Object value = map == null ? null : map.get(key);
        // Only the value is checked for being a List, not its elements.
        return value instanceof List ? (List<HashMap<String, Object>>) value : defaultValue;
    }
}

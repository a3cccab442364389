/*
 * Process-wide map from an activity class to an array of objects, with every access synchronized
 * on the single instance.
 */
package com.ralvavan.utils;

import java.util.HashMap;

/**
 * Hands objects that cannot go in an Intent to an activity about to start: the starter puts them
 * under the activity's class, the activity reads them at creation.
 */
public class ActivityExtraReference {

    private static ActivityExtraReference _instance;

    private final HashMap<Class<?>, Object[]> _extras = new HashMap<Class<?>, Object[]>();

    public static synchronized ActivityExtraReference getInstance() {
        if (_instance == null) {
            _instance = new ActivityExtraReference();
        }
        return _instance;
    }

    public synchronized void putExtras(Class<?> activityClass, Object... extras) {
        // A second put for the same class replaces the first; reading never removes an entry, so
        // it stays until replaced.
        _extras.put(activityClass, extras);
    }

    /**
     * @return the objects put for the class, or null
     */
    public synchronized Object[] getExtras(Class<?> activityClass) {
        return _extras.get(activityClass);
    }

    /**
     * @return the first object put for the class, or null
     */
    public synchronized Object getExtra(Class<?> activityClass) {
        Object[] extras = _extras.get(activityClass);
        // An empty array, as from putExtras(cls) with no objects, gives null, the same as no
        // entry.
        return extras == null || extras.length == 0 ? null : extras[0];
    }
}

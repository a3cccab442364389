/*
 * Caches element constructors by class name so that reflection runs once for each name.
 * getConstructor resolves the name, falls back to LEDefault when the class is missing or is not a
 * LayoutElement, and stores the result under the name that was asked for. Both methods are
 * synchronized on the class, so the shared map is safe across threads.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * The element constructors {@link LayoutElementFactory} has looked up, by element class name, so
 * each class is found by name once. The reader releases them when it closes.
 */
public class LayoutElementCache {

    /**
     * Keyed by the name asked for, not by the class found. An unknown name therefore maps to
     * LEDefault's constructor and is not looked up again.
     */
    private static final Map<String, Constructor<? extends LayoutElement<?>>> constructors = new HashMap<String, Constructor<? extends LayoutElement<?>>>();

    /**
     * @return the (Context) constructor of the named element class, or LEDefault's when there is
     * no such element class.
     */
    @SuppressWarnings("unchecked")
    static synchronized Constructor<? extends LayoutElement<?>> getConstructor(String elementClassName) {
        Constructor<? extends LayoutElement<?>> constructor = constructors.get(elementClassName);
        if (constructor == null) {
            Class<?> elementClass = LEDefault.class;
            try {
                Class<?> found = Class.forName(elementClassName);
                // A class that exists but is not a LayoutElement also falls back to LEDefault, and
                // in that case nothing is logged.
                if (LayoutElement.class.isAssignableFrom(found)) {
                    elementClass = found;
                }
            } catch (ClassNotFoundException e) {
                android.util.Log.w("LayoutElementCache", "No element class " + elementClassName + ", using LEDefault.");
            }
            try {
                // getConstructor only finds a public constructor that takes exactly a Context.
                constructor = (Constructor<? extends LayoutElement<?>>) elementClass.getConstructor(Context.class);
            } catch (NoSuchMethodException e) {
                // Nothing is cached when this throws, so each later call for the name tries again
                // and fails again.
                throw new IllegalStateException(elementClass + " has no (Context) constructor", e);
            }
            constructors.put(elementClassName, constructor);
        }
        return constructor;
    }

    public static synchronized void release() {
        // Later calls look each class up by name once more.
        constructors.clear();
    }
}

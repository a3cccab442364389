/*
 * Wraps a Context so that every call goes to the base context except getPackageName, which answers
 * the name given at construction instead.
 */
package com.ralvavan.spoof;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * A Context that gives another package name, for libraries that report under that name.
 */
public class Spoof extends ContextWrapper {

    private final String _packageName;

    public Spoof(Context base, String packageName) {
        super(base);
        _packageName = packageName;
    }

    @Override
    public String getPackageName() {
        return _packageName;
    }
}

/*
 * Abstract LinearLayout row for AFGenAdapter, leaving updateModel to subclasses.
 */
package com.ralvavan.utils.adapter;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Base row view for an {@link AFGenAdapter}: a LinearLayout built from a context alone, that shows
 * the model it is given.
 */
public abstract class AFItem extends LinearLayout implements AFIGenItem {

    /**
     * Subclasses must declare their own (Context) constructor, since the adapter looks it up on
     * the subclass itself.
     */
    public AFItem(Context context) {
        super(context);
    }

    @Override
    public abstract void updateModel(Object model);
}

package com.ralvavan.binder;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that keeps only a weak reference to its owner.
 */
public class WeakRefBinder<S> extends Binder {

    /**
     * Tag string with no use in the shown code.
     */
    private String tag = "LocalBinder";

    /**
     * The owner reference
     */
    private WeakReference<S> ownerRef;

    /**
     * Constructor with only the owner as parameters
     */
    public WeakRefBinder(S owner) {
        // Held weakly so the binder does not keep its owner from being garbage collected.
        this.ownerRef = new WeakReference<S>(owner);
    }

    /**
     * @return the owner, or null once it has been collected
     */
    public S getOwner() {
        return ownerRef.get();
    }
}

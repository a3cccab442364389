/*
 * Exposes IssuesFragment's static drawable cache to other issue views through one static delegate,
 * so they share its cached drawables.
 */
package com.ralvavan.dp.template.kiosk.component.issues;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * The issues' screens' shared drawables.
 */
public class IssuesComponent {

    /**
     * @return the state-coloured drawable of the resource, from IssuesFragment's cache
     */
    public static Drawable getCachedDrawable(Context context, int drawableResId) {
        return IssuesFragment.getCachedDrawable(context, drawableResId);
    }
}

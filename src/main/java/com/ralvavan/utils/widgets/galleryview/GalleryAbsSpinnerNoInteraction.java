/*
 * Turns off direct touch on the gallery: onTouchEvent never handles an event, while
 * simulateTouchEvent passes the owner's events to handleTouchEvent, inherited from
 * GalleryAbsSpinner.
 */
package com.ralvavan.utils.widgets.galleryview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A gallery that ignores the touches it receives: it moves only from the touch events its owner
 * hands it with {@link #simulateTouchEvent(MotionEvent)}.
 */
public class GalleryAbsSpinnerNoInteraction extends GalleryAbsSpinner {

    public GalleryAbsSpinnerNoInteraction(Context context) {
        super(context);
    }

    public GalleryAbsSpinnerNoInteraction(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture unhandled, so the framework sends its later events to
        // the parent rather than to this view.
        return false;
    }

    /** Handles the event as a touch on the gallery (coordinates relative to the gallery). */
    public boolean simulateTouchEvent(MotionEvent event) {
        return handleTouchEvent(event);
    }
}

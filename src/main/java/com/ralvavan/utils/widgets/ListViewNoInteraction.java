/*
 * Both touch entry points return false, so children keep their own touches and the list never
 * scrolls from touches delivered to it. Only simulateTouchEvent passes events on to ListView's own
 * handling.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that ignores the touches it receives: it scrolls and clicks only from the touch events
 * its owner hands it with {@link #simulateTouchEvent(MotionEvent)}.
 */
public class ListViewNoInteraction extends ListView {

    public ListViewNoInteraction(Context context) {
        super(context);
    }

    public ListViewNoInteraction(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never takes a gesture away from its children.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The event is not consumed, so it goes back up to the parent.
        return false;
    }

    /** Handles the event as a touch on the list (coordinates relative to the list). */
    public boolean simulateTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }
}

/*
 * Builds touch listeners that tint a view's background while a finger is down and restore it on
 * release or cancel. Each overload fills in a default and passes on to the two-filter version. The
 * listener keeps no per-view state, so one instance can serve many views.
 */
package com.ralvavan.utils;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch feedback for buttons drawn from images: the background is tinted while pressed.
 */
public class ButtonUtils {

    private static final int DEFAULT_PRESSED_COLOR = 0x88000000;

    public static View.OnTouchListener getFilterTouchListener() {
        // With SRC_ATOP the colour is drawn only over the background's own non-transparent pixels,
        // so the button's shape is kept.
        return getFilterTouchListener(new PorterDuffColorFilter(DEFAULT_PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP));
    }

    public static View.OnTouchListener getFilterTouchListener(ColorFilter pressedFilter) {
        return getFilterTouchListener(pressedFilter, null);
    }

    /**
     * @param releasedFilter the filter put back on release (null clears it)
     */
    public static View.OnTouchListener getFilterTouchListener(final ColorFilter pressedFilter, final ColorFilter releasedFilter) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Drawable background = view.getBackground();
                // Views without a background are left alone.
                if (background != null) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            background.setColorFilter(pressedFilter);
                            view.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        // Cancel restores the background too, so a gesture taken over by a parent
                        // does not leave the button tinted. Moving off the view keeps the tint
                        // until up or cancel.
                        case MotionEvent.ACTION_CANCEL:
                            background.setColorFilter(releasedFilter);
                            view.invalidate();
                            break;
                        default:
                            break;
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own press and click
                // handling still runs.
                return false;
            }
        };
    }
}

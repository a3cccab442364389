/*
 * Routes gestures for a karaoke sub-layout. The superclass gets the first chance, then the element
 * itself. When the element accepts the gesture, the tap point is converted to element-relative
 * coordinates, and only a confirmed single tap is passed to LEKaraoke.handleTap and reported as
 * handled.
 */
package com.ralvavan.dp.reader.layoutelements.karaoke;

import android.graphics.Point;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.sublayout.SubLayoutEventWellListener;
import com.ralvavan.dp.reader.model.Constants;

public class KaraokeGestureHandler extends SubLayoutEventWellListener {
    private Point tapPoint;
    /**
     * Two-slot buffer that getLocationOnScreen fills with the element's screen x and y; it is
     * reused for every gesture.
     */
    private int[] locationOnScreen;

    public KaraokeGestureHandler(LESubLayout layoutElement) {
        super(layoutElement);
        tapPoint = new Point();
        locationOnScreen = new int[2];
    }

    @Override
    public boolean beginGesture(GestureReceiver.GestureType gestureType, GestureReceiver.Direction direction, Constants.Point point) {
        boolean handled = super.beginGesture(gestureType, direction, point);
        if (handled == false) {
            handled = super.beginGestureOnSelf(gestureType, direction, point);
            if (handled) {
                // The screen origin has to be refreshed before updateTapPoint, because
                // storeTapPosition subtracts it.
                _layoutElement.getLocationOnScreen(locationOnScreen);
                updateTapPoint(point);
                // Any other gesture type that beginGestureOnSelf accepted is still reported as not
                // handled.
                handled = false;
                if (gestureType.equals(GestureReceiver.GestureType.SingleTapUpConfirmed)) {
                    ((LEKaraoke)getLayoutElement()).handleTap(tapPoint);
                    handled = true;
                }
            }
        }

        return handled;
    }

    private void updateTapPoint(Constants.Point point) {
        storeTapPosition(point.x, point.y);
    }

    // Converts screen coordinates into coordinates relative to the layout element
    private void storeTapPosition(double x, double y) {
        // For example, a tap at screen (500, 300) on an element whose origin is at (100, 50)
        // stores (400, 250); the double values are truncated toward zero.
        tapPoint.x = (int) (x - locationOnScreen[0]);
        tapPoint.y = (int) (y - locationOnScreen[1]);
    }
}

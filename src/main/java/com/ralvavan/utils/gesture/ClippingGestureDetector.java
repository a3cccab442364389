/*
 * Takes a view's touch events through onTouchEvent. A second finger going down records both
 * positions and posts _longPress after the long-press timeout; any move beyond the touch slop or
 * any finger lifted removes it. If it fires, it reports the rectangle spanned by the fingers' last
 * positions.
 */
package com.ralvavan.utils.gesture;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Detects the clipping gesture: two fingers held still on a view for a long press. The listener gets
 * the rectangle between the two fingers, in screen coordinates.
 */
public class ClippingGestureDetector {

    public interface OnClippingGestureListener {
        public void onClippingGesture(Rect rect);
    }

    private final OnClippingGestureListener _listener;
    private final View _view;
    private final int _touchSlop;
    /**
     * Both arrays hold x0, y0, x1, y1 of pointers 0 and 1, in view coordinates.
     */
    private final float[] _down = new float[4];
    private final float[] _current = new float[4];
    private boolean _tracking;

    private final Runnable _longPress = new Runnable() {
        @Override
        public void run() {
            // Tracking stops once the gesture has fired, so later events of the same touch are not
            // claimed.
            _tracking = false;
            int[] location = new int[2];
            _view.getLocationOnScreen(location);
            Rect rect = new Rect((int) Math.min(_current[0], _current[2]), (int) Math.min(_current[1], _current[3]),
                    (int) Math.max(_current[0], _current[2]), (int) Math.max(_current[1], _current[3]));
            // getX values are relative to the view, so shifting by its screen position gives
            // screen coordinates: fingers at (200,100) and (50,300) on a view at (0,80) give
            // (50,180)-(200,380).
            rect.offset(location[0], location[1]);
            _listener.onClippingGesture(rect);
        }
    };

    /** view: the view the touches are on. */
    public ClippingGestureDetector(Context context, OnClippingGestureListener listener, View view) {
        _listener = listener;
        _view = view;
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_POINTER_DOWN:
            if (event.getPointerCount() == 2) {
                read(event, _down);
                read(event, _current);
                _tracking = true;
                // Removing before posting leaves a single pending long press.
                _view.removeCallbacks(_longPress);
                _view.postDelayed(_longPress, ViewConfiguration.getLongPressTimeout());
            } else {
                // A third finger cancels the gesture.
                cancel();
            }
            return _tracking;
        case MotionEvent.ACTION_MOVE:
            if (_tracking && event.getPointerCount() == 2) {
                read(event, _current);
                for (int i = 0; i < 4; i++) {
                    // Each of the four coordinates may drift up to the slop: with a slop of 16, a
                    // finger moving from x 100 to 120 cancels.
                    if (Math.abs(_current[i] - _down[i]) > _touchSlop) {
                        cancel();
                        break;
                    }
                }
            }
            return _tracking;
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Lifting any finger, or a cancelled touch, ends the gesture, and none of these events
            // is claimed.
            cancel();
            return false;
        default:
            return false;
        }
    }

    private static void read(MotionEvent event, float[] points) {
        points[0] = event.getX(0);
        points[1] = event.getY(0);
        points[2] = event.getX(1);
        points[3] = event.getY(1);
    }

    private void cancel() {
        _tracking = false;
        _view.removeCallbacks(_longPress);
    }
}

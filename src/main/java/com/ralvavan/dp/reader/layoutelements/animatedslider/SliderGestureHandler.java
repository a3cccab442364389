/*
 * Turns the reader's gestures on the slider into synthetic MotionEvents for its list, so the list
 * can be dragged and tapped through the engine's gesture system. A down starts a synthetic touch,
 * vertical scrolls move it and a touch-up ends it, while a horizontal scroll or a scale cancels it
 * and gives up the gesture. When a touch is cancelled, or ends without the gesture being kept, the
 * automatic scroll is restarted.
 */
package com.ralvavan.dp.reader.layoutelements.animatedslider;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants;

public class SliderGestureHandler extends LayoutElementGestureHandler<LEAnimatedSlider> {

    /**
     * Uptime of the last synthetic down, used as the down time of every event in that touch.
     */
    private long downTime = 0;

    /**
     * The slider's screen position, refreshed only when a gesture is acknowledged; it is used to
     * turn screen coordinates into slider coordinates.
     */
    private int[] sliderLocation = new int[2];

    /**
     * True between a dispatched down and the matching up or cancel, so a second down is not sent
     * in the middle of a touch.
     */
    private boolean touching = false;

    public SliderGestureHandler(LEAnimatedSlider layoutElement) {
        super(layoutElement);
    }

    @Override
    public boolean beginGesture(GestureReceiver.GestureType type, GestureReceiver.Direction dir, Constants.Point location) {
        boolean acknowledge = super.beginGesture(type, dir, location);
        // The up is sent before the location refresh below, so it uses the position stored at the
        // earlier acknowledged gesture.
        if (type == GestureReceiver.GestureType.TouchUp && touching) {
            dispatchSliderEvent(MotionEvent.ACTION_UP, (float) location.x, (float) location.y);
            touching = false;
            if (!acknowledge) {
                _layoutElement.restartScrolling();
            }
        }
        if (acknowledge) {
            _layoutElement.getLocationOnScreen(sliderLocation);
            if (type == GestureReceiver.GestureType.OnDown && !touching) {
                downTime = SystemClock.uptimeMillis();
                dispatchSliderEvent(MotionEvent.ACTION_DOWN, (float) location.x, (float) location.y);
                touching = true;
            } else if (type == GestureReceiver.GestureType.ScrollVertical
                    || type == GestureReceiver.GestureType.SingleTapUpConfirmed
                    || type == GestureReceiver.GestureType.SingleTapUp) {
                // DO NOTHING
            } else if (type == GestureReceiver.GestureType.ScrollHorizontal || type == GestureReceiver.GestureType.Scale) {
                dispatchSliderEvent(MotionEvent.ACTION_CANCEL, (float) location.x, (float) location.y);
                touching = false;
                _layoutElement.restartScrolling();
                acknowledge = false;
            } else {
                acknowledge = false;
            }
        }
        return acknowledge;
    }

    @Override
    public boolean isHandledScroll(GestureReceiver.GestureType type, GestureReceiver.Direction dir) {
        return false;
    }

    @Override
    public GestureReceiver.GestureResult scrollVertical(MotionEvent initialEvent, float distance) {
        // Moves the synthetic touch to the coordinates of the given event; the result reports
        // whether the list consumed it.
        return (dispatchSliderEvent(MotionEvent.ACTION_MOVE, initialEvent.getX(), initialEvent.getY()) ? GestureReceiver.GestureResult.Handled : GestureReceiver.GestureResult.NotHandled);
    }

    private boolean dispatchSliderEvent(int action, float x, float y) {
        // For example, a screen x of 500 with the slider at x 120 and no scroll gives 380 inside
        // the slider.
        float eventX = x - sliderLocation[0] + _layoutElement.getScrollX();
        float eventY = y - sliderLocation[1] + _layoutElement.getScrollY();
        MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, eventX, eventY, 0);
        boolean handled = _layoutElement.forwardTouchEvent(ev);
        // The event is taken from MotionEvent's pool and handed back with recycle once it has been
        // dispatched.
        ev.recycle();
        return handled;
    }

}

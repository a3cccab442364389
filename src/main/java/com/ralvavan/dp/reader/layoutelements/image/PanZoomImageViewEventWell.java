package com.ralvavan.dp.reader.layoutelements.image;

import android.content.Context;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.utils.widgets.PanZoomImageView;

/**
 * PanZoomImageView event well.
 */
public class PanZoomImageViewEventWell extends PanZoomImageView implements GestureReceiver {

    /**
     * Constructor.
     *
     * @param context The context.
     */
    public PanZoomImageViewEventWell(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches arrive only through the GestureReceiver calls; Android touch handling on this
        // view is bypassed.
        return false;
    }

    /**
     * Check if a point is on this element.
     *
     * @param point The point.
     * @return True if the point is on this element.
     */
    @Override
    public boolean isContainsGesture(Constants.Point point) {
        // Every point counts as inside, so this view is offered every gesture.
        return true;
    }

    /**
     * Begin a gesture on this element.
     *
     * @param type      The gesture type.
     * @param direction The gesture direction.
     * @return True if the gesture started.
     */
    @Override
    public boolean beginGesture(GestureType type, Direction direction,  Constants.Point firstTouchPoint) {
        boolean isHandledGesture = false;

        // VERTICAL SCROLL && HORIZONTAL SCROLL
        if (type == GestureType.ScrollHorizontal) {
            // Accepts a horizontal scroll only if applyLimitX reports room to move in that
            // direction; otherwise it returns false so the gesture can go to another receiver.
            isHandledGesture = applyLimitX(direction == Direction.Left ? -1 : 1) != 0;
        }

        if (type == GestureType.ScrollVertical) {
            // Same rule vertically: Top maps to -1, any other direction to 1.
            isHandledGesture = applyLimitY(direction == Direction.Top ? -1 : 1) != 0;
        }

        // ZOOM OK
        if (type == GestureType.Scale) {
            isHandledGesture = true;
        }

        // INERTIAL
        if (type == GestureType.OnDown) {
            // A new touch stops a running fling, so the image does not keep drifting under the
            // finger.
            stopAnimationFling();
            isHandledGesture = true;
        }
        return isHandledGesture;
    }

    /**
     * End a gesture on this element.
     *
     * @param type      The gesture type.
     * @param direction The gesture direction.
     * @return True for scroll and scale gestures.
     */
    @Override
    public boolean endGesture(GestureType type, Direction direction) {
        boolean isHandledGesture = false;

        if (type == GestureType.ScrollHorizontal) {
            isHandledGesture = true;
        }
        if (type == GestureType.ScrollVertical) {
            isHandledGesture = true;
        }
        if(type == GestureType.Scale){
            isHandledGesture = true;
        }

        return isHandledGesture;
    }

    /**
     * Scale.
     *
     * @return The gesture result.
     */
    @Override
    public GestureResult scale(float dx, float dy, float scale) {
        setScaleFactor(dx, dy, scale);
        return GestureResult.Handled;
    }

    @Override
    public boolean isHandledScroll(GestureType type, Direction direction) {
        return true;
    }

    /**
     * Horizontal scroll.
     *
     * @param deltaX
     * @return The gesture result.
     */
    @Override
    public GestureResult scrollHorizontal(MotionEvent mEegestureEvent, float deltaX) {
        boolean moved = false;
        // The delta is negated because moving content follows the finger. Nothing moves if the
        // limit allows no travel, and NotHandled lets the scroll go on to another receiver.
        if (applyLimitX(-deltaX) != 0) {
            moved = true;
        }

        if (moved) {
            move(-deltaX, 0);
            applyTransform();
        }

        return moved ? GestureResult.Handled : GestureResult.NotHandled;
    }

    /**
     * Vertical scroll.
     *
     * @param deltaY
     * @return The gesture result.
     */
    @Override
    public GestureResult scrollVertical(MotionEvent mEegestureEvent, float deltaY) {
        boolean moved = false;

        // Same as the horizontal case: no move and NotHandled when the vertical limit gives no
        // room.
        if (applyLimitY(-deltaY) != 0) {
            moved = true;
        }

        if (moved) {
            move(0, -deltaY);
            applyTransform();
        }

        return moved ? GestureResult.Handled : GestureResult.NotHandled;
    }

    /**
     * Fling.
     *
     * @param velocityX
     * @param velocityY
     * @return The gesture result.
     */
    @Override
    public boolean fling(float velocityX, float velocityY) {
        // invalidate() starts redrawing so the fling animation shows.
        startAnimationFling(velocityX, velocityY);
        invalidate();
        return true;
    }


}

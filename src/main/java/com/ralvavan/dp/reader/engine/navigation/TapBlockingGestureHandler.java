/*
 * Refuses single-tap-confirmed and double-tap gestures and leaves every other gesture to the base
 * container handler. It also stops any scroll animation before each scroll step. After a scroll
 * ends, it reports whether the container can still scroll in that direction.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.view.MotionEvent;

import com.ralvavan.dp.reader.model.Constants;

public class TapBlockingGestureHandler extends ContainerGestureHandler
{

    public TapBlockingGestureHandler(LayoutContainer layoutContainer)
    {
        super(layoutContainer);
    }

    @Override
    public boolean beginGesture(GestureType type, Direction direction, Constants.Point point)
    {
        // Refused taps return before the base method runs, so they cause no reading motion, zoom,
        // dispatch or endInteraction.
        return (isTapGesture(type)) ? false : super.beginGesture(type, direction, point);
    }

    private boolean isTapGesture(GestureType type)
    {
        return type == GestureType.DoubleTap || type == GestureType.SingleTapUpConfirmed;
    }

    @Override
    public boolean endGesture(GestureType type, Direction direction)
    {
        boolean didEndGesture = super.endGesture(type, direction);
        // && binds before ||, so a vertical scroll takes this branch for any direction, while a
        // horizontal one takes it only when its direction is not None.
        if (didEndGesture && (direction != Direction.None && type == GestureType.ScrollHorizontal || type == GestureType.ScrollVertical))
        {
            return container.canScroll(direction);
        }
        return didEndGesture;
    }

    @Override
    public GestureResult scrollVertical(MotionEvent E, float distance)
    {
        container.getAnimationsManager().stopScrollAnimation();
        return super.scrollVertical(E, distance);
    }

    @Override
    public GestureResult scrollHorizontal(MotionEvent E, float distance)
    {
        container.getAnimationsManager().stopScrollAnimation();
        return super.scrollHorizontal(E, distance);
    }
}

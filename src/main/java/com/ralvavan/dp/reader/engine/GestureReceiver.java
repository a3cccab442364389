/*
 * Contract through which EventWellLayout offers gestures: beginGesture claims a gesture by
 * returning true, the scroll and scale callbacks then receive the movement, and a
 * DispatchNotHandled result hands the gesture on to another receiver.
 */
package com.ralvavan.dp.reader.engine;

import android.view.MotionEvent;

import com.ralvavan.dp.reader.model.Constants;

public interface GestureReceiver
{
	public enum GestureType
	{
		Scale,
		ScrollHorizontal,
		ScrollVertical,
		Fling,
		SingleTapUp,
		SingleTapUpConfirmed,
		TouchUp,
		DoubleTap,
		OnDown,
		LongPress
	}
	
	public enum Direction
	{
		Left,
		Right,
		Bottom,
		Top,
		Front,
		Back,
		None
	}

    public enum GestureResult
    {
        Handled,
        NotHandled,
        DispatchNotHandled
    }
	
	/**
	 * When EventWellLayout calls this, the point is a shared object that it overwrites on its next
	 * conversion, so a receiver that keeps it must copy it.
	 */
	boolean beginGesture(GestureType gestureType, Direction direction, Constants.Point point);
	
	GestureResult scrollHorizontal(MotionEvent event, float distanceX);
	
	GestureResult scrollVertical(MotionEvent event, float distanceY);
	
	boolean endGesture(GestureType gestureType, Direction direction);

	boolean isHandledScroll(GestureType gestureType, Direction direction);

    boolean isContainsGesture(Constants.Point point);

    GestureResult scale(float scaleFactor, float focusX, float focusY);

    boolean fling(float velocityX, float velocityY);
}

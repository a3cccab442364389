package com.ralvavan.dp.reader.gui.browsebar.stackbar;

import android.view.MotionEvent;

import com.ralvavan.dp.reader.model.Constants;

/**
 * Callbacks for recognized touch gestures; most return true when the event is consumed.
 */
public interface GestureListener
{
	/**
	 * Direction of a gesture.
	 */
	public enum Direction
	{
		/**
		 * Front and Back cover depth direction alongside the four screen directions; None means no
		 * direction was found.
		 */
		Left, Right, Bottom, Top, Front, Back, None
	}

	/**
	 * Type of gesture recognized.
	 */
	public enum Gesture
	{
		/**
		 * SingleTapUpConfirmed is listed separately from SingleTapUp, so a tap can be reported
		 * before and after it is confirmed.
		 */
		Scale, ScrollHorizontal, ScrollVertical, Fling, SingleTapUp, SingleTapUpConfirmed, TouchUp, DoubleTap, OnDown
	}

	/**
	 * Notification of a single tap up on the view.
	 * 
	 * @param e
	 *            The motion event that occurred.
	 * @param ratio
	 *            The ratio.
	 * @return <code>true</code> if the event has been consumed.
	 */
	boolean onSingleTap(MotionEvent e, float ratio);

	/**
	 * Notification of a touch event.
	 * 
	 * @param e
	 *            The motion event that occurred.
	 * @param ratio
	 *            The ratio.
	 * @return <code>true</code> if the event has been consumed.
	 */
	boolean onTouchEvent(MotionEvent e, float ratio);

	/**
	 * Notification of a scale gesture.
	 * 
	 * @param factor
	 *            The scale factor.
	 * @param x
	 *            The focus x-coordinate of the scale.
	 * @param y
	 *            The focus y-coordinate of the scale.
	 * @return <code>true</code> if the event has been consumed.
	 */
	boolean onScale(float factor, float x, float y);

	/**
	 * Notification of a scroll gesture.
	 * 
	 * @param dx
	 *            The distance to scroll (horizontally).
	 * @param dy
	 *            The distance to scroll (vertically).
	 */
	boolean onScroll(float dx, float dy);

	/**
	 * Notification of the type of gesture recognized.
	 * 
	 * @see Gesture
	 * @param gesture
	 *            The type of gesture recognized.
	 * @return <code>true</code> if the event has been consumed.
	 */
	boolean onGesture(Gesture gesture, Direction direction);

	/**
	 * Notification of the type of gesture recognized at the given point.
	 * 
	 * @see Gesture
	 * @param gesture
	 *            The type of gesture recognized.
	 * @param point
	 *            The point of the recognized gesture.
	 * 
	 * @return <code>true</code> if the event has been consumed.
	 */
	abstract boolean onGestureAt(Gesture gesture, Direction direction, Constants.Point point);
}

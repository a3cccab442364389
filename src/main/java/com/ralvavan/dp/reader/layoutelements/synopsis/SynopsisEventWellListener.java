/*
 * Turns engine gestures into synthetic MotionEvents for the synopsis list. The start time,
 * touching flag and screen location are kept across calls. An accepted OnDown starts a press,
 * vertical scrolls become ACTION_MOVE, and TouchUp ends the press with ACTION_UP. A horizontal
 * scroll or a scale cancels the press and returns false.
 */
package com.ralvavan.dp.reader.layoutelements.synopsis;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants;

public class SynopsisEventWellListener extends LayoutElementGestureHandler<LESynopsis> {

	/**
	 * The down time shared by every event of one synthetic press, set on ACTION_DOWN.
	 */
	private long startTime = 0;
	private int[] screenLocation = new int[2];
	/**
	 * Prevents a second ACTION_DOWN during a press and an ACTION_UP without a preceding down.
	 */
	private boolean touching = false;

	public SynopsisEventWellListener(LESynopsis element) {
		super(element);
	}

	@Override
	public boolean beginGesture(GestureReceiver.GestureType gestureType, GestureReceiver.Direction direction, Constants.Point point) {
		boolean handled = super.beginGesture(gestureType, direction, point);

		// TouchUp is checked before the handled result, so a started press is released even if the
		// parent refuses this gesture.
		if (gestureType == GestureReceiver.GestureType.TouchUp) {
			if (touching) {
				dispatchSyntheticEvent(MotionEvent.ACTION_UP, (float) point.x, (float) point.y);
				touching = false;
			}
		}

		if (handled) {

			// Refreshed on each accepted gesture so the coordinate translation uses the element's
			// current position.
			_layoutElement.getLocationOnScreen(screenLocation);

			if (gestureType == GestureReceiver.GestureType.OnDown && !touching) {
				startTime = SystemClock.uptimeMillis();
				dispatchSyntheticEvent(MotionEvent.ACTION_DOWN, (float) point.x, (float) point.y);
				touching = true;
			} else if (gestureType == GestureReceiver.GestureType.ScrollVertical || gestureType == GestureReceiver.GestureType.SingleTapUpConfirmed) {
				// Claims the gesture without dispatching anything; the moves come later through
				// scrollVertical.
				handled = true;
			} else if (gestureType == GestureReceiver.GestureType.ScrollHorizontal || gestureType == GestureReceiver.GestureType.Scale) {
				// Cancels the list's press and returns false.
				dispatchSyntheticEvent(MotionEvent.ACTION_CANCEL, (float) point.x, (float) point.y);
				touching = false;
				handled = false;
			} else {
				handled = false;
			}
		}

		return handled;
	}
	
	@Override
	public boolean isHandledScroll(GestureReceiver.GestureType gestureType, GestureReceiver.Direction direction) {
		return false;
	}

	@Override
	public GestureReceiver.GestureResult scrollVertical(MotionEvent e, float distanceY) {
		boolean handled = dispatchSyntheticEvent(MotionEvent.ACTION_MOVE, e.getX(), e.getY());
		return handled ? GestureReceiver.GestureResult.Handled : GestureReceiver.GestureResult.NotHandled;
	}

	/**
	 * Sends a touch event, translated from screen to list coordinates, to the synopsis list.
	 */
	private boolean dispatchSyntheticEvent(int action, float x, float y) {
		// For example, an element at screen position (100, 200) with no scroll turns a touch at
		// (150, 260) into (50, 60).
		float transformedX = x - screenLocation[0] + _layoutElement.getScrollX();
		float transformedY = y - screenLocation[1] + _layoutElement.getScrollY();
		MotionEvent ev = MotionEvent.obtain(startTime, SystemClock.uptimeMillis(), action, transformedX, transformedY, 0);
		boolean handled = _layoutElement.forwardTouchEvent(ev);
		// The event is recycled after forwarding, which returns it to MotionEvent's pool.
		ev.recycle();
		return handled;
	}
}

/*
 * Routes gestures on an animated image element into its frame-by-frame view. A confirmed single
 * tap plays one loop and runs Click actions. Scrolls along the configured axis and touch-downs
 * become a synthetic ACTION_DOWN for the view, unless the image is at an end and the drag points
 * past it. Scroll distances and fling velocities are forwarded to the element, scale is never
 * handled, and the end of a gesture is never claimed.
 */
package com.ralvavan.dp.reader.layoutelements.animatedimage;

import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.GestureReceiver.Direction;
import com.ralvavan.dp.reader.engine.GestureReceiver.GestureResult;
import com.ralvavan.dp.reader.engine.GestureReceiver.GestureType;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants.Point;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedImageDescription;

import java.util.List;

public class AnimatedImageEventWell extends LayoutElementGestureHandler<LEAnimatedImage> {
	
	public AnimatedImageEventWell(LEAnimatedImage le) {
		super(le);
	}

	@Override
	public boolean beginGesture(GestureType gestureType, Direction direction, Point point) {
		
		boolean used = super.beginGesture(gestureType, direction, point);
		
		if (used) 
		{
			// playOneLoop runs on every confirmed tap; the tap is only reported used if Click
			// actions exist, though a forwarded event below can replace that result.
			if (gestureType == GestureType.SingleTapUpConfirmed) {
				getLayoutElement().playOneLoop();
				
				List<AveActionDescription> actionsList = ((LEAnimatedImageDescription) getLayoutElement().getLayoutElementDescription()).getAveActions(AveActionDescription.TriggerType.Click);
				for(AveActionDescription action : actionsList)
					getLayoutElement().performOnAveAction(action);
				
				if(actionsList.size() > 0)
				{
					used = true;
				}
				else
				{
					used = false;
				}
			}
			else
				used = false;

			// Direction values: 0 horizontal, 1 vertical, -7 none
			MotionEvent motionEvent = null;
			// A scroll qualifies only when its axis matches the configured direction: with
			// direction 0 a horizontal scroll qualifies and a vertical one does not.
			if (gestureType == GestureType.ScrollHorizontal && getLayoutElement().getLayoutElementDescription().getDirection() == 0
				|| gestureType == GestureType.ScrollVertical && getLayoutElement().getLayoutElementDescription().getDirection() == 1)
			{
				if(getLayoutElement().getLayoutElementDescription().getDirection() != -7)
				{
					// At the first image a rightward horizontal scroll gets no ACTION_DOWN, and at
					// the last image a leftward one gets none; with no event, the scroll is
					// reported unused.
					if (gestureType == GestureType.ScrollHorizontal
							&& (!getLayoutElement().isAtFirstImage() || !direction.equals(Direction.Right))
							&& (!getLayoutElement().isAtLastImage() || !direction.equals(Direction.Left)))
					{
						motionEvent = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, (float) point.x, (float) point.y, 1.0F, 1.0F, 0, 0.0F, 0.0F, 0, 0);
					}
					else if (gestureType == GestureType.ScrollVertical
								&& (!getLayoutElement().isAtFirstImage() || !direction.equals(Direction.Bottom))
								&& (!getLayoutElement().isAtLastImage() || !direction.equals(Direction.Top)))
					{
						motionEvent = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, (float) point.x, (float) point.y, 1.0F, 1.0F, 0, 0.0F, 0.0F, 0, 0);
					}
				}
			}
			else if (gestureType == GestureType.OnDown && getLayoutElement().getLayoutElementDescription().getDirection() != -7)
			{
				// A touch-down is forwarded whenever the direction is not -7, so the view can
				// start tracking before any scroll.
				motionEvent = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, (float) point.x, (float) point.y, 1.0F, 1.0F, 0, 0.0F, 0.0F, 0, 0);
			}
			
			if(motionEvent != null)
			{
				// When an event is sent, the view's answer replaces the earlier result; the pooled
				// event is recycled right after the call.
				used = getLayoutElement().onDownEvent(motionEvent);
				motionEvent.recycle();
			}
		}
		
		return used;
	}
	
	@Override
	public boolean endGesture(GestureType gestureType, Direction direction) {
		return false;
	}
	
	@Override
	public GestureResult scrollHorizontal(MotionEvent e1, float distanceX) {
		if(getLayoutElement().getLayoutElementDescription().getDirection() == 0)
		{
			// e1 is passed as both events and the distance as both x and y; only direction 0
			// forwards horizontal scrolls.
			if(getLayoutElement().onScrollEvent(e1, e1, distanceX, distanceX))
				return GestureResult.Handled;
			else
				return GestureResult.NotHandled;
		}
		else
			return GestureResult.NotHandled;
	}

	@Override
	public GestureResult scrollVertical(MotionEvent e1, float distanceY) {
		if(getLayoutElement().getLayoutElementDescription().getDirection() == 1)
		{
			// Same as the horizontal case, but only direction 1 forwards vertical scrolls.
			if(getLayoutElement().onScrollEvent(e1, e1, distanceY, distanceY))
				return GestureResult.Handled;
			else
				return GestureResult.NotHandled;
		}
		else
			return GestureResult.NotHandled;
	}
	
	@Override
	public GestureResult scale(float xStart, float yStart, float pinchFactor)
	{
		return GestureResult.NotHandled;
	}

	@Override
	public boolean fling(float vX, float vY)
	{
		// Flings pass null events, so only the velocities reach the view, whatever the configured
		// direction.
		return getLayoutElement().onFlingEvent(null, null, vX, vY);
	}

	@Override
	public boolean isHandledScroll(GestureType gestureType, Direction direction)
	{
		return false;
	}
}

/*
 * Turns a confirmed single tap on a visible LEColorPicker into a color pick, converting the screen
 * touch point to coordinates relative to the picker view before calling pickColorAt.
 */
package com.ralvavan.dp.reader.layoutelements.draw;

import com.ralvavan.dp.reader.engine.GestureReceiver.Direction;
import com.ralvavan.dp.reader.engine.GestureReceiver.GestureType;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants;

public class ColorPickerGestureHandler extends LayoutElementGestureHandler<LEColorPicker>
{
	private int[] offset = new int[2];
	private Constants.Point point = new Constants.Point();
				
	public ColorPickerGestureHandler(LEColorPicker layoutElement)
	{
		super(layoutElement);					
	}
	
	@Override
	public boolean beginGesture(GestureType gestureType, Direction direction, Constants.Point touchPoint) 
	{
		boolean success = super.beginGesture(gestureType, direction, touchPoint);
		success = success && (getLayoutElement().getVisibility() == LEColorPicker.VISIBLE);

		if (success) {
			if (gestureType == GestureType.SingleTapUpConfirmed) {
				// The view's screen position is read again on every tap, so the offset is current
				// even if the view has moved since an earlier gesture.
				_layoutElement.getLocationOnScreen(offset);
				setTouchPoint(touchPoint);				
				getLayoutElement().pickColorAt((int)point.x, (int)point.y);
			}
		}
		
		return success;
	}
	
	private void setTouchPoint(Constants.Point touch)
	{
		setRelativePoint(touch.x, touch.y);
	}
	
	private void setRelativePoint(double x, double y)
	{
		// Example: a touch at screen (300, 500) on a view whose top-left is at (100, 200) gives
		// the local point (200, 300).
		point.x = (int)(x - offset[0]);
		point.y = (int)(y - offset[1]);
	}
		
	@Override
	public boolean isHandledScroll(GestureType gestureType, Direction direction)
	{
		return false;
	}
}

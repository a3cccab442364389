/*
 * Routes gestures on a visible LEDraw into stroke calls. A down gesture starts a brush or eraser
 * stroke, and horizontal scroll events extend it while drawing is set. A single tap finishes the
 * stroke or paints a fill dot, and touch-up or scale ends drawing and redraws the view. Every
 * point is made relative to the view's screen position before use. The drawing flag is the state
 * that beginGesture and scrollHorizontal share.
 */
package com.ralvavan.dp.reader.layoutelements.draw;

import android.graphics.Point;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.GestureReceiver.Direction;
import com.ralvavan.dp.reader.engine.GestureReceiver.GestureResult;
import com.ralvavan.dp.reader.engine.GestureReceiver.GestureType;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEDrawDescription;
import com.ralvavan.utils.DeviceUtils;

public class DrawGestureHandler extends LayoutElementGestureHandler<LEDraw>
{
	private int[] offset = new int[2];
	private Constants.Point point = new Constants.Point();
	private boolean drawing = false;
				
	public DrawGestureHandler(LEDraw layoutElement)
	{
		super(layoutElement);					
	}
	
	@Override
	public boolean beginGesture(GestureType gestureType, Direction direction, Constants.Point touchPoint) 
	{
		boolean success = super.beginGesture(gestureType, direction, touchPoint);
		success = success && (getLayoutElement().getVisibility() == LEDraw.VISIBLE);

		if (success) {
			// The offset is refreshed on each gesture, and scrollHorizontal reuses it.
			_layoutElement.getLocationOnScreen(offset);
			setTouchPoint(touchPoint);		
			
			if (!isOutsideDisplay()) {
				if (gestureType == GestureType.Scale) {
					drawing = false;
					_layoutElement.invalidateAll();
					// Scaling stops any stroke in progress and reports the gesture as not handled.
					success = false;
				}
								
				else if (gestureType == GestureType.OnDown && isDrawTool()) {
					success = _layoutElement.beginStroke(point);
					// drawing becomes true only when beginStroke accepts the point, so scroll
					// events are ignored after a rejected start.
					drawing = success;
				}				
				
				else if (gestureType == GestureType.SingleTapUp) {
					// BRUSH and ERASER taps finish the stroke and FILL paints a dot; any other
					// tool does nothing here.
					switch (_layoutElement.getTool()) {
					case BRUSH:
					case ERASER:
						_layoutElement.finishStroke(point);
						break;						
					case FILL:
						_layoutElement.paintDot(point);
						break;
					}					
				}
				else if (gestureType == GestureType.TouchUp) {
					_layoutElement.invalidateAll();
					drawing = false;
				}
				
			} else
				success = false;
		}
		
		return success;
	}
	
	@Override
	public GestureResult scrollHorizontal(MotionEvent e, float deltaX)
	{		
		if (drawing && isDrawTool()) {
			// Raw MotionEvent coordinates are screen-based, so they are shifted by the offset
			// captured at the last beginGesture, the same as the initial touch point.
			setRelativePoint(e.getRawX(), e.getRawY());
			_layoutElement.extendStroke(point);
		}
			
        // Scrolls are reported as handled even when no stroke is in progress.
        return GestureResult.Handled;
    }
	
	@Override
	public boolean isHandledScroll(GestureType gestureType, Direction direction)
	{
		return false;
	}
	
	private void setTouchPoint(Constants.Point touch)
	{
		setRelativePoint(touch.x, touch.y);
	}
	
	private void setRelativePoint(double x, double y)
	{
		point.x = (int)(x - offset[0]);
		point.y = (int)(y - offset[1]);
	}
	
	private boolean isOutsideDisplay()
	{
		boolean outside = false;
		
		// At a parent scale of exactly 1 the check is skipped and touches are never treated as
		// outside.
		if (_layoutElement.getParentScale() != 1) {
			Point display = DeviceUtils.getDisplaySize(_layoutElement.getContext());
			Constants.Rect desired = new Constants.Rect(_layoutElement.getBounds().origin.x - offset[0], _layoutElement.getBounds().origin.y - offset[1], display.x, display.y);
			double p = desired.percentSurface(new Constants.Rect(_layoutElement.getBounds().origin.x, _layoutElement.getBounds().origin.y, _layoutElement.getWidth(), _layoutElement.getHeight()));
			// A percentSurface result above 95 counts as outside, and beginGesture then rejects
			// the gesture.
			outside = p > 95;
		}
		
		return outside;
	}
	
	private boolean isDrawTool()
	{
		return _layoutElement.getTool() == LEDrawDescription.Tool.BRUSH  || _layoutElement.getTool() == LEDrawDescription.Tool.ERASER;
	}	
}

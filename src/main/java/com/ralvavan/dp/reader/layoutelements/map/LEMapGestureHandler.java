/*
 * Handles gestures on an LEMap by first delegating to the base layout-element handler. When a
 * confirmed single tap begins and neither the Amazon nor the Google map is available, it shows an
 * error toast. When the base handler does not begin the gesture, it asks the map to recompute its
 * bounds. beginGesture returns false on every path and isHandledScroll always returns false.
 * Ending, scrolling and scaling pass straight through to the base class.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import android.view.MotionEvent;
import android.widget.Toast;

import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.dp.reader.engine.GestureReceiver.Direction;
import com.ralvavan.dp.reader.engine.GestureReceiver.GestureResult;
import com.ralvavan.dp.reader.engine.GestureReceiver.GestureType;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants;

public class LEMapGestureHandler extends LayoutElementGestureHandler<LEMap> {

    public LEMapGestureHandler(LEMap element) {
        super(element);
    }

    @Override
    public boolean beginGesture(GestureType gestureType, Direction direction, Constants.Point point) {
        // Whether the base handler accepted the gesture decides which branch runs below.
        boolean isGestureBegun = super.beginGesture(gestureType, direction, point);
        if (isGestureBegun) {
            LEMap mapElement = getLayoutElement();
            // The toast is shown only for a confirmed single tap when no map provider can be
            // displayed.
            if (gestureType == GestureType.SingleTapUpConfirmed &&
                    !mapElement.isAmazonMapAvailable() &&
                    !mapElement.isGoogleMapAvailable()) {
                Toast.makeText(mapElement.getContext(), EngineResources.StringResources.afdpreaderengine_lemap_map_error_text_view, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        else {
            LEMap leMap = getLayoutElement();
            // Recomputes the map bounds when the base handler did not start this gesture.
            leMap.updateBounds();
        }

        // False is returned on every path, whichever branch ran.
        return false;
    }

    @Override
    public boolean endGesture(GestureType gestureType, Direction direction) {
        boolean isGestureEnded = super.endGesture(gestureType, direction);

        return isGestureEnded;
    }

    @Override
    public GestureResult scrollVertical(MotionEvent event, float amount) {
        return super.scrollVertical(event, amount);
    }

    @Override
    public GestureResult scrollHorizontal(MotionEvent event, float amount) {

        return super.scrollHorizontal(event, amount);
    }

    @Override
    public GestureResult scale(float scale, float focusX, float focusY) {

        return super.scale(scale, focusX, focusY);
    }

    @Override
    public boolean isHandledScroll(GestureType gestureType, Direction direction) {
        // No scroll is claimed as handled, whatever its type or direction.
        return false;
    }



}

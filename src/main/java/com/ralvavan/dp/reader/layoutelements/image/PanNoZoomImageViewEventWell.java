/*
 * Pans an image like its parent view but never starts a pinch zoom.
 */
package com.ralvavan.dp.reader.layoutelements.image;

import android.content.Context;

import com.ralvavan.dp.reader.model.Constants;

public class PanNoZoomImageViewEventWell extends PanZoomImageViewEventWell{

    public PanNoZoomImageViewEventWell(Context context) {
        super(context);
    }

    @Override
    public boolean beginGesture(com.ralvavan.dp.reader.engine.GestureReceiver.GestureType gestureType, com.ralvavan.dp.reader.engine.GestureReceiver.Direction direction, Constants.Point firstTouchPoint) {
        // Zoom disable
        if(gestureType == GestureType.Scale){
            // Refusing Scale here keeps the parent from accepting it; every other type still gets
            // the parent's scroll and down handling.
            return false;
        }
        return super.beginGesture(gestureType, direction, firstTouchPoint);
    }
}

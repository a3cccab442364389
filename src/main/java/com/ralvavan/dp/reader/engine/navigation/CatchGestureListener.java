/*
 * Declares two callbacks, each taking a layout container with a gesture type and direction: one
 * for the end of a gesture and one for its beginning, which also receives the screen point.
 */
package com.ralvavan.dp.reader.engine.navigation;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.model.Constants;

public interface CatchGestureListener
{
    void onCatchEndGesture(LayoutContainer layoutContainer, GestureReceiver.GestureType type, GestureReceiver.Direction direction);

    void onCatchBeginGesture(LayoutContainer layoutContainer, GestureReceiver.GestureType type, GestureReceiver.Direction direction, Constants.Point screenPoint);
}

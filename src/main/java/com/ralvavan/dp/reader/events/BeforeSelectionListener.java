/*
 * Callback from TouchDispatcher with the container, the motion, the touch point and the gesture
 * type.
 */
package com.ralvavan.dp.reader.events;

import com.ralvavan.dp.reader.engine.GestureReceiver.GestureType;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants.Point;
import com.ralvavan.dp.reader.model.ReadingMotion;

/**
 * Told by TouchDispatcher of a gesture on a reading motion of a page, before the motion is
 * selected.
 */
public interface BeforeSelectionListener {

    void onLayout(LayoutContainer container, ReadingMotion motion, Point point, GestureType gestureType);
}

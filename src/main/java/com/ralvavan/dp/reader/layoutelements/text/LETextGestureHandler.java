/*
 * Gives LEText a gesture handler that wraps the element passed to its constructor. Its begin, end
 * and scroll callbacks each return false. LEText creates one of these in its constructor and
 * passes it to its web view.
 */
package com.ralvavan.dp.reader.layoutelements.text;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants;

/**
 * Gesture handler of the text layout element; it handles no gesture.
 */
public class LETextGestureHandler extends LayoutElementGestureHandler<LEText> {

    public LETextGestureHandler(LEText layoutElement) {
        super(layoutElement);
    }

    @Override
    public boolean beginGesture(GestureReceiver.GestureType gestureType, GestureReceiver.Direction direction,
            Constants.Point point) {
        return false;
    }

    @Override
    public boolean endGesture(GestureReceiver.GestureType gestureType, GestureReceiver.Direction direction) {
        return false;
    }

    @Override
    public boolean isHandledScroll(GestureReceiver.GestureType gestureType, GestureReceiver.Direction direction) {
        return false;
    }
}

/*
 * Routes gestures to a quiz answer element. A gesture counts as handled only when the base handler
 * accepts it and it is a confirmed single tap, in which case the element's showChoices runs.
 * Scrolls are never claimed.
 */
package com.ralvavan.dp.reader.layoutelements.quizz;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants;

public class QuizzGestureListener extends LayoutElementGestureHandler<LEElementQuizz> {

    public QuizzGestureListener(LEElementQuizz layoutElement) {
        super(layoutElement);
    }

    @Override
    public boolean beginGesture(GestureReceiver.GestureType gestureType, GestureReceiver.Direction direction, Constants.Point beginPoint) {
        boolean handled = super.beginGesture(gestureType, direction, beginPoint);

        if (handled) {
            // A gesture the base handler accepted is still reported as unhandled unless it is a
            // confirmed single tap.
            handled = false;

            if (gestureType == GestureReceiver.GestureType.SingleTapUpConfirmed) {

                // Show the choices or the keyboard
                getLayoutElement().showChoices();
                handled = true;

            }
        }
        return handled;
    }

    @Override
    public boolean isHandledScroll(GestureReceiver.GestureType gestureType, GestureReceiver.Direction direction) {
        // Returning false leaves every scroll to other receivers.
        return false;
    }

}

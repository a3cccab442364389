/*
 * Decides which touch gestures an image layout element consumes. beginGesture first needs the
 * parent handler's acceptance and a visible element, then picks the outcome by gesture type.
 * Button images highlight on down and unhighlight on release or confirmed tap, Click actions run
 * on a confirmed single tap, and full-screen images open on a double tap. When that first check
 * fails, a button highlight is cleared. Ending gestures and scrolls are never claimed here.
 */
package com.ralvavan.dp.reader.layoutelements.image;

import android.view.View;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;

import java.util.List;

/**
 * Gesture handler of {@link LEImage}.
 */
public class ImageGestureHandler extends LayoutElementGestureHandler<LEImage> {

    public ImageGestureHandler(LEImage layoutElement) {
        super(layoutElement);
    }

    @Override
    public boolean beginGesture(GestureReceiver.GestureType type, GestureReceiver.Direction direction, Constants.Point firstTouchPoint)
    {
        // The parent's answer only acts as a gate: once it passes, the type checks below overwrite
        // the value rather than combine with it.
        boolean isHandledGesture = super.beginGesture(type, direction, firstTouchPoint);

        // Gesture handled only if image is visible.
        isHandledGesture &= getLayoutElement().getVisibility() == View.VISIBLE;

        if (isHandledGesture) {
            if (type == GestureReceiver.GestureType.OnDown) {
                if (getLayoutElement().getLayoutElementDescription().isButton()) {
                    getLayoutElement().highlight();
                    isHandledGesture = true;
                } else {
                    isHandledGesture = false;
                }
            } else if (type == GestureReceiver.GestureType.TouchUp) {
                if (getLayoutElement().getLayoutElementDescription().isButton()) {
                    getLayoutElement().removeHighlight();
                    isHandledGesture = true;
                } else {
                    isHandledGesture = false;
                }
            } else {
                // Every other type starts out unhandled here; the confirmed-tap and double-tap
                // checks below may still claim it.
                isHandledGesture = false;
            }

            if (type == GestureReceiver.GestureType.SingleTapUpConfirmed) {
                if (getLayoutElement().getLayoutElementDescription().isButton()) {
                    getLayoutElement().removeHighlight();
                    isHandledGesture = true;
                }

                // Click actions run whether or not the image is a button; e.g. a non-button image
                // with two Click actions arrives here as false and leaves as true, since 2 > 0.
                List<AveActionDescription> actions = ((LEImageDescription)getLayoutElement().getLayoutElementDescription()).getAveActions(AveActionDescription.TriggerType.Click);
                for (AveActionDescription action : actions) {
                    getLayoutElement().performOnAveAction(action);
                }
                isHandledGesture |= actions.size() > 0;
            }

            if (getLayoutElement().getLayoutElementDescription().isFullScreen() && type.equals(GestureReceiver.GestureType.DoubleTap)) {

                getLayoutElement().openFullScreen();
                isHandledGesture = true;

            }
        } else {
            //On remove le highlight car on ne le gere pas le down !
            if (getLayoutElement().getLayoutElementDescription().isButton()) {
                // Clears a highlight left by an earlier OnDown when this gesture is refused, for
                // example once the element is no longer visible.
                getLayoutElement().removeHighlight();
            }
        }

        return isHandledGesture;
    }

    @Override
    public boolean endGesture(GestureReceiver.GestureType type, GestureReceiver.Direction direction)
    {
        return false;
    }

    @Override
    public boolean isHandledScroll(GestureReceiver.GestureType type, GestureReceiver.Direction direction) {
        return false;
    }
}

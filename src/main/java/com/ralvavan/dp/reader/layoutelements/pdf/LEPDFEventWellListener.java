/*
 * Decides which gestures a PDF layout element takes, once both the parent handler and the
 * element's visibility accept. A confirmed single tap runs every click action from the element's
 * description, while touch-up and down only report whether click actions exist. Long press, any
 * other gesture type, ending gestures and scrolls are all declined.
 */
package com.ralvavan.dp.reader.layoutelements.pdf;

import android.view.View;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;

import java.util.List;

/**
 * This object is responsible of receiving and handling gesture events
 * 
 * @see LayoutElementGestureHandler
 */
public class LEPDFEventWellListener extends LayoutElementGestureHandler<AbsLEPDF<?>>
{
    public LEPDFEventWellListener(AbsLEPDF<?> layoutElement)
    {
        super(layoutElement);
    }

    @SuppressWarnings("unused")
    @Override
    public boolean beginGesture(GestureReceiver.GestureType gestureType, GestureReceiver.Direction direction, Constants.Point pointerLocationOnScreen)
    {
        // The parent's answer is combined with visibility, so a no from either one declines the
        // gesture.
        boolean handled = super.beginGesture(gestureType, direction, pointerLocationOnScreen);

        // Only a visible layout element handles the gesture
        handled &= getLayoutElement().getVisibility() == View.VISIBLE;

        if (!handled)
        {
            return false;
        }

        // Long press has an empty branch and falls through to return false.
        if (gestureType == GestureReceiver.GestureType.LongPress)
        {
        }
        else if (gestureType == GestureReceiver.GestureType.SingleTapUpConfirmed)
        {
            // Each click action from the description is performed in list order. The tap counts as
            // handled only if the list held at least one: two actions run and give true, while an
            // empty list gives false.
            List<AveActionDescription> aveClickList = ((LEPDFDescription) getLayoutElement().getLayoutElementDescription())
                    .getAveActions(AveActionDescription.TriggerType.Click);

            for (AveActionDescription aveClick : aveClickList)
            {
                getLayoutElement().performOnAveAction(aveClick);
            }

            return aveClickList.size() > 0;
        }
        else if (gestureType == GestureReceiver.GestureType.TouchUp)
        {
            // Handled only if there are click actions
            List<AveActionDescription> aveClickList = ((LEPDFDescription) getLayoutElement().getLayoutElementDescription())
                    .getAveActions(AveActionDescription.TriggerType.Click);

            // Nothing is performed here; the actions run only on the confirmed tap.
            return aveClickList.size() > 0;
        }
        else if (gestureType == GestureReceiver.GestureType.OnDown)
        {
            // Handled only if there are click actions
            List<AveActionDescription> aveClickList = ((LEPDFDescription) getLayoutElement().getLayoutElementDescription())
                    .getAveActions(AveActionDescription.TriggerType.Click);

            return aveClickList.size() > 0;
        }
        // Any other gesture type is declined.
        return false;
    }

    @Override
    public boolean endGesture(GestureReceiver.GestureType gestureType, GestureReceiver.Direction direction)
    {
        // Ending gestures are always declined.
        return false;
    }

    @Override
    public boolean isHandledScroll(GestureReceiver.GestureType gestureType, GestureReceiver.Direction direction)
    {
        // Scrolls are never claimed.
        return false;
    }
}

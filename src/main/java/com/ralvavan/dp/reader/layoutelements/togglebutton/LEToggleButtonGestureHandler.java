/*
 * Turns touch gestures on a visible toggle button into selection and click actions. On the down
 * event, a button set to OnTouch is selected and runs its click actions, and the image is greyed
 * if the description asks for it. On a later release, a button set to OnRelease does the same and
 * the grey is cleared. Taps are reported as handled. The pressed flag links a down to its release.
 * Any gesture the superclass refuses, or that arrives while the button is not visible, resets
 * pressed and clears the grey.
 */
package com.ralvavan.dp.reader.layoutelements.togglebutton;

import android.graphics.PorterDuff;
import android.view.View;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEToggleButtonDescription;

import java.util.List;

/**
 * Handles the touch interaction of the toggle button layout element.
 */
public class LEToggleButtonGestureHandler extends LayoutElementGestureHandler<LEToggleButton>
{
    /**
     * Set on OnDown and cleared only when a gesture is refused. TouchUp acts only while it is
     * true.
     */
    private boolean pressed;

    public LEToggleButtonGestureHandler(LEToggleButton layoutElement)
    {
        super(layoutElement);
        pressed = false;
    }

    @Override
    public boolean beginGesture(GestureReceiver.GestureType gestureType, GestureReceiver.Direction direction, Constants.Point startCoord)
    {
        boolean isHandled = false;
        boolean canHandle = super.beginGesture(gestureType, direction, startCoord);

        // The superclass must accept the gesture and the element must be VISIBLE. Otherwise the
        // refusal branch below runs.
        if (canHandle && getLayoutElement().getVisibility() == View.VISIBLE)
        {
            canHandle = true;
        }
        else
        {
            canHandle = false;
        }

        if (canHandle)
        {
            if (gestureType == GestureReceiver.GestureType.OnDown)
            {
                if (getLayoutElement().getLayoutElementDescription().getTouchType() == LEToggleButtonDescription.LEToggleTouchType.OnTouch)
                {
                    // True only when click actions exist. Greying below can still turn it true.
                    isHandled = performActions();
                }

                if (getLayoutElement().getLayoutElementDescription().isGrayedWhenPressed())
                {
                    // Translucent black with alpha 0x77, about 47%, drawn over the image's own
                    // pixels by SRC_ATOP.
                    getLayoutElement().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    isHandled = true;
                }

                pressed = true;
            }
            else if (gestureType == GestureReceiver.GestureType.TouchUp && pressed)
            {
                if (getLayoutElement().getLayoutElementDescription().getTouchType() == LEToggleButtonDescription.LEToggleTouchType.OnRelease)
                {
                    isHandled = performActions();
                }

                if (getLayoutElement().getLayoutElementDescription().isGrayedWhenPressed())
                {
                    getLayoutElement().clearColorFilter();
                    isHandled = true;
                }
            }
            else if (gestureType == GestureReceiver.GestureType.SingleTapUpConfirmed || gestureType == GestureReceiver.GestureType.SingleTapUp)
            {
                // Taps are reported as handled without running any action, since actions fire on
                // down or release.
                isHandled = true;
            }
        }
        else
        {
            // A refused gesture drops the pressed state and removes any grey left from a down
            // event.
            pressed = false;
            getLayoutElement().clearColorFilter();
        }

        return isHandled;
    }

    /**
     * Selects the button and triggers its click actions.
     * 
     * @return true if at least one action was triggered
     */
    private boolean performActions()
    {
        // Selecting first makes any other button on the same channel deselect before this button's
        // click actions run in list order. An empty list returns false.
        getLayoutElement().setSelectedState(true);

        List<AveActionDescription> actions = (((LEToggleButtonDescription)getLayoutElement().getLayoutElementDescription()).getAveActions(AveActionDescription.TriggerType.Click));
        for (AveActionDescription actionDescription : actions)
        {
            getLayoutElement().performOnAveAction(actionDescription);
        }

        return actions.size() > 0;
    }

    @Override
    public boolean endGesture(GestureReceiver.GestureType gestureType, GestureReceiver.Direction direction)
    {
        return false;
    }

    @Override
    public boolean isHandledScroll(GestureReceiver.GestureType gestureType, GestureReceiver.Direction direction)
    {
        return false;
    }
}

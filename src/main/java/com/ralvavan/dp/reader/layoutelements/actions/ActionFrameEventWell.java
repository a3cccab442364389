/*
 * Gesture handler for an action frame that turns a confirmed single tap into the frame's
 * Click-triggered Ave actions. beginGesture defers to the base handler first; only when the base
 * accepts the gesture and it is a confirmed tap are the actions run, and the gesture counts as
 * used only if at least one Click action exists. endGesture and isHandledScroll always return
 * false.
 */
package com.ralvavan.dp.reader.layoutelements.actions;

import com.ralvavan.dp.reader.engine.GestureReceiver.Direction;
import com.ralvavan.dp.reader.engine.GestureReceiver.GestureType;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants.Point;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEFrameDescription;

import java.util.List;

public class ActionFrameEventWell extends LayoutElementGestureHandler<LEActionFrame>
{
    /**
     * Constructor.
     *
     * @param le Layout Element associated.
     */
    public ActionFrameEventWell(LEActionFrame le)
    {
        super(le);
    }

    @Override
    public boolean beginGesture(GestureType gestureType, Direction direction, Point point)
    {
        boolean beginGestureDone = super.beginGesture(gestureType, direction, point);

        if (beginGestureDone)
        {
            if (gestureType == GestureType.SingleTapUpConfirmed)
            {
                // Actions are read from the frame description each time, so a changed description
                // takes effect on the next tap.
                List<AveActionDescription> actionsList = ((LEFrameDescription) getLayoutElement().getLayoutElementDescription()).getAveActions(AveActionDescription.TriggerType.Click);
                for(AveActionDescription action : actionsList)
                {
                    getLayoutElement().performOnAveAction(action);
                }

				// A tap on a frame with no Click actions is reported as unused.
				if(actionsList.size() > 0)
				{
					beginGestureDone = true;
				}
				else
				{
					beginGestureDone = false;
				}
            }
            else
            {
                // Every other gesture type is reported unused even when the base handler accepted
                // it.
                beginGestureDone = false;
            }
        }

        return beginGestureDone;
    }

    @Override
    public boolean endGesture(GestureType gestureType, Direction direction)
    {
        return false;
    }

    @Override
    public boolean isHandledScroll(GestureType gestureType, Direction direction)
    {
        return false;
    }
}

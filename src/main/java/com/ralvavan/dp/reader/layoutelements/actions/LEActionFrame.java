/*
 * Frame layout element with no content of its own that acts as a transparent tap target. It marks
 * itself loaded at preload, leaves the load, unload, destroy and visible-rect hooks empty, and
 * hands gestures to an ActionFrameEventWell bound to this instance.
 */
package com.ralvavan.dp.reader.layoutelements.actions;

import android.content.Context;
import android.graphics.Color;

import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.layoutelements.frame.LEFrame;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Status;

/**
 * Layout element frame action document.
 *
 */
public class LEActionFrame extends LEFrame
{
    /**
     * Built in the field initializer with this frame, so the handler exists before any description
     * is set and is the one returned by getEventWellListener.
     */
    ActionFrameEventWell eventWellListener = new ActionFrameEventWell(
            this);

    public LEActionFrame(Context context)
    {
        super(context);
    }

    @Override
    public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription)
    {
        super.setLayoutElementDescription(layoutElementDescription);

        // Applied after the base call, so transparency wins over any background set there.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onPreload()
    {
        // With nothing to fetch, the element reports itself loaded at once.
        setLoadContentState(Status.LoadState.Loaded);
    }

    @Override
    public void onLoad()
    {
    }

    @Override
    public void onUnload()
    {
    }

    @Override
    public void onDestroy()
    {
    }

    @Override
    public void onParentVisibleRectChange(Constants.Rect newVisiblePart, Constants.Rect oldVisiblePart)
    {
    }

    @Override
    public LayoutElementGestureHandler<?> getEventWellListener()
    {
        return eventWellListener;
    }
}

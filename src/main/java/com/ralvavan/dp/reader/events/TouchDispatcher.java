/*
 * Forwards a tap on a reading motion, with its container, point and gesture type, to one
 * BeforeSelectionListener. dispatch forwards whenever a listener is set. dispatchIfEnabled also
 * needs the enabled flag, which starts false, so it sends nothing until setEnabled(true) is
 * called.
 */
package com.ralvavan.dp.reader.events;

import com.ralvavan.dp.reader.engine.GestureReceiver.GestureType;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants.Point;
import com.ralvavan.dp.reader.model.ReadingMotion;

public class TouchDispatcher
{
	private BeforeSelectionListener listener;
	private boolean enabled;
	
	public TouchDispatcher()
	{
	}
	
	/**
	 * Replaces any previous listener; only one is held at a time.
	 */
	public void setListener(final BeforeSelectionListener listener)
	{
		this.listener = listener;
	}
	
	public void dispatch(final LayoutContainer container, final ReadingMotion motion, final Point whereTap, final GestureType gestureType)
	{
		if (listener != null)
		{
			listener.onLayout(container, motion, whereTap, gestureType);
		}
	}
	
	public void dispatchIfEnabled(final LayoutContainer container, final ReadingMotion motion, final Point whereTap, final GestureType gestureType)
	{
		if (enabled)
		{
			dispatch(container, motion, whereTap, gestureType);
		}
	}
	
	public void clearListener()
	{
		this.listener = null;
	}
	
	public void setEnabled(final boolean enabled)
	{
		this.enabled = enabled;
	}
}

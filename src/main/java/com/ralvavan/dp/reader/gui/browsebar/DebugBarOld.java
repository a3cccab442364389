/*
 * Wraps the debug view in a sliding panel. The constructor only adds a new DebugBar.DebugView to
 * the panel's content layout, so everything the panel shows comes from that view.
 */
package com.ralvavan.dp.reader.gui.browsebar;

import android.content.Context;

import com.ralvavan.dp.reader.glasspane.DebugBar;
import com.ralvavan.utils.widgets.SlidingView;

/**
 * The debug panel, sliding in from the side when debug mode is on: the debug view set up by
 * {@link DebugBar.DebugView#initAdapter}.
 */
public class DebugBarOld extends SlidingView {

    public DebugBarOld(Context context) {
        super(context);
        _contentLayout.addView(new DebugBar.DebugView(context));
    }
}

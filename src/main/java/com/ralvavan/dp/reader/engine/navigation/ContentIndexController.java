/*
 * Callback through which a Pager reports the page index it now shows and the gesture receiver that
 * moved it there, if any.
 */
package com.ralvavan.dp.reader.engine.navigation;

import com.ralvavan.dp.reader.engine.GestureReceiver;

/**
 * Told by a Pager which page it now shows; the receiver is the gesture handler that moved it there,
 * or null when the move did not come from a gesture.
 */
public interface ContentIndexController {

    void isAtIndex(Pager pager, int index, GestureReceiver gestureReceiver);
}

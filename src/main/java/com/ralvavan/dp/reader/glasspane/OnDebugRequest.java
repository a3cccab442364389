package com.ralvavan.dp.reader.glasspane;

/**
 * Asks the reader's bars, through DispatchListenersManager, to show, hide or toggle the debug panel.
 */
public interface OnDebugRequest {

    void setDebugVisibility(boolean visible, boolean animated);

    void toggleDebug();
}

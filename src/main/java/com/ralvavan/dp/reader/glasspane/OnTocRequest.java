package com.ralvavan.dp.reader.glasspane;

/**
 * Asks the reader's bars, through DispatchListenersManager, to show, hide or toggle the table of contents.
 */
public interface OnTocRequest {

    void setTocVisibility(boolean visible, boolean animated);

    void toggleToc();
}

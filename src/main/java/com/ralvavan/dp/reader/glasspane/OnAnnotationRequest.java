package com.ralvavan.dp.reader.glasspane;

/**
 * Asks the reader's bars, through DispatchListenersManager, to show, hide or toggle the bookmarks panel.
 */
public interface OnAnnotationRequest {

    void setAnnotationVisibility(boolean visible, boolean animated);

    void toggleAnnotation();
}

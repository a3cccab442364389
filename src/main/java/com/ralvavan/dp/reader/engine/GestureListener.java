/*
 * Callback through which a page element reports that its fullscreen view starts.
 */
package com.ralvavan.dp.reader.engine;

/**
 * Told when an element of the page starts its fullscreen view.
 */
public interface GestureListener {

    void onLEStartFullscreen();
}

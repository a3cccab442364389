/*
 * Callback through which listeners learn which LEImage has gone full screen.
 */
package com.ralvavan.dp.reader.layoutelements.image;

/**
 * Told through DispatchListenersManager when an image opens in full screen.
 */
public interface FullscreenDispatchListener {

    void onImageFullscreen(LEImage image);
}

/*
 * A single callback that receives the LEImagesCollection element whose slideshow has just gone
 * full screen.
 */
package com.ralvavan.dp.reader.layoutelements.imagescollection;

/**
 * Told through DispatchListenersManager when a slideshow opens in full screen.
 */
public interface ImagesCollectionListener {

    void onImagesCollectionFullscreen(LEImagesCollection imagesCollection);
}

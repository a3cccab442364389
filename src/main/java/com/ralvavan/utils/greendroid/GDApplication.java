package com.ralvavan.utils.greendroid;

import android.app.Application;

/**
 * Base Application of the apps built on these utils; on low memory it empties the decoded images
 * that {@link ImageLoader} keeps in memory.
 */
public class GDApplication extends Application {

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ImageLoader.clearMemoryCache();
    }
}

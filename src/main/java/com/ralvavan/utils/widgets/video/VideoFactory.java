/*
 * Always returns a new TextureView-based player, whatever the device.
 */
package com.ralvavan.utils.widgets.video;

import android.content.Context;

/**
 * Makes the video view to use on this device.
 */
public class VideoFactory {

    public static InterfaceVideo getAndroidVideoView(Context context) {
        return new VideoTextureViewImpl(context);
    }
}

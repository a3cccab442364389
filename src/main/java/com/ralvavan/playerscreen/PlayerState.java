/*
 * Names the three ways the screen player can show a comic: guided, page thumbnails and free.
 */
package com.ralvavan.playerscreen;

/**
 * What the screen player is showing.
 */
public class PlayerState {

    public enum NavigationMode {
        /** Scene by scene, shot by shot. */
        GuidedNavigation,
        /** The page thumbnails. */
        Pages,
        /** The whole page, moved and zoomed by hand. */
        FreeNavigation
    }
}

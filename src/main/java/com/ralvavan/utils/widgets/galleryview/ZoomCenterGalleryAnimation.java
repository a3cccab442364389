/*
 * Scales each gallery item by its distance from the centre, for use as the gallery's
 * ItemAnimation.
 */
package com.ralvavan.utils.widgets.galleryview;

import android.view.View;

/**
 * Gallery item animation: the item in the middle is shown at full size, its neighbours smaller the
 * farther they are, down to {@link #MIN_SCALE} one item away and beyond.
 */
public class ZoomCenterGalleryAnimation implements GalleryAbsSpinner.ItemAnimation {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void animate(View item, float distanceFromCenter) {
        // Distance 0 gives 1, 0.5 gives 1 - 0.25 * 0.5 = 0.875, and 1, 2 or -3 give 0.75; abs
        // treats both sides alike.
        float scale = 1f - (1f - MIN_SCALE) * Math.min(1f, Math.abs(distanceFromCenter));
        item.setScaleX(scale);
        item.setScaleY(scale);
    }
}

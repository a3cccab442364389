/*
 * Sets each ViewPager page's scale, horizontal shift and alpha from its position, where 0 is the
 * middle and -1 or 1 is one page away. Scale follows the distance from the middle but never drops
 * below the minimum. The shift moves the page back toward the middle to close the gap its
 * shrinking leaves, and alpha follows scale linearly. Pages further than one page away are made
 * fully transparent.
 */
package com.ralvavan.utils.widgets.viewpager.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages shrink and fade as they leave the middle of the pager: full size and opaque in the middle,
 * {@link #MIN_SCALE} and {@link #MIN_ALPHA} one page away.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            // off screen
            page.setAlpha(0f);
            return;
        }
        // At position 0.1 the scale is 0.9. At 0.5 it would be 0.5 but is clamped to 0.85, so a
        // page stops shrinking once it is 15% of a page from the middle.
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
        // the shrunk page is pulled back toward the middle by the room its shrinking left
        float verticalMargin = page.getHeight() * (1 - scale) / 2;
        float horizontalMargin = page.getWidth() * (1 - scale) / 2;
        if (position < 0) {
            page.setTranslationX(horizontalMargin - verticalMargin / 2);
        } else {
            page.setTranslationX(-horizontalMargin + verticalMargin / 2);
        }
        page.setScaleX(scale);
        page.setScaleY(scale);
        // Maps scale 0.85 to alpha 0.5 and scale 1 to alpha 1; for scale 0.9 this is 0.5 + (0.05 /
        // 0.15) * 0.5, about 0.67.
        page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
}

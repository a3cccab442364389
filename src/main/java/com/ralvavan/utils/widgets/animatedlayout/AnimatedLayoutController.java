/*
 * Wraps a single view for the animated layouts; hideWithoutAnimation clears the view's animation
 * before setting it GONE.
 */
package com.ralvavan.utils.widgets.animatedlayout;

import android.view.View;

/**
 * Shows and hides the view of an animated layout.
 */
public class AnimatedLayoutController {

    private final View _view;

    public AnimatedLayoutController(View view) {
        _view = view;
    }

    /** Hides the view at once, stopping any animation it runs. */
    public void hideWithoutAnimation() {
        _view.clearAnimation();
        _view.setVisibility(View.GONE);
    }
}

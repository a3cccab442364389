/*
 * Pairs a LinearLayout with one AnimatedLayoutController, created with the instance and bound to
 * this layout.
 */
package com.ralvavan.utils.widgets.animatedlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout shown and hidden through its {@link AnimatedLayoutController}.
 */
public class AnimatedLinearLayout extends LinearLayout {

    /**
     * The controller is built over the layout itself and never replaced, so every call to the
     * getter returns the same controller.
     */
    private final AnimatedLayoutController _controller = new AnimatedLayoutController(this);

    public AnimatedLinearLayout(Context context) {
        super(context);
    }

    public AnimatedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedLayoutController getAnimatedLayoutController() {
        return _controller;
    }
}

/*
 * Makes a LinearLayout that fades itself in each time it is attached to a window and that, on
 * request, fades out and then detaches from its parent. Both fades last FADE_DURATION
 * milliseconds. The optional listener is told onFinishedAppear after the fade-in and
 * onFinishedDisappear once the view is out. The _removing flag links the two paths: it blocks a
 * second removal while one is running, and each new attach clears it.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

/**
 * A LinearLayout that fades in when it is added to a window, and that fades out before it leaves
 * its parent on {@link #removeFromParentView()}; its listener hears when each fade ends.
 */
public class RemoveableLinearLayout extends LinearLayout {

    private static final int FADE_DURATION = 250;

    private OnAnimationEndListener _onAnimationEnd;
    /**
     * True from the start of a removal until the view is attached again; the deferred removal
     * checks it once more before acting.
     */
    private boolean _removing;

    public RemoveableLinearLayout(Context context) {
        super(context);
    }

    public RemoveableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnAnimationEnd(OnAnimationEndListener listener) {
        _onAnimationEnd = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view attached again after a removal must be removable once more, so every attach
        // clears the flag.
        _removing = false;
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(FADE_DURATION);
        fadeIn.setAnimationListener(new EndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (_onAnimationEnd != null) {
                    _onAnimationEnd.onFinishedAppear(RemoveableLinearLayout.this);
                }
            }
        });
        startAnimation(fadeIn);
    }

    /** Fades out, then leaves the parent. */
    public void removeFromParentView() {
        if (_removing || getParent() == null) {
            return;
        }
        _removing = true;
        // A view with no window gets no animation frames, so a fade's end callback would never
        // come; removal and the listener call happen synchronously instead.
        if (getWindowToken() == null) {
            // not on screen: nothing to fade
            ((ViewGroup) getParent()).removeView(this);
            if (_onAnimationEnd != null) {
                _onAnimationEnd.onFinishedDisappear(this);
            }
            return;
        }
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(FADE_DURATION);
        // Holds the view at zero alpha after the fade, so it does not flash back at full opacity
        // before the posted removal runs.
        fadeOut.setFillAfter(true);
        fadeOut.setAnimationListener(new EndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // removing a view during its own animation callback is not allowed: done next
                post(new Runnable() {
                    @Override
                    public void run() {
                        ViewParent parent = getParent();
                        // Before this runs, the view may have been detached, or attached again
                        // (which clears _removing), so it is removed only while the removal is
                        // still pending and the parent is a ViewGroup.
                        if (_removing && parent instanceof ViewGroup) {
                            // Drops the held fade-out, so the view is not left transparent if it
                            // is added somewhere again.
                            clearAnimation();
                            ((ViewGroup) parent).removeView(RemoveableLinearLayout.this);
                        }
                        if (_onAnimationEnd != null) {
                            _onAnimationEnd.onFinishedDisappear(RemoveableLinearLayout.this);
                        }
                    }
                });
            }
        });
        startAnimation(fadeOut);
    }

    /**
     * Has empty start and repeat callbacks, so the anonymous listeners above only write
     * onAnimationEnd.
     */
    private abstract static class EndListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}

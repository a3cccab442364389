/*
 * Runs alpha fades on one view and queues at most one later request: fadeTo starts a fade or,
 * while one runs, records the wanted visibility, and the end listener posts _runPending to replay
 * it after the pause.
 */
package com.ralvavan.utils.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Fades a view in (ending visible) or out (ending invisible). A fade asked for while another runs
 * waits for it to end, then for the pause between animations.
 */
public class FadeAnimator {

    private final View _view;
    private int _fadeInDuration = 300;
    private int _fadeOutDuration = 300;
    private int _durationBetweenAnimation = 0;
    private boolean _animating;
    /** Visibility asked for while a fade ran, or -1. */
    private int _pendingVisibility = -1;

    private final Runnable _runPending = new Runnable() {
        @Override
        public void run() {
            // Read and cleared before fadeTo, so the replayed request does not stay pending and
            // run twice.
            int visibility = _pendingVisibility;
            _pendingVisibility = -1;
            if (visibility != -1) {
                fadeTo(visibility);
            }
        }
    };

    public FadeAnimator(View view) {
        _view = view;
    }

    public void setFadeInDuration(int duration) {
        _fadeInDuration = duration;
    }

    public void setFadeOutDuration(int duration) {
        _fadeOutDuration = duration;
    }

    /** Pause, in milliseconds, before a fade that waited for another one. */
    public void setDurationBetweenAnnaimation(int duration) {
        _durationBetweenAnimation = duration;
    }

    public void makeViewVisibleAfterAnimation() {
        fadeTo(View.VISIBLE);
    }

    public void makeViewInvisibleAfterAnimation() {
        fadeTo(View.INVISIBLE);
    }

    private void fadeTo(final int visibility) {
        if (_animating) {
            // Only the last request made while animating is kept: asking VISIBLE then INVISIBLE
            // during a fade leaves INVISIBLE.
            _pendingVisibility = visibility;
            return;
        }
        // No fade when the view already has that visibility; a pending INVISIBLE replayed after a
        // fade out stops here.
        if (_view.getVisibility() == visibility) {
            return;
        }
        boolean fadeIn = visibility == View.VISIBLE;
        AlphaAnimation fade = fadeIn ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
        fade.setDuration(fadeIn ? _fadeInDuration : _fadeOutDuration);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _view.setVisibility(visibility);
                _animating = false;
                if (_pendingVisibility != -1) {
                    // Example: a fade in asked for during a fade out waits until the view turns
                    // INVISIBLE, then _durationBetweenAnimation milliseconds more.
                    _view.postDelayed(_runPending, _durationBetweenAnimation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        _animating = true;
        // The view is made visible first so that a fade out can be seen; it gets its final
        // visibility in onAnimationEnd.
        _view.setVisibility(View.VISIBLE);
        _view.startAnimation(fade);
    }
}

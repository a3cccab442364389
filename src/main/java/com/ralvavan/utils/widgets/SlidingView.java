/*
 * Builds a panel whose content frame slides in from the left over its parent and slides back out,
 * while the outer transparent frame fills the view. setState drives everything: it flips _shown,
 * starts a slide on the content whose end action hides the panel, and tells the listeners at once,
 * before any slide ends. onMeasure sizes the content from the two ratios on every pass. A press on
 * the outer frame beside the content calls hide().
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A panel that slides in from the left edge over the screen and slides back out. Its content (in
 * {@link #_contentLayout}) takes a ratio of the view's width and height; a touch beside it hides
 * the panel. The listeners hear each time the panel appears or disappears.
 */
public class SlidingView extends FrameLayout {

    public interface Listener {
        public void onSlidingViewStateChanged(boolean isAppearing);
    }

    private static final int SLIDE_DURATION = 250;

    /** Holds the content of the panel. */
    protected FrameLayout _contentLayout;
    private float _widthRatio = 1f;
    private float _heightRatio = 1f;
    /**
     * Holds the target state, which changes as soon as setState is called, not when the slide
     * ends.
     */
    private boolean _shown;
    private final List<Listener> _listeners = new ArrayList<Listener>();

    public SlidingView(Context context) {
        super(context);
        _contentLayout = new FrameLayout(context);
        // A clickable content view consumes its own touches, so only presses beside it reach this
        // view's onTouchEvent and close the panel.
        _contentLayout.setClickable(true);
        addView(_contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.TRANSPARENT);
        // The panel starts hidden; the first setState(true, ...) makes it visible.
        setVisibility(View.GONE);
    }

    /** Part of the view's width and height the content takes. */
    public void setContentSizeRatio(float widthRatio, float heightRatio) {
        _widthRatio = widthRatio;
        _heightRatio = heightRatio;
        requestLayout();
    }

    public void setOnContentTouchListener(View.OnTouchListener listener) {
        _contentLayout.setOnTouchListener(listener);
    }

    public void addStateChangedListener(Listener listener) {
        _listeners.add(listener);
    }

    /** Shows or hides the panel, sliding it when animated. */
    public void setState(boolean show, boolean animated) {
        // Asking for the current state does nothing and tells no listener.
        if (show == _shown) {
            return;
        }
        _shown = show;
        // Stops a slide still running in the other direction before the new one starts.
        _contentLayout.clearAnimation();
        if (show) {
            setVisibility(View.VISIBLE);
            if (animated) {
                // RELATIVE_TO_SELF values count in content widths: -1 starts the content one full
                // width to the left, past the left edge.
                slide(-1f, 0f, null);
            }
        } else if (animated) {
            slide(0f, -1f, new Runnable() {
                @Override
                public void run() {
                    // The panel may have been shown again while it slid out, and then it must stay
                    // visible.
                    if (!_shown) {
                        setVisibility(View.GONE);
                    }
                }
            });
        } else {
            setVisibility(View.GONE);
        }
        // Iterates over a copy, so a listener may add listeners while it is being told.
        for (Listener listener : new ArrayList<Listener>(_listeners)) {
            listener.onSlidingViewStateChanged(show);
        }
    }

    public void hide() {
        setState(false, true);
    }

    private void slide(float fromX, float toX, final Runnable atEnd) {
        TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        slide.setDuration(SLIDE_DURATION);
        // Only the hiding slide holds its end position, which keeps the content off-screen until
        // the end action sets GONE.
        slide.setFillAfter(atEnd != null);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (atEnd != null) {
                    atEnd.run();
                    _contentLayout.clearAnimation();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        _contentLayout.startAnimation(slide);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        LayoutParams params = (LayoutParams) _contentLayout.getLayoutParams();
        // The sizes are set before super measures, so the content is measured at the new size; for
        // example, a width of 1000 px with a ratio of 0.8 gives 800 px.
        params.width = (int) (width * _widthRatio);
        params.height = (int) (height * _heightRatio);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // a touch beside the content closes the panel
        if (_shown && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            hide();
            return true;
        }
        return super.onTouchEvent(event);
    }
}

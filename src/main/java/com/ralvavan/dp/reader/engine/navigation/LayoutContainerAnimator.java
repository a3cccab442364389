/*
 * Gives the layout container's animations the names the gesture handlers and the reader call them
 * by. Each method only forwards its arguments to the PageAnimator method it inherits, which runs
 * the animation on the container passed to the constructor.
 */
package com.ralvavan.dp.reader.engine.navigation;

import com.ralvavan.dp.reader.engine.GestureReceiver.Direction;
import com.ralvavan.dp.reader.model.Constants.Rect;
import com.ralvavan.utils.AnimationMultiple.AnimationMultipleListener;

/**
 * A container's animations, under the names the gesture handlers and the reader use.
 */
public class LayoutContainerAnimator extends PageAnimator {

    public LayoutContainerAnimator(LayoutContainer container) {
        super(container);
    }

    public boolean isAnimationRunning() {
        return isAnimating();
    }

    /**
     * Stops every animation, whatever it was doing.
     */
    public void cancelPendingAnimations() {
        stopAllAnimations();
    }

    public void stopScrollAnimation() {
        // Stops only the settle animation; cancelPendingAnimations is the call that stops
        // everything.
        stopSettleAnimation();
    }

    public void startFling(float velocityX, float velocityY) {
        fling(velocityX, velocityY);
    }

    /**
     * A fling on a spread that moves page by page: it goes to the next or previous page.
     */
    public void startPagedFling(float velocityX, float velocityY, Direction direction) {
        swipePage(velocityX, velocityY, direction);
    }

    /**
     * Zooms on the rect, given as shares of the page's size.
     */
    public void animateZoomToRect(Rect rect, float zoom) {
        // Takes a float zoom; the double overload below forwards to the same zoomToRect.
        zoomToRect(rect, zoom);
    }

    public void animateToRect(Rect rect, double zoom) {
        zoomToRect(rect, zoom);
    }

    public void animateTo(double originX, double originY, double zoom, boolean fromDoubleTap) {
        // fromDoubleTap is passed on unchanged, so the base animator decides how a double-tap zoom
        // differs.
        animateZoom(originX, originY, zoom, fromDoubleTap);
    }

    public void animateToBounds(Rect rect) {
        // Takes no zoom, unlike the zoom calls above: the rect goes to scrollRectIntoView.
        scrollRectIntoView(rect);
    }

    public void setAnimationListener(AnimationMultipleListener listener) {
        setListener(listener);
    }
}

/*
 * Drives the animated movements of a paged layout container: fling, page swipe, settle to an
 * offset, scale, scale about an origin, bottom offset, and a combined offset-and-zoom. Each motion
 * is an AnimationMultiple whose interpolated values are written straight into the container,
 * either into the origin of the Rect returned by getBounds or through its scale and offset
 * setters. Six animations share the inner animationListener, while the zoom animation reports to
 * the class itself, which forwards to that shared listener and adds transition bookkeeping. One
 * optional external listener receives start, change and end notifications, and every end or stop
 * also posts an AnimationEndListener event through the global dispatch manager. The
 * suppressRefresh flag is raised when a zoom starts and blocks layout refreshes from offset
 * animations until an animation other than a swipe or fling finishes.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.GestureReceiver.Direction;
import com.ralvavan.dp.reader.engine.GestureReceiver.GestureType;
import com.ralvavan.dp.reader.model.Constants.PageDisplay;
import com.ralvavan.dp.reader.model.Constants.Point;
import com.ralvavan.dp.reader.model.Constants.Rect;
import com.ralvavan.dp.reader.model.Constants.Size;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.easing.Easing;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.AnimationMultiple.AnimationMultipleListener;

/**
 * Class allows to animate page
 */
public class PageAnimator implements AnimationMultipleListener
{
    /**
     * Each animation gets its own easing in the constructor; offset animations carry x in
     * values[0] and y in values[1], single-value ones use only values[0].
     */
    private AnimationMultiple flingAnimation;
    private AnimationMultiple pageSwipeAnimation;
    private AnimationMultiple settleAnimation;
    private AnimationMultiple scaleAnimation;
    private AnimationMultiple scaleOriginAnimation;
    private AnimationMultiple bottomOffsetAnimation;

    // Animates offset and zoom together
    private AnimationMultiple zoomAnimation;
    /**
     * Three slots reused on every zoom start: x origin, y origin and scale; zoomScratch is passed
     * to startAnimation as its working buffer.
     */
    private float[] zoomStartValues;
    private float[] zoomEndValues;
    private float[] zoomScratch;

    // Used to specify animation listener
    private AnimationMultipleListener listener;

    /**
     * Shared by every animation except zoom; the target is matched by identity against the
     * animation fields to decide which container property receives the values.
     */
    private AnimationMultipleListener animationListener = new AnimationMultipleListener() {

        @Override
        public void onAnimationMultipleStarted(Object target)
        {
            // The container is told first, then the external listener, so the container state is
            // ready before outside code reacts.
            container.onAnimationStarted();
            notifyStarted(PageAnimator.this);
        }

        // Used for both natural end and stop, so a stopped animation runs the same cleanup as one
        // that completed.
        private void finishAnimation(Object target)
        {
            container.onAnimationFinished();
            container.endTransition();

            // Swipe and fling are not treated as settling, so they leave suppressRefresh as it
            // was; any other target, including the zoom animation forwarded from the outer
            // callbacks, marks the container settled and lets offset updates refresh the layout
            // again.
            if (target != pageSwipeAnimation && target != flingAnimation)
            {
                container.onAnimationSettled();
                suppressRefresh = false;
            }

            // The gesture is reset to Fling whichever animation finished.
            container.setCurrentGesture(GestureType.Fling);
        }

        @Override
        public void onAnimationMultipleEnded(Object target)
        {
            // Container cleanup runs before the external listener and the AnimationEndListener
            // dispatch, so both see the final state.
            finishAnimation(target);
            notifyEnded(PageAnimator.this);

            dispatchAnimationEnd(target);
        }

        @Override
        public void onAnimationMultipleChanged(Object target, float[] values)
        {
            // The Rect from getBounds is mutated in place, so the origin changes without a setter;
            // the layout is refreshed only while no zoom has raised suppressRefresh.
            if ((target == flingAnimation) || (target == settleAnimation) || (target == pageSwipeAnimation))
            {
                container.getBounds().origin.x = values[0];
                container.getBounds().origin.y = values[1];
                if (!suppressRefresh)
                {
                    container.refreshLayout();
                }
            }
            else if (target == scaleAnimation)
            {
                container.setScale(values[0]);
            }
            else if (target == scaleOriginAnimation)
            {
                // values[0] is the scale and values[1], values[2] its origin.
                container.setScale(values[0], values[1], values[2]);
            }
            else if (target == bottomOffsetAnimation)
            {
                // The interpolated offset is truncated toward zero, so 12.9 becomes 12.
                container.setBottomOffset((int)values[0]);
            }

            // Runs for every target, including ones not matched above, so the external listener
            // sees all steps.
            notifyChanged(PageAnimator.this, values);
        }

        @Override
        public void onAnimationMultipleStopped(Object target)
        {
            // A stop is reported with the same end notification and dispatch as a natural end, so
            // listeners cannot tell the two apart.
            finishAnimation(target);
            notifyEnded(PageAnimator.this);
            dispatchAnimationEnd(target);
        }

    };

    private LayoutContainer container;


    /**
     * Constructor
     * 
     * @param container
     *            the container of the animator
     */
    public PageAnimator(LayoutContainer container)
    {
        // The container is held for the animator's lifetime; every animation reads and writes it.
        this.container = container;
        listener = null;
        suppressRefresh = false;

        // Only the fling uses quadratic ease-out; all other animations use cubic ease-out.
        flingAnimation = new AnimationMultiple();
        flingAnimation.setAnimationEasing(Easing.QUADRATIC_OUT);
        flingAnimation.addAnimationMultipleListener(animationListener);

        pageSwipeAnimation = new AnimationMultiple();
        pageSwipeAnimation.setAnimationEasing(Easing.CUBIC_OUT);
        pageSwipeAnimation.addAnimationMultipleListener(animationListener);

        settleAnimation = new AnimationMultiple();
        settleAnimation.setAnimationEasing(Easing.CUBIC_OUT);
        settleAnimation.addAnimationMultipleListener(animationListener);

        scaleAnimation = new AnimationMultiple();
        scaleAnimation.setAnimationEasing(Easing.CUBIC_OUT);
        scaleAnimation.addAnimationMultipleListener(animationListener);

        scaleOriginAnimation = new AnimationMultiple();
        scaleOriginAnimation.setAnimationEasing(Easing.CUBIC_OUT);
        scaleOriginAnimation.addAnimationMultipleListener(animationListener);

        bottomOffsetAnimation = new AnimationMultiple();
        bottomOffsetAnimation.setAnimationEasing(Easing.CUBIC_OUT);
        bottomOffsetAnimation.addAnimationMultipleListener(animationListener);

        zoomAnimation = new AnimationMultiple();
        // The zoom animation reports to this object, not to animationListener, so its three values
        // drive setScaleFromOrigin and the transition calls.
        zoomAnimation.addAnimationMultipleListener(this);
        zoomAnimation.setAnimationEasing(Easing.CUBIC_OUT);
        // Length 3 matches the x, y and scale slots filled in animateZoom and
        // animateZoomWithDuration.
        zoomStartValues = new float[3];
        zoomEndValues = new float[3];
        zoomScratch = new float[3];
    }


    public boolean isAnimating()
    {
        // Used by scrollRectIntoView to avoid starting a correction while the checked animations
        // are running.
        return flingAnimation.isAnimationRunning() || pageSwipeAnimation.isAnimationRunning()
                || settleAnimation.isAnimationRunning() || scaleAnimation.isAnimationRunning()
                || bottomOffsetAnimation.isAnimationRunning() || zoomAnimation.isAnimationRunning();
    }


    /*********************************************/
    /**
     * bottomOffset
     *********************************************/

    public void restoreBottomOffset()
    {
        // Nothing starts when the offset is already 0; otherwise it animates from the current
        // offset to 0 over 750 ms, and the repeated second pair is ignored because the listener
        // reads only values[0].
        if (this.container.getBottomOffset() != 0)
        {
            stopBottomOffsetAnimation();
            bottomOffsetAnimation.startAnimation(this.container.getBottomOffset(), 0, this.container.getBottomOffset(),
                    0, 750);
        }
    }


    public void stopBottomOffsetAnimation()
    {
        if (bottomOffsetAnimation.isAnimationRunning())
        {
            bottomOffsetAnimation.stopAnimation();
        }
    }


    /*********************************************/
    /**
     * fling
     *
     **********************************************/

    private static float decayExponent = (float)(Math.log(.75) / Math.log(0.9));
    private static float flingDistanceScale = 800f;
    private static float flingDecayFactor = 0.4f;


    /**
     * Maps fling speed to a distance and duration with a power law; with decayExponent near 2.73,
     * speed 2000 gives v2 = ln(0.4*2000/800) = 0, so 1000 ms and 800 px, and speed 4000 gives
     * about 1492 ms and 2388 px.
     */
    public void fling(final float velocityX, final float velocityY)
    {
        // A new fling replaces any running one, and the stop fires the shared stop callback first.
        stopFlingAnimation();
        final float speed = (float)Math.sqrt(velocityX * velocityX + velocityY * velocityY);
        // With speed 0 the logarithm is negative infinity, so the duration and distance below both
        // come out as 0.
        final double v2 = Math.log(flingDecayFactor * speed / flingDistanceScale);

        int duration = (int)(1000 * Math.exp(v2 / (decayExponent - 1.0)));

        // Guards the division for zero speed; the distance is then 0, so the unit value does not
        // move the target.
        final float xUnit = (speed == 0) ? 1 : (velocityX / speed);
        final float yUnit = (speed == 0) ? 1 : (velocityY / speed);

        // A single distance along the velocity direction, split onto both axes by the unit vector.
        int originXFling = (int)(flingDistanceScale * Math.exp(v2 * (decayExponent / (decayExponent - 1.0))));

        final Rect bounds = this.container.getBounds();
        // Math.round returns a long, cast back to int for the target offset.
        int originXFinal = (int)(bounds.origin.x + Math.round(xUnit * originXFling));
        int originYFinal = (int)(bounds.origin.y + Math.round(yUnit * originXFling));
        Page page = this.container.getPageModel();
        // Snapping applies only to a non-empty Spread while scrolling is locked and snap to page
        // is enabled.
        if (page instanceof Spread && !((Spread)page).getPages().isEmpty() && !this.container.isScrollUnlocked()
                && this.container.isSnapToPageEnabled())
        {
            int pageNumberInSpread = this.container.getCurrentPageIndexInSpread();
            Page pageForSpread = (Page)((Spread)page).getPages().get(pageNumberInSpread);

            double screenFitScale = this.container.getScreenFitScale();
            // Page width and left position are both brought to screen pixels with screen-fit scale
            // times current scale.
            double scaledWidthForPage = pageForSpread.getSize().width * screenFitScale * this.container.getScale();
            double currentXPositionForPage = ((Spread)page).getXPositionForPage(pageNumberInSpread);
            // Clamp example: page left at 1000 scaled, width 800, parent width 600 keeps the
            // target x between -1199 and -1000.
            Rect parentBounds = this.container.getParentBounds();
            currentXPositionForPage = currentXPositionForPage * (screenFitScale * this.container.getScale());

            // Keep the fling inside the current page of the spread
            int originMaxFly = Math.max(Math.min(originXFinal, (int)-currentXPositionForPage),
                    (int)(-Math.round(currentXPositionForPage + scaledWidthForPage - parentBounds.size.width - 1.0)));

            // The duration is scaled by the fraction of the distance kept after clamping. When the
            // fling has no x movement, bounds.origin.x equals originXFinal and the full duration
            // is kept.
            int duration2 = (bounds.origin.x == originXFinal) ? duration : (int)(duration
                    * Math.abs(bounds.origin.x - originMaxFly) / Math.abs(bounds.origin.x - originXFinal));
            // Example: origin -1050, unclamped target -1850 clamped to -1199 gives 1000 * 149 /
            // 800 = 186 ms, raised to the 200 ms floor.
            duration = Math.max(duration2, 200);

            // Only x is clamped; the y target keeps the unclamped fling distance.
            originXFinal = originMaxFly;

        }

        // The fling starts from the current bounds origin; its listener writes origin x and y on
        // each step.
        flingAnimation.startAnimation((float)bounds.origin.x, originXFinal, (float)bounds.origin.y, originYFinal,
                duration);
    }


    public void stopFlingAnimation()
    {
        if (flingAnimation.isAnimationRunning())
        {
            flingAnimation.stopAnimation();
        }
    }


    /*********************************************/
    /**
     * pageSwipe
     *
     **********************************************/

    private static final int PAGE_SWIPE_DURATION = 1000;


    /**
     * Chooses a target page in the Spread and slides to align its left edge, or its right edge
     * when goBackward is set; a call while a swipe is running is ignored, and the page model must
     * be a Spread or the cast throws.
     */
    public void swipePage(float velocityX, float velocityY, Direction direction)
    {
        if (!pageSwipeAnimation.isAnimationRunning())
        {
            int currentPage = container.getCurrentPageIndexInSpread();
            // Horizontal speed above 700 either way turns the swipe into a page change; slower
            // motion stays on the current page.
            int valvelocity = 700;
            Page spread = container.getPageModel();

            double wRatio = container.getScreenFitScale();
            int currentP = currentPage;
            Rect bounds = container.getBounds();

            // When set, the target page is aligned on its right edge
            boolean goBackward;

            Rect parentBounds = container.getParentBounds();

            // With no velocity the direction picks a candidate page, then the candidate is checked
            // against how far it sits from the visible area.
            if (velocityX == 0 && velocityY == 0)
            {

                int leftValue;
                if (direction == Direction.Left)
                {
                    goBackward = false;
                    leftValue = currentPage + 1;
                }
                else if (direction == Direction.Right)
                {
                    goBackward = true;
                    leftValue = currentPage - 1;
                }
                else
                {
                    leftValue = currentPage;
                    goBackward = false;
                }

                // Keeps the candidate inside the page list, so Left on the last page and Right on
                // the first leave the index unchanged.
                currentPage = Math.max(Math.min(leftValue, ((Spread)spread).getPages().size() - 1), 0);

                double nexPageScaledWidth = ((Page)((Spread)spread).getPages().get(currentPage)).getSize().width
                        * wRatio * container.getScale();
                double nexPageScaledValue = ((Spread)spread).getXPositionForPage(currentPage) * wRatio;

                // A candidate wider than the parent whose left edge is within half a parent width
                // of the view is dropped and the current page is re-aligned on its left edge.
                if (nexPageScaledWidth > parentBounds.size.width
                        && Math.abs(bounds.origin.x + nexPageScaledValue) < parentBounds.size.width / 2.0)
                {
                    goBackward = false;
                    currentPage = currentP;
                }
                else
                {
                    // For a narrower candidate, going back is cancelled when its left edge is more
                    // than half its width away, and going forward is cancelled when less than half
                    // its width would show, aligning the current page on its right edge.
                    if (nexPageScaledWidth < parentBounds.size.width)
                    {
                        if (goBackward
                                && Math.abs(bounds.origin.x + nexPageScaledValue) > nexPageScaledWidth / 2.0)
                        {
                            goBackward = false;
                            currentPage = currentP;
                        }
                        else if (!goBackward
                                && parentBounds.size.width - Math.abs(nexPageScaledValue + bounds.origin.x) < nexPageScaledWidth / 2.0)
                        {
                            goBackward = true;
                            currentPage = currentP;
                        }
                    }
                    else
                    {
                        // A candidate wider than the parent and farther than half a parent width
                        // also falls back to the current page.
                        currentPage = currentP;
                    }
                }

            }
            else if (velocityX > valvelocity)
            {
                // Positive velocity means a rightward gesture, so it moves to the previous page
                // aligned on its right edge.
                currentPage = currentPage - 1;
                goBackward = true;
            }
            else if (velocityX < -valvelocity)
            {
                currentPage = currentPage + 1;
                goBackward = false;
            }
            else
            {
                goBackward = false;
            }

            // Clamping again so a fast swipe past the first or last page stays on it; with 3
            // pages, index 2 plus 1 becomes 2.
            currentPage = Math.max(Math.min(currentPage, ((Spread)spread).getPages().size() - 1), 0);

            // Holds the target page's left position in screen pixels at screen-fit scale; it is
            // negated into an offset later.
            double newPageWidth = ((Spread)spread).getXPositionForPage(currentPage) * wRatio;

            if (goBackward)
            {
                // When the page is wider than the parent, the offset moves so its right edge meets
                // the parent's right edge; x 2000, width 1200, parent 1000 gives 2200.
                double pageScaledWidth = wRatio * ((Page)((Spread)spread).getPages().get(currentPage)).getSize().width;
                if (pageScaledWidth > parentBounds.size.width)
                {
                    newPageWidth = newPageWidth + pageScaledWidth - parentBounds.size.width;
                }
            }

            final PageDisplay displayMode = container.getPageDisplayMode();
            // In the smart-fit modes the left padding is added when the starting page is the last
            // one in the spread.
            if ((displayMode == PageDisplay.PageDisplaySmartFit || displayMode == PageDisplay.PageDisplaySmartFitCenter)
                    && ((Spread)spread).getPages().size() - 1 == currentP)
            {
                newPageWidth = newPageWidth + container.getPaddingLeft();
            }

            // Offsets are negative because the bounds origin moves left as content scrolls right.
            newPageWidth = -newPageWidth;

            // The duration of the animation is proportional to the distance
            // between the two pages
            int timeGap = (int)(Math.abs(newPageWidth - bounds.origin.x) / bounds.size.width * PAGE_SWIPE_DURATION);

            // Duration is proportional to travel: 1000 px across a 1000 px wide view takes 1000
            // ms, and no travel gives 0 ms; y keeps its current value.
            pageSwipeAnimation.startAnimation((float)bounds.origin.x, (float)newPageWidth, (float)bounds.origin.y,
                    (float)bounds.origin.y, timeGap);

        }
    }


    public void stopPageSwipe()
    {
        if (pageSwipeAnimation.isAnimationRunning())
        {
            pageSwipeAnimation.stopAnimation();
        }
    }


    /*********************************************/
    /**
     * settle
     *
     **********************************************/

    private static final int ANIMATION_DURATION = 750;


    /**
     * Restarts the settle animation from the current origin to the given offset over 750 ms; a
     * running zoom is left alone.
     */
    public void animateToOffset(float originX, float originY)
    {
        stopSettleAnimation();
        Rect bounds = container.getBounds();
        settleAnimation.startAnimation((float)bounds.origin.x, originX, (float)bounds.origin.y, originY,
                ANIMATION_DURATION);
    }


    public void animateToOffsetWithDuration(float originX, float originY, int duration)
    {
        // Unlike animateToOffset, this also stops a running zoom so both do not write the origin
        // at once.
        stopSettleAnimation();
        stopZoomAnimation();
        final Rect bounds = this.container.getBounds();
        this.settleAnimation.startAnimation((float)bounds.origin.x, originX, (float)bounds.origin.y, originY, duration);
    }


    public void stopSettleAnimation()
    {
        if (settleAnimation.isAnimationRunning())
        {
            settleAnimation.stopAnimation();
        }
    }


    /*********************************************/
    /**
     * zoom
     *
     **********************************************/

    private boolean suppressRefresh;


    /**
     * Animates the zoom so that the given rect is centered in the parent
     * bounds. The zoom is clamped between 1.0 and the maximum zoom.
     */
    public void zoomToRect(Rect rect, double zoom)
    {
        // The container adjusts the rect for the requested zoom before the offsets are derived
        // from it.
        rect = container.computeZoomRect(rect, zoom);

        Rect parent = container.getParentBounds();
        // Offsets place the rect in the middle of the parent; parent width 1000, rect x 500, width
        // 400 gives -(500 - 300) = -200.
        double offsetX = -(rect.origin.x - (parent.size.width - rect.size.width) / 2.0);
        double offsetY = -(rect.origin.y - (parent.size.height - rect.size.height) / 2.0);
        // The clamp changes only the zoom handed on; the offsets above were computed from the rect
        // adjusted for the unclamped value.
        if (zoom > container.getZoomMax())
        {
            zoom = container.getZoomMax();
        }
        else if (zoom < 1.0)
        {
            zoom = 1.0;
        }

        // The target rect stays set until the zoom ends through onAnimationMultipleEnded, which
        // clears it.
        container.setZoomTargetRect(rect);


        // Passed as a double tap so computeScrollPoint does not multiply the offsets by the zoom
        // again.
        animateZoom(offsetX, offsetY, zoom, true);
    }


    /**
     * The scroll point is computed against the current scale before the previous zoom is stopped
     * and prepareZoom is called, then the start and end vectors are filled for one 750 ms
     * three-value animation.
     */
    public void animateZoom(double originX, double originY, double zoom, boolean fromDoubleTap)
    {
        container.beginTransition();
        Point scroll = computeScrollPoint(originX, originY, zoom, fromDoubleTap);

        stopZoomAnimation();
        container.prepareZoom();
        Rect bounds = container.getBounds();
        double currentZoom = container.getScale();
        zoomStartValues[0] = (float)bounds.origin.x;
        zoomStartValues[1] = (float)bounds.origin.y;
        zoomStartValues[2] = (float)currentZoom;
        zoomEndValues[0] = (float)scroll.x;
        zoomEndValues[1] = (float)scroll.y;
        zoomEndValues[2] = (float)zoom;

        // Blocks layout refreshes from offset animations until a settling animation ends; the zoom
        // end itself clears it through the shared listener.
        suppressRefresh = true;
        // The container receives both endpoints and both scales before the first animation step
        // arrives.
        container.startZoomTransition(bounds.origin.x, bounds.origin.y, scroll.x, scroll.y, currentZoom, zoom);
        zoomAnimation.startAnimation(zoomStartValues, zoomEndValues, zoomScratch, ANIMATION_DURATION);
    }

    /**
     * The rect is in fractions of the original page size; rect (0.25, 0.1, 0.5, 0.2) on an
     * 800x1000 page at zoom 2 with no padding and a 1000x1500 parent gives offsets -100 and 350.
     */
    public void zoomToRectWithDuration(Rect rect, double zoom, int duration)
    {
        double originX;
        double originY;
        double width;
        double height;

        Rect parent = container.getParentBounds();
        double widthPage = container.getOriginalSize().width;
        double heightPage = container.getOriginalSize().height;

        originX = rect.origin.x * widthPage;
        originY = rect.origin.y * heightPage;
        width = rect.size.width * widthPage;
        height = rect.size.height * heightPage;

        if (zoom > container.getZoomMax())
        {
            zoom = container.getZoomMax();
        }
        else if (zoom < 1.0)
        {
            zoom = 1.0;
        }

        // originX is scaled together with its horizontal padding on the next lines, so only y,
        // width and height are scaled here.
        originY *= zoom;
        width *= zoom;
        height *= zoom;
        originX = originX * zoom + container.getPageHorizontalPadding() * zoom;
        // Half the bottom offset is added unscaled to the vertical position.
        originY = originY + container.getPageVerticalPadding() * zoom + container.getBottomOffset() / 2.0f;


        double offsetX = -(originX - (parent.size.width - width) / 2.0);
        double offsetY = -(originY - (parent.size.height - height) / 2.0);
        animateZoomWithDuration(offsetX, offsetY, zoom, duration, true);
    }


    /**
     * Same sequence as animateZoom with a caller-chosen duration, but without the prepareZoom
     * call.
     */
    public void animateZoomWithDuration(double originX, double originY, double zoom, int duration,
            boolean fromDoubleTap)
    {
        container.beginTransition();
        Point scroll = computeScrollPoint(originX, originY, zoom, fromDoubleTap);

        stopZoomAnimation();
        Rect bounds = container.getBounds();
        double currentZoom = container.getScale();
        zoomStartValues[0] = (float)bounds.origin.x;
        zoomStartValues[1] = (float)bounds.origin.y;
        zoomStartValues[2] = (float)currentZoom;
        zoomEndValues[0] = (float)scroll.x;
        zoomEndValues[1] = (float)scroll.y;
        zoomEndValues[2] = (float)zoom;

        suppressRefresh = true;
        container.startZoomTransition(bounds.origin.x, bounds.origin.y, scroll.x, scroll.y, currentZoom, zoom);
        zoomAnimation.startAnimation(zoomStartValues, zoomEndValues, zoomScratch, duration);
    }


    /**
     * Computes the scroll origin to reach at the target zoom, keeping content against the padding
     * edges and centring it when it is smaller than the parent.
     */
    public Point computeScrollPoint(double originX, double originY, double zoom, boolean fromDoubleTap)
    {
        Point ret = new Point();

        RectF parentRectF = container.getParentBounds().toRectF();
        Size parentSize = container.getParentBounds().size;

        // Ratio between target and current scale, used to bring the current scroll limit to the
        // target zoom.
        double scaleRatio = zoom / container.getScale();


        // When zooming out outside a double tap, the offsets are in unscaled units and are
        // multiplied by the target zoom.
        if (zoom < container.getScale() && !fromDoubleTap)
        {
            originX = originX * zoom;
            originY = originY * zoom;
        }

        float originScrollLimitTop = (float)(container.getScrollLimit().origin.y * scaleRatio);
        float originScrollLimitLeft = (float)(container.getScrollLimit().origin.x * scaleRatio);
        // Content at the target zoom placed at the requested origin; its height also includes the
        // bottom offset.
        RectF destinationRectF = new RectF((float)originX, (float)originY, (float)(container.getScrollLimit().size.width
                * scaleRatio + originX), (float)(container.getScrollLimit().size.height * scaleRatio + originY)
                + container.getBottomOffset());

        double parentCenterX = container.getParentBounds().getCenter().x;
        double parentCenterY = container.getParentBounds().getCenter().y;


        // The limit rect is scaled by scaleRatio here and then by zoom about the parent centre
        // below, where x becomes centre + (x - centre) * zoom.
        RectF limitRectF = new RectF(originScrollLimitLeft, originScrollLimitTop,
                (float)(originScrollLimitLeft + container.getScrollLimit().size.width * scaleRatio),
                (float)(originScrollLimitTop + container.getScrollLimit().size.height * scaleRatio));


        Matrix matrix = new Matrix();
        matrix.postScale((float)zoom, (float)zoom, (float)parentCenterX, (float)parentCenterY);
        matrix.mapRect(limitRectF);

        // The destination origin is the default result; the branches below override each axis.
        ret = new Point(destinationRectF.left, destinationRectF.top);

        // Content that fits horizontally takes its x from the mapped limit rect.
        if (destinationRectF.width() <= parentSize.width)
        {
            ret.x = limitRectF.left;
        }
        else
        {
            // Padding grows with zoom and may be reduced by the container's offset for that zoom.
            float hPadding = (float)(container.getPageHorizontalPadding() * zoom);
            if (container.hasHorizontalPaddingOffset())
            {
                hPadding = (float)(hPadding - container.getHorizontalPaddingOffset(zoom));
            }
            // Example: parent width 1000, content width 1500, padding 100 and left -50 leave a gap
            // on the left, so x becomes -100; 1300 is not below 1000, so no centring.
            if (destinationRectF.left + hPadding > parentRectF.left)
            {
                ret.x = -hPadding;
                // center if needed
                if ((destinationRectF.width() - 2 * hPadding) < parentRectF.width())
                {
                    ret.x += (parentRectF.width() - (destinationRectF.width() - 2 * hPadding)) / 2;
                }
            }
            // A gap on the right pins the content's right padding edge to the parent's right edge,
            // then centres it if narrower.
            if (destinationRectF.right - hPadding < parentRectF.right)
            {
                ret.x = parentRectF.right - destinationRectF.width() + hPadding;
                // center if needed
                if ((destinationRectF.width() - 2 * hPadding) < parentRectF.width())
                {
                    ret.x -= (parentRectF.width() - (destinationRectF.width() - hPadding * 2)) / 2;
                }
            }
            // A positive result is shifted by the scaled scroll limit left.
            if (ret.x > originScrollLimitLeft)
            {
                ret.x = ret.x + originScrollLimitLeft;
            }
        }

        // The vertical fit test uses the mapped limit height, which does not include the bottom
        // offset added to the destination rect.
        if (limitRectF.height() <= parentSize.height)
        {
            ret.y = limitRectF.top;
        }
        else
        {
            float vPadding = (float)(container.getPageVerticalPadding() * zoom);
            if (container.hasVerticalPaddingOffset())
            {
                vPadding = (float)(vPadding - container.getVerticalPaddingOffset(zoom));
            }
            // Mirrors the horizontal rules: top gap pins to -vPadding, bottom gap pins to the
            // parent bottom, each centring content shorter than the parent.
            if (destinationRectF.top + vPadding > parentRectF.top)
            {
                ret.y = -vPadding;
                // center if needed
                if ((destinationRectF.height() - 2 * vPadding) < parentRectF.height())
                {
                    ret.y += (parentRectF.height() - (destinationRectF.height() - 2 * vPadding)) / 2;
                }
            }
            if (destinationRectF.bottom - vPadding < parentRectF.bottom)
            {
                ret.y = parentRectF.bottom - destinationRectF.height() + vPadding;
                // center if needed
                if ((destinationRectF.height() - 2 * vPadding) < parentRectF.height())
                {
                    ret.y -= (parentRectF.height() - (destinationRectF.height() - vPadding * 2)) / 2;
                }
            }
            // A positive result is shifted by the scaled scroll limit top.
            if (ret.y > originScrollLimitTop)
            {
                ret.y = ret.y + originScrollLimitTop;
            }
        }

        return ret;
    }


    public void stopZoomAnimation()
    {
        if (zoomAnimation.isAnimationRunning())
        {
            // Stopping fires onAnimationMultipleStopped on this object, which ends the transition
            // and posts the end dispatch.
            zoomAnimation.stopAnimation();
        }
    }

    /*********************************************/
    /**
     * multiples
     *
     **********************************************/

    public boolean isPageSwipeRunning()
    {
        return pageSwipeAnimation.isAnimationRunning();
    }


    // Called when the zoom animation starts.
    @Override
    public void onAnimationMultipleStarted(Object target)
    {
        // The shared listener notifies the container and the external listener before the
        // transition begins.
        animationListener.onAnimationMultipleStarted(target);
        container.beginTransition();
    }


    @Override
    public void onAnimationMultipleStopped(Object arg0)
    {
        // A stopped zoom is reported as ended, but unlike a natural end the zoom target rect is
        // not cleared.
        animationListener.onAnimationMultipleEnded(arg0);
        container.endTransition();
    }


    // Called when the zoom animation is updated.
    @Override
    public void onAnimationMultipleChanged(Object target, float[] values)
    {
        // Writes origin and scale directly and notifies the external listener without refreshing
        // the layout, since the container handles the zoom transition.
        container.getBounds().origin.x = values[0];
        container.getBounds().origin.y = values[1];
        container.setScaleFromOrigin(values[2]);
        notifyChanged(target, values);
    }


    @Override
    public void onAnimationMultipleEnded(Object target)
    {
        // The shared end path clears suppressRefresh because zoom is neither swipe nor fling; the
        // target rect set by zoomToRect is cleared afterwards.
        animationListener.onAnimationMultipleEnded(target);
        container.endTransition();
        container.setZoomTargetRect((Rect)null);
    }

    /*********************************************/
    /**
     * listeners
     *
     **********************************************/

    public synchronized void setListener(AnimationMultipleListener listener)
    {
        // A single slot: a new listener replaces the previous one, and scrollRectIntoView installs
        // its own here.
        this.listener = listener;
    }


    public synchronized void notifyStarted(Object object)
    {
        // Synchronised on this animator, so the slot cannot change while a notification reads it.
        if (listener != null)
        {
            listener.onAnimationMultipleStarted(object);
        }
    }


    public synchronized void notifyChanged(Object object, float vector[])
    {
        if (listener != null)
        {
            listener.onAnimationMultipleChanged(object, vector);
        }
    }


    public synchronized void notifyEnded(Object object)
    {
        if (listener != null)
        {
            listener.onAnimationMultipleEnded(object);
        }
    }


    // ///////////////////////////////
    // / AnimationEndListener dispatch ///
    // ///////////////////////////////

    public synchronized void dispatchAnimationEnd(Object target)
    {
        // The event is keyed by the AnimationEndListener class; the singleton manager calls
        // dispatch for each registered listener, passing the container.
        DispatchEvent event = new DispatchEvent(LayoutContainer.AnimationEndListener.class) {

            @Override
            public void dispatch(Object listener)
            {
                notifyFinished((LayoutContainer.AnimationEndListener)listener);
            }


            public void notifyFinished(LayoutContainer.AnimationEndListener listener)
            {
                listener.onAnimationEnded(PageAnimator.this.container);
            }
        };
        DispatchListenersManager.getInstance().perform(event);
    }

    /********************************************
     * Re-enables the gestures once the bounds correction started by
     * scrollRectIntoView has ended.
     ********************************************/
    AnimationMultipleListener layoutRefreshListener = new AnimationMultipleListener()
    {

        @Override
        public void onAnimationMultipleStopped(Object target)
        {
        }


        @Override
        public void onAnimationMultipleStarted(Object target)
        {
        }


        @Override
        public void onAnimationMultipleEnded(Object target)
        {
            // Runs on every end notification while this listener stays installed, not only for the
            // correction that installed it.
            EventWellLayout.forContext(container.getContext()).enableGestures();
        }


        @Override
        public void onAnimationMultipleChanged(Object target, float[] vector)
        {
        }
    };


    /**
     * Works with absolute origins: viewport at -200, width 1000, wanted x 150 moves the viewport
     * to -150; wanted x 1100, width 200 reaches 1300 past 1200, shifting x by 100.
     */
    public void scrollRectIntoView(Rect wantedRect)
    {
        final Rect bounds = this.container.getBounds();
        final Rect parent = this.container.getParentBounds();
        Rect displayedRectCurrent = new Rect(bounds.origin.x, bounds.origin.y, parent.size.width, parent.size.height);
        Rect displayedRectNew = new Rect(displayedRectCurrent);

        boolean refreshNeeded = false;

        // Check left
        if (Math.abs(wantedRect.origin.x) < Math.abs(displayedRectCurrent.origin.x))
        {
            displayedRectNew.origin.x = -Math.abs(wantedRect.origin.x);
            refreshNeeded = true;
        }

        // Check top
        if (Math.abs(wantedRect.origin.y) < Math.abs(displayedRectCurrent.origin.y))
        {
            displayedRectNew.origin.y = -Math.abs(wantedRect.origin.y);
            refreshNeeded = true;
        }

        // Check right
        if ((Math.abs(wantedRect.origin.x) + wantedRect.size.width) > (Math.abs(displayedRectCurrent.origin.x) + displayedRectCurrent.size.width))
        {
            displayedRectNew.origin.x -= Math.abs(wantedRect.origin.x) + wantedRect.size.width
                    - (Math.abs(displayedRectCurrent.origin.x) + displayedRectCurrent.size.width);
            refreshNeeded = true;
        }

        // Check bottom
        if ((Math.abs(wantedRect.origin.y) + wantedRect.size.height) > (Math.abs(displayedRectCurrent.origin.y) + displayedRectCurrent.size.height))
        {
            displayedRectNew.origin.y -= Math.abs(wantedRect.origin.y) + wantedRect.size.height
                    - (Math.abs(displayedRectCurrent.origin.y) + displayedRectCurrent.size.height);
            refreshNeeded = true;
        }

        // Skipped when an animation is running, so the rect is then left out of view.
        if (refreshNeeded && !this.isAnimating())
        {
            setListener(layoutRefreshListener);
            EventWellLayout.forContext(container.getContext()).disableGestures();
            // Gestures stay disabled until layoutRefreshListener sees the end of this 300 ms
            // settle.
            animateToOffsetWithDuration((float)displayedRectNew.origin.x, (float)displayedRectNew.origin.y, 300);
        }
    }


    public void stopAllAnimations()
    {
        // Only running animations are stopped; each stop fires its listener callbacks and end
        // dispatch once.
        if (bottomOffsetAnimation.isAnimationRunning())
        {
            bottomOffsetAnimation.stopAnimation();
        }
        if (flingAnimation.isAnimationRunning())
        {
            flingAnimation.stopAnimation();
        }
        if (settleAnimation.isAnimationRunning())
        {
            settleAnimation.stopAnimation();
        }
        if (zoomAnimation.isAnimationRunning())
        {
            zoomAnimation.stopAnimation();
        }
        if (pageSwipeAnimation.isAnimationRunning())
        {
            pageSwipeAnimation.stopAnimation();
        }
        if (scaleAnimation.isAnimationRunning())
        {
            scaleAnimation.stopAnimation();
        }
        if (scaleOriginAnimation.isAnimationRunning())
        {
            scaleOriginAnimation.stopAnimation();
        }
    }

}

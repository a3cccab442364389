/*
 * Turns gesture events into actions on one layout container: scrolling, pinch zoom, flings,
 * double-tap zoom, and taps that reach reading motions. beginGesture decides for each gesture type
 * whether this container takes it. It opens the container's interaction when it accepts and closes
 * it when it refuses. The step methods scale, scrollHorizontal and scrollVertical then move the
 * container, and endGesture closes the interaction and notifies the container. The scaleInProgress
 * flag links these calls: a Scale begin sets it, a TouchUp clears it, and long-press reading
 * motions are ignored while it is set.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.utils.DeviceUtils;

public class ContainerGestureHandler implements GestureReceiver
{
    protected LayoutContainer container;
    /**
     * Set when a Scale gesture is accepted and cleared only on TouchUp, so a long press that
     * arrives mid-pinch does not trigger a reading motion.
     */
    private boolean scaleInProgress;

    public ContainerGestureHandler(LayoutContainer layoutContainer)
    {
        container = layoutContainer;
    }

    public LayoutContainer getContainer()
    {
        return container;
    }

    @Override
    public boolean isHandledScroll(GestureType type, Direction direction)
    {
        // Only the direction is tested; the gesture type is ignored, so horizontal and vertical
        // scrolls share one check.
        return container.canScroll(direction);
    }

    @Override
    public boolean isContainsGesture(Constants.Point screenPoint)
    {
        return container.getParentBoundsInScreenUpdate().contains(screenPoint);
    }

    @Override
    public boolean beginGesture(GestureType type, Direction direction, Constants.Point screenPoint)
    {
        boolean handledByThis = false;

        // Every gesture type is first filtered by whether its point lies inside the container's
        // parent bounds in screen coordinates.
        boolean containsPoint = container.getParentBoundsInScreenUpdate().contains(screenPoint);

        if (!containsPoint)
        {
            // Gestures outside this container end any interaction in progress
            if (type != GestureType.OnDown)
                container.endInteraction();
            return handledByThis;
        }

        // Zoom is accepted only when the container enables it and the reader settings allow it;
        // otherwise a Scale gesture matches no branch and is refused, which closes the interaction
        // below.
        if (type == GestureType.Scale && !handledByThis && container.isZoomEnabled() && container.getPageModel().getReaderSettings().canZoom())
        {
            handledByThis = true;
            scaleInProgress = true;
            container.beginInteraction();
        }
        else if (type == GestureType.ScrollHorizontal)
        {
            // A scroll is claimed only if the container can still move in the gesture's direction;
            // a refusal lets the endInteraction at the end of this method run.
            handledByThis = isHandledScroll(type, direction);
            if (handledByThis)
            {
                container.beginInteraction();
            }
        }
        else if (type == GestureType.ScrollVertical)
        {
            handledByThis = isHandledScroll(type, direction);
            if (handledByThis)
            {
                container.beginInteraction();
            }
        }
        else if (type == GestureType.SingleTapUpConfirmed)
        {
            handledByThis = true;
            // Single taps are always claimed, even when no reading motion lies under the point.
            ReadingMotion readingMotion = container.getReadingMotionAt(screenPoint);

            if (readingMotion != null)
                container.getReflowDetector().handleReadingMotion(container, readingMotion, screenPoint, type);
        }
        else if (type == GestureType.LongPress)
        {
            handledByThis = true;
            ReadingMotion readingMotion = container.getReadingMotionAt(screenPoint);

            if (readingMotion != null && !scaleInProgress)
            {
                container.getReflowDetector().handleReadingMotion(container, readingMotion, screenPoint, type);
            }
        }
        else if (type == GestureType.TouchUp)
        {
            handledByThis = true;
            scaleInProgress = false;
        }
        else if (type == GestureType.DoubleTap)
        {
            // A reading motion under the point takes priority: when one is found, the zoom below
            // is skipped.
            ReadingMotion readingMotion = container.getReadingMotionAt(screenPoint);

            if (readingMotion != null)
                container.getReflowDetector().handleReadingMotion(container, readingMotion, screenPoint, type);

            if (readingMotion == null && !container.getAnimationsManager().isAnimating() && container.getPageModel().getReaderSettings().canZoom())
            {
                // Zoom in when not zoomed, otherwise zoom out
                int nz = 0;
                double zoom = container.getScale();
                if (!(zoom > 1.0))
                    nz = 1;
                float newZoom = (float) (nz != 0 ? container.getZoomMax() : 0.5f);
                // The target is turned into a factor relative to the current scale so
                // constrainScale can limit it, then multiplied back into an absolute scale. At
                // scale 2.0, for example, the 0.5 target is passed as factor 0.25, and if
                // constrainScale returns that unchanged the new zoom is 0.5.
                newZoom = (float) (zoom * container.constrainScale(newZoom / zoom));

                Point size = DeviceUtils.getDisplaySize(container.getContext());
                // The display center is where the tapped content will end up after the animation.
                double centerX = (size.x / 2.0);
                double centerY = (size.y / 2.0);

                RectF cur = container.getBounds().toRectF();
                // Zooming out on a PDF animates to the current page's rectangle in the spread
                // instead of centering the tap; the rectangle is read before prepareZoomToPage
                // runs.
                if (nz == 0 && container.pageModel.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf)
                {
                    Constants.Rect currentPageRect = container.getRelativeCurrentPageBoundsInSpread();
                    container.prepareZoomToPage();
                    container.getAnimationsManager().animateZoomToRect(currentPageRect, newZoom);
                }
                else
                {
                    Matrix matrix = new Matrix();
                    // First shift the bounds so the tapped point lands on the screen center: on a
                    // 1080x1920 display, a tap at (740, 960) moves the bounds by (-200, 0).
                    matrix.postTranslate((float) -(screenPoint.x - centerX), (float) -(screenPoint.y - centerY));
                    matrix.mapRect(cur);
                    matrix.reset();
                    // Then scale about the screen center by the ratio of target to current scale,
                    // keeping the tapped content centered; the mapped left and top become the
                    // animation's target origin.
                    matrix.postScale((float) (newZoom / container.getScale()), (float) (newZoom / container.getScale()), (float) centerX, (float) centerY);
                    matrix.mapRect(cur);
                    container.getAnimationsManager().animateTo(cur.left, cur.top, newZoom, false);
                }
            }
            // Double taps are claimed even when zoom is disallowed or an animation is already
            // running.
            handledByThis = true;
        }
        else if (type == GestureType.OnDown)
        {
            // A new touch cancels pending animations and stops scroll, zoom and fling animations
            // before the interaction begins. handledByThis stays false, so OnDown is never
            // dispatched to listeners, yet the interaction begun here is not ended below.
            container.getAnimationsManager().cancelPendingAnimations();

            container.getAnimationsManager().stopScrollAnimation();
            container.getAnimationsManager().stopZoomAnimation();
            container.getAnimationsManager().stopFlingAnimation();
            container.beginInteraction();
            container.updateVisibleArea();
        }

        // Listeners hear only of accepted gestures.
        if (handledByThis)
            container.dispatchBeginGesture(type, direction, screenPoint);

        // A refused gesture other than OnDown closes the interaction that an earlier OnDown or
        // gesture opened.
        if (!handledByThis && type != GestureType.OnDown)
            container.endInteraction();

        return handledByThis;
    }

    @Override
    public boolean endGesture(GestureType type, Direction direction)
    {
        // While an animation runs the interaction is left open; it is closed here only when the
        // container is idle.
        if ((type == GestureType.Scale || type == GestureType.ScrollHorizontal || type == GestureType.ScrollVertical)
                && !container.getAnimationsManager().isAnimating())
        {
            container.endInteraction();
        }
        if (type == GestureType.Scale)
        {
            container.onScaleEnd();
        }
        if (type == GestureType.ScrollHorizontal || type == GestureType.ScrollVertical || type == GestureType.Fling)
        {
            container.onScrollEnd(type, direction);
        }
        // onGestureEnd and the listener dispatch run for every type, after the type-specific
        // callbacks; the result is always true.
        container.onGestureEnd(type);
        container.dispatchEndGesture(type, direction);

        return true;
    }

    @Override
    public GestureResult scale(float s, float x, float y)
    {
        // A scale that is disallowed or not applied reports DispatchNotHandled for a
        // SubLayoutContainer and NotHandled otherwise. Because of short-circuiting, applyScale
        // runs only when zooming is allowed.
        GestureResult result = (container instanceof SubLayoutContainer) ? GestureResult.DispatchNotHandled : GestureResult.NotHandled;
        if (!(container.isZoomEnabled() && container.getPageModel().getReaderSettings().canZoom() && container.applyScale(s, x, y, true)))
            return result;
        return GestureResult.Handled;
    }

    @Override
    public GestureResult scrollHorizontal(MotionEvent E, float distance)
    {
        // The visible area is refreshed even when nothing moved; a container that cannot scroll by
        // this distance reports DispatchNotHandled.
        boolean handled = container.scrollHorizontallyBy(distance);
        container.updateVisibleArea();
        return (handled ? GestureResult.Handled : GestureResult.DispatchNotHandled);
    }

    @Override
    public GestureResult scrollVertical(MotionEvent E, float distance)
    {
        boolean handled = container.scrollVerticallyBy(distance);
        container.updateVisibleArea();
        return (handled ? GestureResult.Handled : GestureResult.DispatchNotHandled);
    }

    @Override
    public boolean fling(float horizontalVelocity, float verticalVelocity)
    {
        // Paging containers get a paged fling with null as its last argument; the others get a
        // free fling.
        if (!container.isPagingEnabled())
        {
            container.getAnimationsManager().startFling(horizontalVelocity, verticalVelocity);
        }
        else
        {
            container.getAnimationsManager().startPagedFling(horizontalVelocity, verticalVelocity, null);
        }
        // Not capturing fling, so return false
        return false;
    }
}

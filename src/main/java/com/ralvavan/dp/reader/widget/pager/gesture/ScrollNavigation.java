/*
 * Scrolls the pager's pages freely under a drag and, when the drag ends, settles onto a page. Each
 * scrollHorizontalBy or scrollVerticalBy call feeds the pager's velocity tracker, adds to the drag
 * offset for its axis and moves the pager by the consumed part of the delta, clamped to the
 * content bounds. settleScroll then combines the measured velocity with that offset to pick the
 * next, previous or current page and snap to it. isHandledScroll clears the accumulators and
 * direction flag. scrollState, shared by all methods, lets scrolling and settling act only during
 * a drag.
 */
package com.ralvavan.dp.reader.widget.pager.gesture;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.GestureReceiver.Direction;
import com.ralvavan.dp.reader.engine.GestureReceiver.GestureType;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;

public class ScrollNavigation extends BaseGestureHandler
{

    /**
     * Total horizontal scroll offset while scrolling
     */
    private int offsetX = 0;

    /**
     * First horizontal scroll delta detected on scroll start
     */
    private int downX = 0;

    /**
     * Total vertical scroll offset while scrolling
     */
    private int offsetY = 0;

    /**
     * First vertical scroll delta detected on scroll start
     */
    private int downY = 0;

    /**
     * Set when the latest nonzero delta points opposite to the gesture's first delta. settleScroll
     * reads it to keep the current page after a fast fling that reversed direction, then clears
     * it.
     */
    private boolean directionChanged = false;

    /**
     * Represents the inactive scrolling state.
     */
    public static final int SCROLL_STATE_IDLE = 0;

    /**
     * Represents the scrolling state.
     */
    public static final int SCROLL_STATE_DRAGGING = 1;

    /**
     * Becomes dragging on any nonzero delta, or in updateScrollBounds if the scroller still
     * reports a running animation after the abort. settleScroll returns it to idle whether or not
     * it settled.
     */
    protected int scrollState = SCROLL_STATE_IDLE;

    public ScrollNavigation(PagerLayout pager)
    {
        super(pager);
        // Deactivates the pager's default touch event handling for this mode; the pager is moved
        // instead by the scrollBy calls below.
        pager.setActivatedDefaultTouchEvent(false);
    }
    
    @Override
    public AVEDocument.NavigationModeType getNavigationMode()
    {
        return AVEDocument.NavigationModeType.SCROLL;
    }

    @Override
    public ViewGroup getContainerView()
    {
        // The pager itself is the view whose scroll position this handler moves.
        return pager;
    }

    @Override
    public void updateScrollBounds()
    {
        // Stops any running scroller animation so a new drag starts from the current scroll
        // position instead of competing with the animation.
        if (!pager.getScroller().isFinished())
        {
            pager.getScroller().abortAnimation();
        }
        scrollState = pager.getScroller().isFinished() ? SCROLL_STATE_IDLE : SCROLL_STATE_DRAGGING;
    }

    @Override
    public boolean scrollHorizontalBy(MotionEvent e, int dx)
    {
        // Record the event for velocity tracking
        pager.trackVelocity(e);

        // downX stays 0 until the first nonzero delta arrives, so its sign records the direction
        // the gesture started in.
        if (downX == 0)
        {
            downX = dx;
        }
         
        if (dx != 0)
        {
            scrollState = SCROLL_STATE_DRAGGING;
        }

        int absFinalOffset = Math.abs(offsetX);
        int absDx = Math.abs(dx);
        int absDownX = Math.abs(downX);
        
        // A zero offset or a zero delta counts as the same direction, so moving away from a zero
        // offset always takes the plain accumulate branch.
        boolean sameDirection = (offsetX <= 0) && (dx <= 0) || (offsetX >= 0) && (dx >= 0);
        int consume = dx;
        
        if (!sameDirection)
        {
            // Sanity check - for stability it is important that dx can NEVER exceed the accumulated offset in opposite scroll direction! 
            if (absFinalOffset > absDx)
            {
                if (offsetX != 0)
                {
                    // offsetX / absFinalOffset is the sign, +1 or -1, so the offset shrinks toward
                    // zero by the delta's size. For example, offsetX 30 and dx -10 give 20 * 1 =
                    // 20, and the whole dx is consumed.
                    offsetX = (absFinalOffset - absDx) * (offsetX / absFinalOffset);
                }
            }
            else
            {
                // Fully recover current opposite scroll offset by consuming all current horizontal movement
                consume = ((dx / absDx) * absFinalOffset);
                // Here the delta is at least as large as the offset, so consume is the offset's
                // size with dx's sign. For example, offsetX 30 and dx -50 give consume -30 and
                // offsetX 0, so the offset can land on zero but never cross it in one step.
                offsetX += consume;
            }
        }
        else
        {
            offsetX += dx;
        }

        if (scrollState == SCROLL_STATE_DRAGGING)
        {
            // In normal layout the content runs from scrollX 0 to the last child's right edge. A
            // negative delta is clamped so scrollX stops at 0; for example, oldX 20 and consume
            // -50 scroll by only -20.
            final int oldX = pager.getScrollX();

            if (!pager.isReversed())
            {
                if (consume < 0)
                {
                    if (oldX > 0)
                    {
                        pager.scrollBy(Math.max(-oldX, consume), 0);
                    }
                }
                else if (consume > 0)
                {
                    // The room left is the last child's right edge minus the visible right edge,
                    // which is scrollX plus the pager width.
                    final int availableToScroll = pager.getChildAt(pager.getChildCount() - 1).getRight() - oldX
                            - pager.getWidth();
                    if (availableToScroll > 0)
                    {
                        pager.scrollBy(Math.min(availableToScroll, consume), 0);
                    }
                }
            }
            else
            {
                if (consume < 0)
                {
                    // Reversed layout extends into negative scroll positions: the last child's
                    // left edge bounds movement to the left, and scrollX 0 bounds the way back.
                    final int availableToScroll = pager.getChildAt(pager.getChildCount() - 1).getLeft() - oldX;
                    if (availableToScroll < 0)
                    {
                        pager.scrollBy(Math.max(availableToScroll, consume), 0);
                    }
                }
                else if (consume > 0)
                {
                    if (oldX < 0)
                    {
                        pager.scrollBy(Math.min(-oldX, consume), 0);
                    }
                }
            }
        }

        int absNewFinalOffset = Math.abs(offsetX); 
        // True while the offset is zero or on the same side as the first delta. absDownX cannot be
        // 0 here, because offsetX only changes on a nonzero delta and that same call sets downX if
        // it was still 0.
        boolean canScrollSameDirection = (absNewFinalOffset != 0) ? (downX / absDownX == offsetX / absNewFinalOffset) : true;

        if (absDx != 0)
        {
            // Compares only the signs of the first delta and the current delta; a zero delta
            // leaves the flag unchanged.
            directionChanged = (downX / absDownX == dx / absDx) ? false : true;
        }
        
        return canScrollSameDirection;
    }

    /**
     * Mirrors scrollHorizontalBy on the Y axis, using scrollY, the pager height and the last
     * child's top and bottom edges. offsetY, downY and the return value follow the same rules.
     */
    @Override
    public boolean scrollVerticalBy(MotionEvent e, int dy)
    {
        // Record the event for velocity tracking
        pager.trackVelocity(e);
        
        if (dy != 0)
        {
            scrollState = SCROLL_STATE_DRAGGING;
        }
        
        if (downY == 0)
        {
            downY = dy;
        }
         
        if (dy != 0)
        {
            scrollState = SCROLL_STATE_DRAGGING;
        }
        
        int absFinalOffset = Math.abs(offsetY);
        int absDy = Math.abs(dy);
        int absDownY = Math.abs(downY);
        
        boolean sameDirection = (offsetY <= 0) && (dy <= 0) || (offsetY >= 0) && (dy >= 0);
        int consume = dy;
        
        if (!sameDirection)
        {
            // Sanity check - for stability it is important that dy can NEVER exceed the accumulated offset in opposite scroll direction! 
            if (absFinalOffset > absDy)
            {
                if (offsetY != 0)
                {
                    offsetY = (absFinalOffset - absDy) * (offsetY / absFinalOffset);
                }
            }
            else
            {
                // Fully recover current opposite scroll offset by consuming all current vertical movement
                consume = ((dy / absDy) * absFinalOffset);
                offsetY += consume;
            }
        }
        else
        {
            offsetY += dy;
        }

        if (scrollState == SCROLL_STATE_DRAGGING)
        {
            final int oldY = pager.getScrollY();
            
            if (!pager.isReversed())
            {
                if (consume < 0)
                {
                    if (oldY > 0)
                    {
                        pager.scrollBy(0, Math.max(-oldY, consume));
                    }
                }
                else if (consume > 0)
                {
                    final int availableToScroll = pager.getChildAt(pager.getChildCount() - 1).getBottom() - oldY
                            - pager.getHeight();
                    if (availableToScroll > 0)
                    {
                        pager.scrollBy(0, Math.min(availableToScroll, consume));
                    }
                }
            }
            else
            {
                if (consume < 0)
                {
                    final int availableToScroll = pager.getChildAt(pager.getChildCount() - 1).getTop() - oldY;
                    if (availableToScroll < 0)
                    {
                        pager.scrollBy(0, Math.max(availableToScroll, consume));
                    }
                }
                else if (consume > 0)
                {
                    if (oldY < 0)
                    {
                        pager.scrollBy(0, Math.min(-oldY, consume));
                    }
                }
            }
        }

        int absNewFinalOffset = Math.abs(offsetY); 
        boolean canScrollSameDirection = (absNewFinalOffset != 0) ? (downY / absDownY == offsetY / absNewFinalOffset) : true;

        if (absDy != 0)
        {
            directionChanged = (downY / absDownY == dy / absDy) ? false : true;
        }
        
        return canScrollSameDirection;
    }

    @Override
    public void settleScroll()
    {
        int nextPage = -1;

        if (scrollState == SCROLL_STATE_DRAGGING)
        {
            VelocityTracker velocityTracker = pager.getVelocityTracker();
            // Units of 1000 give velocity in pixels per second, capped at the pager's maximum
            // velocity; the 700 thresholds below use that scale.
            velocityTracker.computeCurrentVelocity(1000, pager.getMaximumVelocity());
            int initialVelocityX = (int)velocityTracker.getXVelocity();
            int initialVelocityY = (int)velocityTracker.getYVelocity();

            final int currentPage = pager.getCurrentScreen();

            // Half of the pager size, used as the page change threshold
            final int pageWidth = pager.getWidth() / 2;
            final int pageHeight = pager.getHeight() / 2;

            if (!pager.isReversed())
            {
                // Orientation 0 uses X values and any other value uses Y. A fling under -700, or a
                // positive offset past half the page, goes forward unless on the last page. A
                // fling over 700, or a negative offset past half, goes back unless on the first
                // page. With width 1000 the threshold is 500, so offsetX 600 at rest goes forward
                // and -600 goes back.
                if (pager.getOrientation() == 0)
                {
                    if (initialVelocityX <= 700
                            && (offsetX >= 0 || Math.abs(offsetX) <= pageWidth))
                    {
                        if ((initialVelocityX < -700 || offsetX > 0 && offsetX > pageWidth)
                                && currentPage < pager.getChildCount() - 1)
                        {
                            nextPage = currentPage + 1;
                        }
                    }
                    else if (currentPage > 0)
                    {
                        nextPage = currentPage - 1;
                    }
                }
                else
                {
                    if (initialVelocityY <= 700
                            && (offsetY >= 0 || Math.abs(offsetY) <= pageHeight))
                    {
                        if ((initialVelocityY < -700 || offsetY > 0 && offsetY > pageHeight)
                                && currentPage < pager.getChildCount() - 1)
                        {
                            nextPage = currentPage + 1;
                        }
                    }
                    else if (currentPage > 0)
                    {
                        nextPage = currentPage - 1;
                    }
                }
            }
            else
            {
                // Reversed layout swaps the signs: a fling over 700 or a negative offset past half
                // goes forward, and a fling under -700 or a positive offset past half goes back.
                if (pager.getOrientation() == 0)
                {
                    if (initialVelocityX >= -700 && (offsetX <= 0 || offsetX <= pageWidth))
                    {
                        if ((initialVelocityX > 700 || offsetX < 0 && Math.abs(offsetX) > pageWidth)
                                && currentPage < pager.getChildCount() - 1)
                        {
                            nextPage = currentPage + 1;
                        }
                    }
                    else if (currentPage > 0)
                    {
                        nextPage = currentPage - 1;
                    }
                }
                else
                {
                    if (initialVelocityY >= -700 && (offsetY <= 0 || offsetY <= pageHeight))
                    {
                        if ((initialVelocityY > 700 || offsetY < 0 && Math.abs(offsetY) > pageHeight)
                                && currentPage < pager.getChildCount() - 1)
                        {
                            nextPage = currentPage + 1;
                        }
                    }
                    else if (currentPage > 0)
                    {
                        nextPage = currentPage - 1;
                    }
                }
            }

            // A fast fling along the pager's orientation keeps the current page if it reversed
            // direction during the drag or chose no page, instead of leaving the choice to
            // snapToDestination.
            if (((pager.getOrientation() == 0 && Math.abs(initialVelocityX) > 700)
                    || (pager.getOrientation() == 1 && Math.abs(initialVelocityY) > 700))
                    && (directionChanged || nextPage == -1))
            {
                directionChanged = false;
                nextPage = currentPage;
            }

            if (nextPage != -1)
            {
                // Snap to the chosen page.
                pager.snapToScreen(this, nextPage);
            }
            else
            {
                // No page was chosen, so the target is left to the pager's snapToDestination.
                pager.snapToDestination(this);
            }
            
            // Reset the gesture offset buffer.
            pager.resetGestureOffset();
        }
        
        scrollState = SCROLL_STATE_IDLE;
    }
    
    @Override
    public boolean isHandledScroll(GestureType gestureType, Direction direction)
    {
        // Reset current scroll deltas
        offsetX = 0;
        downX = 0;
        offsetY = 0;
        downY = 0;
        directionChanged = false;

        // Clearing runs on every call, before the base class decides, so the deltas that follow
        // accumulate from zero.
        return super.isHandledScroll(gestureType, direction);
    }
}

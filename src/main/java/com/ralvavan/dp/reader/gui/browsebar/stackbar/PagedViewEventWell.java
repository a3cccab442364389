/*
 * Variant of PagedView whose movement comes from GestureListener callbacks instead of its own
 * touch events, which it declines. onGestureAt only reacts to points inside the view's on-screen
 * rectangle: on down it stops running motion, on a tap it resolves the page under the point, and
 * it records the gesture type. Drag steps arrive through onTouchEvent(ev, distance) for horizontal
 * views and onSingleTap(ev, distance) for vertical ones. onGesture settles a finished drag on the
 * nearest page unless the recorded gesture was a fling, and onScroll animates to a page rounded
 * from a projected offset.
 */
package com.ralvavan.dp.reader.gui.browsebar.stackbar;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.easing.Easing;
import com.ralvavan.utils.AnimationMultiple;

/**
 * 
 * Implementation of the PagedView driven by gestures forwarded through
 * GestureListener instead of its own touch events.
 * 
 */
public class PagedViewEventWell extends PagedView implements GestureListener
{
    /**
     * Set only for gestures whose point lies inside the view; onGesture reads it to skip settling
     * after a fling.
     */
    private GestureListener.Gesture lastGestureType;
    /**
     * When true, drag steps that would leave [last page offset, 0] are dropped; when false the
     * offset may pass either end, and onGesture scrolls back to the first or last page.
     */
    protected boolean scrollLocked = false;

    public PagedViewEventWell(Context context)
    {
        super(context);
        // Replaces the animation created in init with a new one that has the same listener and
        // easing.
        this.animation = new AnimationMultiple();
        this.animation.addAnimationMultipleListener(this);
        this.animation.setAnimationEasing(Easing.BACK_OUT);
    }

    public void setLockScroll(boolean locked)
    {
        this.scrollLocked = locked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Declining direct touches means this view moves only through the forwarded gesture
        // callbacks.
        return false;
    }

    @Override
    public boolean onGestureAt(Gesture gesture, Direction direction, Constants.Point point)
    {
        boolean value = false;

        int[] location = new int[2];
        getLocationOnScreen(location);
        // On-screen bounds of the view: a view at screen (100, 200) that is 500 by 80 px covers x
        // 100 to 600 and y 200 to 280.
        Rect rect = new Rect(location[0], location[1], location[0] + getWidth(), location[1] + getHeight());

        if (rect.contains((int) point.x, (int) point.y))
        {
            /**
             * If down, abort any previous flings or animations.
             */
            if (gesture == Gesture.OnDown)
            {
                if (!this.scroller.isFinished())
                {
                    this.scroller.forceFinished(true);
                    this.handler.removeCallbacks(this.scrollRunnable);
                }

                if ((this.animation != null) && (this.animation.isAnimationRunning()))
                {
                    this.animation.stopAnimation();
                }
            }

            /**
             * Horizontal scroll
             */
            else if (gesture == Gesture.ScrollHorizontal && this.orientation == LinearLayout.HORIZONTAL)
            {
                value = true;
            }

            /**
             * Vertical scroll
             */
            else if (gesture == Gesture.ScrollVertical && this.orientation == LinearLayout.VERTICAL)
            {
                value = true;
            }

            /**
             * Click
             */
            else if (gesture == Gesture.SingleTapUp && this.pagedItemClickListener != null)
            {

                /**
                 * Horizontal gallery
                 */
                int x;
                if (this.orientation == LinearLayout.HORIZONTAL)
                {
                    // Turns the screen point into a view-local coordinate before using the same
                    // page formula as PagedView.onSingleTapUp.
                    x = (int) point.x - location[0];
                }

                /**
                 * Vertical gallery
                 */
                else
                {
                    x = (int) point.y - location[1];
                }

                /**
                 * Block to determine on which page the single Touch is. And don't forget that the width of a page can be different from the width of the pagedView
                 */
                int pageWidth = this.orientation == LinearLayout.HORIZONTAL ? getWidth() : getHeight();
                if (this.fixedPageSize != -1)
                {
                    // this means that we have a custom page width
                    pageWidth = this.fixedPageSize;
                }
                int offsetFromOrigin = Math.abs(this.offset) + Math.abs(x);
                int pageClicked = (int) Math.floor(offsetFromOrigin / (float) pageWidth);

                View pageView = this.pageViews.get(pageClicked);
                if (pageView != null)
                {
                    /**
                     * Notify the page item click to the listener.
                     */
                    notifyPagedItemClick(pageView, pageClicked);
                    value = true;
                }
            }

            /**
             * 
             * Update the gesture type.
             * 
             */
            this.lastGestureType = gesture;
        }

        return value;
    }

    @Override
    public boolean onGesture(Gesture gesture, Direction direction)
    {
        boolean value = false;

        /**
         * Scroll
         */

        // Nothing to settle when the last gesture is a fling
        if (this.lastGestureType == Gesture.Fling)
        {
            return value;
        }

        /**
         * Horizontal scroll and horizontal gallery
         */
        if (gesture == Gesture.ScrollHorizontal && this.orientation == LinearLayout.HORIZONTAL)
        {
            value = true;
        }

        /**
         * Vertical scroll and vertical gallery
         */
        else if (gesture == Gesture.ScrollVertical && this.orientation == LinearLayout.VERTICAL)
        {
            value = true;
        }

        /**
         * Settle the scroll on the nearest page
         */
        if (value)
        {
            setOffset(this.offset);

            // Overscroll past either end, which an unlocked drag allows, settles on the first or
            // last page; otherwise the offset is rounded to a page: -650 with 300 px pages gives
            // 2.17, so page 2.
            if (this.offset > 0)
            {
                scrollToPage(0);
                value = true;
            }
            else if (this.offset < getOffsetForPage(this.pageCount - 1))
            {
                scrollToPage(this.pageCount - 1);
                value = true;
            }
            else
            {
                scrollToPage(Math.round(Math.abs(this.offset) / (float) this.fixedPageSize));
                value = true;
            }
        }

        return value;
    }

    @Override
    public boolean onScale(float scale, float dx, float dy)
    {
        return false;
    }

    /**
     * Carries horizontal drag steps only; for a vertical view it returns false and leaves the
     * offset unchanged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev, float distance)
    {
        boolean value = false;

        /**
         * Horizontal orientation
         */
        if (this.orientation == LinearLayout.HORIZONTAL)
        {
            int newOffset = this.offset - (int) distance;
            if ((!this.scrollLocked) || (newOffset <= 0 && newOffset >= getOffsetForPage(this.pageCount - 1)))
            {
                setOffset(newOffset);
                notifyPageScrolled();
            }

            value = true;
        }

        return value;
    }

    /**
     * Carries vertical drag steps, the counterpart of onTouchEvent(ev, distance).
     */
    @Override
    public boolean onSingleTap(MotionEvent ev, float distance)
    {
        boolean value = false;

        /**
         * Vertical orientation
         */
        if (this.orientation == LinearLayout.VERTICAL)
        {
            int newOffset = this.offset - (int) distance;

            if ((!this.scrollLocked) || (newOffset <= 0 && newOffset >= getOffsetForPage(this.pageCount - 1)))
            {
                setOffset(newOffset);
                notifyPageScrolled();
            }

            value = true;
        }

        return value;
    }

    @Override
    public boolean onScroll(float dx, float dy)
    {
        int distance;
        if (this.orientation == LinearLayout.HORIZONTAL)
        {
            distance = (int) dx;
        }
        else
        {
            distance = (int) dy;
        }

        int direction = (distance < 0 ? -1 : 1);
        float d = this.offset;
        // add physics
        d += (distance * ((distance / 2400f)) / 3f) * direction;

        if (d > 0)
        {
            d = 0; // clamp min
        }

        float deltaPositiveScroll = getOffsetForPage(this.pageCount - 1) - d;
        if (deltaPositiveScroll > 0)
        {
            d = getOffsetForPage(this.pageCount - 1); // clamp max
        }

        int page = Math.round(Math.abs(d) / (float) this.fixedPageSize);
        if (page < 0)
        {
            page = 0;
        }
        if (page > this.pageCount - 1)
        {
            page = this.pageCount - 1;
        }
        d = -page * this.fixedPageSize;

        // Any running Scroller step or animation is stopped first, so only the new 1000 ms
        // animation drives the offset.
        if (!this.scroller.isFinished())
        {
            this.scroller.forceFinished(true);
            this.handler.removeCallbacks(this.scrollRunnable);
        }

        if ((this.animation != null) && (this.animation.isAnimationRunning()))
        {
            this.animation.stopAnimation();
        }

        this.animation.startAnimation(this.offset, d, 1000);
        return true;
    }
}

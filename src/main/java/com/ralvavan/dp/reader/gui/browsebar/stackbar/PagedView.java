/*
 * Lays out adapter-supplied views as a strip of pages along one axis and scrolls them by a signed
 * pixel offset that is 0 at the first page and grows more negative toward later pages. setOffset
 * is the central step: it works out which pages fall in the visible window plus a margin, recycles
 * views outside that window into a queue that addPageView passes back to the adapter as
 * convertView, creates missing views and shifts each kept child by the offset delta. Drags from
 * the GestureDetector call setOffset directly. Releases, flings and animation ends settle on a
 * page through goToPage, which either steps a Scroller from a runnable reposted every 16 ms or
 * jumps at once, and always ends in selectPage to notify listeners. A page's length is the view's
 * width or height unless setPageSize fixed it.
 */
package com.ralvavan.dp.reader.gui.browsebar.stackbar;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.ralvavan.easing.Easing;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.SafeHandler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * A PagedView is a container that displays views in pages.
 */
public class PagedView extends ViewGroup implements GestureDetector.OnGestureListener,
        AnimationMultiple.AnimationMultipleListener
{

    // the adapter backing the views
    private BaseAdapter adapter;
    /**
     * Eases the offset toward a fling target; each frame reaches onAnimationMultipleChanged, which
     * feeds values[0] into setOffset, and its end triggers a settling scrollToPage.
     */
    protected AnimationMultiple animation;

    /**
     * Page last settled through selectPage; it is the only position kept in the saved instance
     * state.
     */
    private int currentPage;
    /**
     * Target of an animated scroll in progress, or -1 when there is none; getActualCurrentPage
     * prefers it, so a second fling during a scroll counts from the target.
     */
    private int pendingPage = -1;
    /**
     * Copied from adapter.getCount() only in setAdapter, which the data set observer also calls,
     * so it follows adapter changes only through those paths.
     */
    protected int pageCount;
    /**
     * Signed scroll position in pixels: page n sits at -n times the page length, so moving forward
     * makes it more negative.
     */
    protected int offset;
    /**
     * Number of extra pages kept beyond the visible window; with a fixed page size onSizeChanged
     * sets it to ceil(view length / page size), e.g. 1000 px with 300 px pages gives 4.
     */
    protected int pageSize;
    protected Scroller scroller;
    private GestureDetector gestureDetector;
    private boolean multiTouch;
    private OnPageChangeListener onPageChangeListener;
    /**
     * Runs the scroll steps posted by goToPage; onDown removes them from here to stop a scroll.
     */
    protected final Handler handler = SafeHandler.getInstance().createHandler();
    private int maxFlingVelocity;
    /**
     * Page length in pixels along the orientation, or -1 when each page fills the whole view.
     */
    protected int fixedPageSize;
    /**
     * setGravity reduces it to CENTER or LEFT; centering only has an effect when a fixed page size
     * is set.
     */
    protected int gravity;
    protected int orientation;
    /**
     * When false, onSizeChanged and onLayout leave the offset, pageSize and children as they are.
     */
    protected boolean autoLayout;

    // store the views currently managed by this pagedview
    protected SparseArray<View> pageViews = new SparseArray<View>();

    // store the views to be recycled
    protected Queue<View> recycledViews = new LinkedList<View>();

    // cached reference to the list holding the index of pages to be removed
    // from the previous pageViews list
    private List<Integer> pagesToRemove = new ArrayList<Integer>();

    /**
     * Observer to listen when the adapter content changes
     */
    private DataSetObserver dataSetObserver = new DataSetObserver()
    {

        @Override
        public void onInvalidated()
        {
        }

        @Override
        public void onChanged()
        {
            // setAdapter resets currentPage and offset to 0, so the page is saved first and
            // restored afterwards; setOffset then rebuilds the views around that page, starting
            // from offset 0.
            int page = currentPage;
            setAdapter(adapter);
            currentPage = page;
            // set the proper offset to restore the position
            setOffset(getOffsetForPage(page));
        }

    };

    protected Runnable scrollRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            // Each tick advances the Scroller and applies its X value as the offset, whatever the
            // orientation, because goToPage starts the scroll on the X axis only.
            Scroller scroller = PagedView.this.scroller;
            if (!scroller.isFinished())
            {
                scroller.computeScrollOffset();
                setOffset(scroller.getCurrX());
                handler.postDelayed(this, 16);
            }
            else
            {
                // Runs once per finished scroll, so listeners get onScrollFinished even when the
                // target equals currentPage.
                int page = pendingPage;
                pendingPage = -1;
                selectPage(page);
            }
        }

    };
    protected OnPagedItemClickListener pagedItemClickListener;

    protected OnPageChangeListener getOnPageChangeListener()
    {
        return onPageChangeListener;
    }

    public PagedView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public PagedView(Context context)
    {
        this(context, null);
    }

    public PagedView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Defaults: one page per screen, horizontal, left-aligned, no fixed page size and a back-out
     * easing for flings.
     */
    private void init()
    {
        Context context = getContext();
        this.scroller = new Scroller(context, new DecelerateInterpolator());
        this.maxFlingVelocity = ViewConfiguration.get(context)
                .getScaledMaximumFlingVelocity();
        this.gestureDetector = new GestureDetector(getContext(), this);
        this.multiTouch = false;
        this.pageSize = 1;
        this.gravity = Gravity.LEFT;
        this.orientation = LinearLayout.HORIZONTAL;
        this.fixedPageSize = -1;
        this.autoLayout = true;
        this.animation = new AnimationMultiple();
        this.animation.addAnimationMultipleListener(this);
        this.animation.setAnimationEasing(Easing.BACK_OUT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // With no items, or with both sizes specified, the measured size is simply the size from
        // the specs.
        int totalCount = adapter == null ? 0 : adapter.getCount();
        int width = widthSize;
        int height = heightSize;
        if (totalCount > 0)
        {
            // With an unspecified dimension the current page's view is created if needed and
            // measured to supply a size; that view stays in pageViews as a child.
            if (widthMode == MeasureSpec.UNSPECIFIED
                    || heightMode == MeasureSpec.UNSPECIFIED)
            {
                // we don't know the width or height of our children, we need
                // one adapter to ask
                View child = pageViews.get(currentPage);
                if (child == null)
                {
                    child = addPageView(currentPage);
                }
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                width = child.getMeasuredWidth();
                height = child.getMeasuredHeight();
            }

            // override with suggested sizes if not unspecified and otherwise
            // use the calculated ones
            if (widthMode != MeasureSpec.UNSPECIFIED)
            {
                width = widthSize;
            }
            if (heightMode != MeasureSpec.UNSPECIFIED)
            {
                height = heightSize;
            }
        }

        // Height is raised to at least the suggested minimum height; width is not.
        setMeasuredDimension(width,
                Math.max(getSuggestedMinimumHeight(), height));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (autoLayout)
        {
            // recompute the offset and the number of visible pages for the
            // new size
            offset = getOffsetForPage(currentPage);
            if (fixedPageSize != -1)
            {
                int length = orientation == LinearLayout.HORIZONTAL ? w : h;
                pageSize = (int) Math.ceil(length / ((float) fixedPageSize));
            }
            else
            {
                // Just one page displayed
                pageSize = 1;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Uses the same window calculation as setOffset, but measures and positions every page
        // view in the window again, because the view's size may have changed.
        if (autoLayout && pageCount > 0)
        {
            setOffset(offset);
            int start = getPageForOffset(offset);
            int length = orientation == LinearLayout.HORIZONTAL ? getWidth()
                    : getHeight();
            if (fixedPageSize != -1)
            {
                length = fixedPageSize;
            }
            // End is the page holding the last visible pixel: offset -250 with 100 px pages gives
            // start 250/100 = 2 and end 349/100 = 3, and then pageSize is added.
            int end = getPageForOffset(offset - length + 1);
            // Centering spreads the margin on both sides: with pageSize 4, start moves back 2
            // pages and end forward 2.
            if (gravity == Gravity.CENTER
                    && fixedPageSize != -1)
            {
                // this centers the current displayed pages according the
                // current pagesize.
                start = (int) (start - Math.ceil(pageSize / 2.0f));
                end = (int) (end + Math.ceil(pageSize / 2.0f));
            }
            else
            {
                end += pageSize;
            }
            // The window is clamped to the adapter's range, so pages that do not exist are never
            // requested.
            if (end >= adapter.getCount())
            {
                end = adapter.getCount() - 1;
            }
            if (start < 0)
            {
                start = 0;
            }
            recycleViewsOutside(start, end);
            for (int i = start; i <= end; i++)
            {
                View child = pageViews.get(i);
                if (child == null)
                {
                    child = addPageView(i);
                }
                layoutPage(child, i);
            }
        }
    }

    /**
     * Sets the gravity for this view.
     * 
     * @param gravity
     *            One of {@link Gravity#CENTER_HORIZONTAL} or
     *            {@link Gravity#CENTER_VERTICAL} or
     *            {@link Gravity#CENTER_HORIZONTAL}|{@link Gravity#CENTER_VERTICAL}
     *            to center the pages; any other value aligns them left
     */
    public void setGravity(int gravity)
    {
        // Gravity.CENTER equals CENTER_HORIZONTAL | CENTER_VERTICAL, so it also selects centering.
        if (gravity == (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL)
                || gravity == Gravity.CENTER_HORIZONTAL
                || gravity == Gravity.CENTER_VERTICAL)
        {
            this.gravity = Gravity.CENTER;
        }
        else
        {
            this.gravity = Gravity.LEFT;
        }
        invalidate();
        requestLayout();
    }

    /**
     * Sets the orientation for this view.
     * 
     * @param orientation
     *            Either LinearLayout.HORIZONTAL or LinearLayout.VERTICAL.
     */
    public void setOrientation(int orientation)
    {
        // Any other value is ignored and leaves the orientation unchanged.
        if (orientation == LinearLayout.HORIZONTAL
                || orientation == LinearLayout.VERTICAL)
        {
            this.orientation = orientation;
            invalidate();
            requestLayout();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {

        // Only single-pointer events reach the detector; a multi-pointer event sets multiTouch,
        // which makes onScroll drop drag steps until a later single-pointer event clears the flag.
        if (ev.getPointerCount() == 1)
        {
            boolean value = gestureDetector.onTouchEvent(ev);

            int action = ev.getAction();
            // When the detector reports the release as unhandled, the strip snaps to the nearest
            // page: offset -1600 with 1000 px pages gives 1.6, which rounds to page 2.
            if (!value && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL))
            {
                // move to the nearest page as we lift the finger
                setOffset(offset);
                int length = orientation == LinearLayout.HORIZONTAL ? getWidth()
                        : getHeight();
                if (fixedPageSize != -1)
                {
                    length = fixedPageSize;
                }
                int page = Math.round(Math.abs(offset) / (float) length);
                scrollToPage(page);
                value = true;
            }
            multiTouch = false;
            return value;
        }

        else
        {
            multiTouch = true;
        }
        return false;
    }

    public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener)
    {
        this.onPageChangeListener = onPageChangeListener;
    }

    /**
     * Clears the child views and the recycle queue, so no view from the old adapter is handed to
     * the new one as convertView; the reset to page 0 does not notify listeners.
     */
    public void setAdapter(BaseAdapter adapter)
    {
        // unregister dataset observer from current adapter
        if (this.adapter != null)
        {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }

        recycledViews.clear();
        pageViews.clear();
        removeAllViews();

        this.adapter = adapter;
        pendingPage = -1;
        currentPage = 0;
        offset = 0;
        pageCount = 0;

        if (this.adapter != null)
        {
            this.adapter.registerDataSetObserver(dataSetObserver);
            pageCount = this.adapter.getCount();
        }

        // try to get some sizes before onLayout is called
        requestLayout();
        invalidate();
    }

    public int getCurrentPage()
    {
        return currentPage;
    }

    /**
     * Page under the current offset during a drag, truncated: -1600 with 1000 px pages gives page
     * 1.
     */
    public int getCurrentPageWithScroll()
    {
        return getPageForOffset(offset);
    }

    private int getActualCurrentPage()
    {
        return pendingPage != -1 ? pendingPage : currentPage;
    }

    public void scrollToPage(int page)
    {
        goToPage(page, true);
    }

    public void jumpToPage(int page)
    {
        goToPage(page, false);
    }

    private void goToPage(int page, boolean withScroll)
    {
        // Clamps the target to [0, pageCount - 1]; with pageCount 0 the result is max(0, -1) = 0.
        page = Math.max(0, Math.min(page, pageCount - 1));

        int newOffset = getOffsetForPage(page);
        int delta = newOffset - offset;
        if (delta == 0)
        {
            // Already in place: still goes through selectPage so listeners receive onScrollFinished.
            selectPage(page);
        }
        else if (withScroll)
        {
            // scrollRunnable reads pendingPage when the Scroller finishes and passes it to
            // selectPage.
            pendingPage = page;
            scroller.startScroll(offset, 0, delta, 0);
            handler.post(scrollRunnable);
        }
        else
        {
            setOffset(newOffset);
            selectPage(page);
        }
    }

    /**
     * Moves the strip to newOffset, updating which page views exist, and does nothing when the
     * offset is unchanged.
     */
    protected void setOffset(int newOffset)
    {
        if (newOffset == this.offset)
        {
            return;
        }

        // remove the pagedview less than newOffset and add the
        // ones that will be needed
        int start = getPageForOffset(newOffset);
        int length = orientation == LinearLayout.HORIZONTAL ? getWidth()
                : getHeight();
        if (fixedPageSize != -1)
        {
            // the view has a fixed page size
            length = fixedPageSize;
        }
        int end = getPageForOffset(newOffset - length + 1);
        if (gravity == Gravity.CENTER
                && fixedPageSize != -1)
        {
            // this centers the current displayed pages according the
            // current pagesize.
            start = (int) (start - Math.ceil(pageSize / 2.0f));
            end = (int) (end + Math.ceil(pageSize / 2.0f));
        }
        else
        {
            end += pageSize;
        }
        if (end >= adapter.getCount())
        {
            end = adapter.getCount() - 1;
        }
        if (start < 0)
        {
            start = 0;
        }
        // Views leaving the window are recycled before new ones are created, so addPageView can
        // reuse them right away.
        recycleViewsOutside(start, end);

        // Every child in the window is shifted by this delta. A new child is first laid out by
        // layoutPage using the old offset, because the offset field is not updated yet, so the
        // same shift puts it in place.
        int delta = newOffset - offset;
        for (int i = start; i <= end; i++)
        {
            View child = pageViews.get(i);
            if (child == null)
            {
                child = addPageView(i);
                layoutPage(child, i);
            }

            if (orientation == LinearLayout.HORIZONTAL)
            {
                child.offsetLeftAndRight(delta);
            }
            else
            {
                child.offsetTopAndBottom(delta);
            }
        }

        offset = newOffset;
        invalidate();
    }

    public View getPageView(int page)
    {
        return pageViews.get(page);
    }

    /**
     * Sets a fixed page size for the adapter views, or -1 to use the size of
     * this view.
     */
    public void setPageSize(int pageSize)
    {
        // recalc the pages later
        fixedPageSize = pageSize;
        requestLayout();
    }

    /**
     * Page 3 on an 800 px wide view gives -2400; with a fixed page size of 300 it gives -900.
     */
    protected int getOffsetForPage(int page)
    {
        if (fixedPageSize == -1)
        {
            // This means that only one page appears at a time, so the offset is
            // directly associated to a concrete page
            return -((orientation == LinearLayout.HORIZONTAL ? getWidth()
                    : getHeight()) * page);
        }
        else
        {
            // every page has the fixed size, so the offset is a multiple of it
            return -(fixedPageSize * page);
        }
    }

    /**
     * Returns 0 before the view has a size. Integer division truncates, so an offset past the
     * start, such as +100, also maps to page 0.
     */
    protected int getPageForOffset(int offset)
    {
        int length = orientation == LinearLayout.HORIZONTAL ? getWidth()
                : getHeight();
        if (length == 0)
        {
            return 0;
        }
        if (fixedPageSize == -1)
        {
            return (-offset) / length;
        }
        else
        {
            return (-offset) / fixedPageSize;
        }
    }

    private void recycleViewsOutside(int startPage, int endPage)
    {
        SparseArray<View> currentViews = this.pageViews;
        this.pagesToRemove.clear();
        int n = currentViews.size();
        for (int i = 0; i < n; i++)
        {
            int page = currentViews.keyAt(i);
            if (page < startPage || page > endPage)
            {
                // add the view to the list of recycled views
                View child = currentViews.valueAt(i);
                removeView(child);
                recycledViews.add(child);

                this.pagesToRemove.add(page);
            }
        }

        // Keys are deleted only after the scan, because deleting during the keyAt/valueAt loop
        // would shift the indices being read.
        for (int j = 0, l = pagesToRemove.size(); j < l; j++)
        {
            currentViews.delete(pagesToRemove.get(j));
        }
    }

    /**
     * Takes one recycled view, or null, as convertView, rejects a null result from the adapter,
     * then adds the view as a child and records it under its page.
     */
    private View addPageView(int page)
    {
        View oldView = recycledViews.poll();
        View newView = adapter.getView(page, oldView, this);
        if (newView == null)
        {
            throw new NullPointerException(
                    "PagedAdapter.getView must return a non-null View");
        }
        if (oldView != null && newView != oldView)
        {
            // the view is not recycled, discard the oldView
            Log.w("PagedView",
                    "Not reusing the convertView may impact PagedView performance.");
        }
        addView(newView);
        pageViews.put(page, newView);
        return newView;
    }

    /**
     * Measures the child exactly to the page length along the orientation and to the full view
     * size across it, using the child's LayoutParams, which default to MATCH_PARENT width and
     * WRAP_CONTENT height.
     */
    private void layoutPage(View child, int page)
    {
        if (child != null)
        {
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp == null)
            {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            int width = getWidth();
            int height = getHeight();
            if (fixedPageSize != -1)
            {
                if (orientation == LinearLayout.HORIZONTAL)
                {
                    width = fixedPageSize;
                }
                else
                {
                    height = fixedPageSize;
                }
            }
            int childWidthSpec = getChildMeasureSpec(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    0, lp.width);
            int childHeightSpec = getChildMeasureSpec(
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
                    0, lp.height);
            child.measure(childWidthSpec, childHeightSpec);

            // Offset -1000 with 500 px pages puts page 2 at 0, the leading edge; with a fixed
            // size, centering adds (1000 - 300) / 2 = 350 on a 1000 px view.
            int currOffset = offset - getOffsetForPage(page);
            if (gravity == Gravity.CENTER
                    && fixedPageSize != -1)
            {
                int parentW = orientation == LinearLayout.HORIZONTAL ? getWidth()
                        : getHeight();
                currOffset += (parentW - fixedPageSize) / 2;
            }
            int childLeft = orientation == LinearLayout.HORIZONTAL ? currOffset
                    : 0;
            int childTop = orientation == LinearLayout.HORIZONTAL ? 0
                    : currOffset;
            child.layout(childLeft, childTop, childLeft
                    + child.getMeasuredWidth(), childTop
                    + child.getMeasuredHeight());
        }
    }

    protected void notifyPageScrolled()
    {
        if (onPageChangeListener != null)
        {
            onPageChangeListener.onScrolling(this);
        }
    }

    protected void notifyPageSettled()
    {
        if (onPageChangeListener != null)
        {
            onPageChangeListener.onScrollFinished(this);
        }
    }

    /**
     * onScrollFinished fires on every call; onPageChanged fires only when the page differs and
     * receives the old page before currentPage is updated.
     */
    protected void selectPage(int page)
    {
        // notify that the scroll settled
        notifyPageSettled();
        // call selectedlistener if the page selected is not the same as the
        // current one
        if (currentPage != page)
        {
            if (onPageChangeListener != null)
            {
                onPageChangeListener.onPageChanged(this, currentPage, page);
            }
            currentPage = page;
        }
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.page = currentPage;
        return ss;
    }

    /**
     * Only currentPage is restored; the offset is derived from it the next time onSizeChanged runs
     * with autoLayout on.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        currentPage = ss.page;
    }

    /**
     * The page int is written after the superclass state, and the Parcel constructor reads it back
     * in the same order.
     */
    static class SavedState extends BaseSavedState
    {

        int page;

        SavedState(Parcelable superState)
        {
            super(superState);
        }

        private SavedState(Parcel in)
        {
            super(in);
            page = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(page);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };

    }

    /**
     * onScrolling fires on touch down and on each drag step or animation frame, onScrollFinished
     * on every settle, and onPageChanged only when the settled page changes.
     */
    public interface OnPageChangeListener
    {

        public abstract void onPageChanged(PagedView pagedView, int prevPage, int newPage);

        public abstract void onScrollFinished(PagedView pagedView);

        public abstract void onScrolling(PagedView pagedView);

    }

    /**
     * A page change listener told of a scroll's start (its steps, from the touch down on) and end
     * rather than of each step.
     */
    public interface OnPagedViewChangeListener extends OnPageChangeListener
    {

        public abstract void onScrollStarted(PagedView pagedView);

        public abstract void onScrollEnded(PagedView pagedView);

        /**
         * Forwards every onScrolling call, so onScrollStarted also runs on each drag step and
         * animation frame, not only once.
         */
        @Override
        public default void onScrolling(PagedView pagedView)
        {
            onScrollStarted(pagedView);
        }

        @Override
        public default void onScrollFinished(PagedView pagedView)
        {
            onScrollEnded(pagedView);
        }

    }

    public interface OnPagedItemClickListener
    {

        public abstract void onPagedItemClick(View view, int page);
    }

    public int getPageCount()
    {
        return pageCount;
    }

    // ///////////////////////////////////////////////////////
    // GestureDetector callback
    // ///////////////////////////////////////////////////////

    protected int getMaxScroll()
    {
        // we cannot scroll past the last page
        int length = (orientation == LinearLayout.HORIZONTAL ? getWidth()
                : getHeight());
        if (fixedPageSize != -1)
        {
            length = fixedPageSize;
        }
        // Positive range: 5 pages of 800 px give 3200, while offsets for that range run from 0
        // down to -3200.
        return length * (adapter.getCount() - 1);

    }

    protected int getMinScroll()
    {
        // we cannot scroll before the first page
        return 0;
    }

    /**
     * Stops both the Scroller and the animation so the finger takes over at the current offset;
     * removing the posted runnable stops a halted scroll from settling through selectPage.
     */
    @Override
    public boolean onDown(MotionEvent e)
    {
        // abort any previous flings or animations
        if (!scroller.isFinished())
        {
            scroller.forceFinished(true);
            handler.removeCallbacks(scrollRunnable);
        }

        if ((animation != null) && (animation.isAnimationRunning()))
        {
            animation.stopAnimation();
        }

        notifyPageScrolled();

        // Returning true makes the DOWN event count as consumed, so this view keeps receiving the
        // rest of the gesture.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        int x;
        if (orientation == LinearLayout.HORIZONTAL)
        {
            x = (int) e.getX();
        }
        else
        {
            x = (int) e.getY();
        }
        // Block to determine on which page the single Touch is. And don't
        // forget that the width of a page can be different from the width of
        // the pagedView
        int pageWidth = orientation == LinearLayout.HORIZONTAL ? getWidth()
                : getHeight();
        if (fixedPageSize != -1)
        {
            // this means that we have a custom page width
            pageWidth = fixedPageSize;
        }
        int offsetFromOrigin = Math.abs(offset) + Math.abs(x);
        // The tap's page is floor((|offset| + x) / page length): offset -900, x 250 and 500 px
        // pages give 1150 / 500, which is page 2.
        int pageClicked = (int) Math.floor(offsetFromOrigin / (float) pageWidth);

        View pageView = pageViews.get(pageClicked);
        // Only a page that currently has a view counts; a tap beyond the last page returns false.
        if (pageView != null)
        {
            notifyPagedItemClick(pageView, pageClicked);
            return true;
        }
        return false;
    }

    public void setOnPagedItemClickListener(OnPagedItemClickListener listener)
    {
        this.pagedItemClickListener = listener;
    }

    public final OnPagedItemClickListener getOnPagedItemClickListener()
    {
        return pagedItemClickListener;
    }

    protected void notifyPagedItemClick(final View view, final int pageIndex)
    {
        if (pagedItemClickListener != null)
        {
            // Posted, so the listener runs after the current touch handling returns.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    pagedItemClickListener.onPagedItemClick(view, pageIndex);
                }
            });
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY)
    {

        if (!multiTouch)
        {
            int distance = orientation == LinearLayout.HORIZONTAL ? (int) distanceX
                    : (int) distanceY;

            // The detector's distance is the previous position minus the current one, so
            // subtracting it moves the content with the finger. A step that would leave [last page
            // offset, 0] is dropped entirely rather than clamped.
            int newOffset = offset - distance;
            if (newOffset <= 0 && newOffset >= getOffsetForPage(pageCount - 1))
            {
                setOffset(newOffset);
                notifyPageScrolled();
            }

            return true;
        }

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
        // ignore
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY)
    {
        int velocity = orientation == LinearLayout.HORIZONTAL ? (int) velocityX
                : (int) velocityY;

        // use fling to scroll to the former,
        // current or the next page
        if (fixedPageSize == -1)
        {
            // Without a fixed page size a fling moves exactly one page: a positive velocity goes
            // back one page, any other goes forward, counted from the pending target if a scroll
            // is running.
            scrollToPage(getActualCurrentPage() + (velocity > 0 ? -1 : 1));
        }
        else
        {
            int direction = (velocity < 0 ? -1 : 1);
            int d = offset;
            // add physics
            d += (int) (velocity * (velocity / (float) maxFlingVelocity) / 3) * direction;

            int deltaNegativeScroll = 0 - d;
            if (deltaNegativeScroll < 0)
            {
                d = 0; // clamp min
            }

            int deltaPositiveScroll = getOffsetForPage(pageCount - 1) - d;
            if (deltaPositiveScroll > 0)
            {
                d = getOffsetForPage(pageCount - 1); // clamp max
            }

            int length = orientation == LinearLayout.HORIZONTAL ? getWidth()
                    : getHeight();
            if (fixedPageSize != -1)
            {
                length = fixedPageSize;
            }
            // The clamped target is rounded to the nearest page boundary and reached by a 1000 ms
            // eased animation rather than the Scroller.
            int page = Math.round(Math.abs(d) / (float) length);
            if (page < 0)
            {
                page = 0;
            }
            if (page > pageCount - 1)
            {
                page = pageCount - 1;
            }
            d = -page * length;

            animation.startAnimation(offset, d, 1000);

        }
        return true;
    }

    @Override
    public void onAnimationMultipleStarted(Object arg0)
    {
    }

    @Override
    public void onAnimationMultipleChanged(Object arg0, float[] values)
    {
        // values[0] carries the eased offset for this frame.
        setOffset((int) values[0]);
        notifyPageScrolled();
    }

    @Override
    public void onAnimationMultipleEnded(Object arg0)
    {
        final int finalOffset = (int) ((AnimationMultiple) arg0).getFinalVal(0);
        // Posted so the settle runs after the animation's own callback returns; if the last frame
        // already reached the target, goToPage finds delta 0 and only selects the page.
        post(new Runnable()
        {

            @Override
            public void run()
            {
                int length = orientation == LinearLayout.HORIZONTAL ? getWidth()
                        : getHeight();
                if (fixedPageSize != -1)
                {
                    length = fixedPageSize;
                }
                scrollToPage(Math.round(Math.abs(finalOffset) / (float) length));
            }
        });
    }

    @Override
    public void onAnimationMultipleStopped(Object arg0)
    {
    }
}

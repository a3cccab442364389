package com.ralvavan.dp.reader.engine.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;
import com.ralvavan.dp.reader.widget.pager.gesture.BaseGestureHandler;
import com.ralvavan.dp.reader.widget.pager.gesture.BounceGestureHandler;
import com.ralvavan.dp.reader.widget.pager.gesture.DelegatingGestureHandler;
import com.ralvavan.dp.reader.widget.pager.gesture.PagerEventWellFactory;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.drawable.ScrollBarDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A view that extends PagerLayout and handles {@link LayoutPagerControl} views as its children.
 * </p>
 *
 * <p>
 * Pages are recycled through the {@link BaseAdapter}: only the current page and
 * its previous and next pages are kept loaded.
 * </p>
 */
@SuppressLint("ViewConstructor")
public class Pager extends PagerLayout implements LayoutPagerControl.ModelLoadListener, PagerLayout.PagerLayoutListener {

    protected Handler handler = SafeHandler.getInstance().createHandler();
    /**
     * Whether the current layout gets started.
     */
    private boolean loadingEnabled = true;
    /**
     * Index of the next screen we want to show.
     */
    private int nextScreenIndex  = -1;
    /**
     * The scrollbar UI
     */
    private ScrollBarDrawable scrollBar;
    /**
     * Needed for the scrollbar callback
     */
    private Drawable.Callback drawableCallback;


    /**
     * Base adapter of our pager
     */
    protected BaseAdapter adapter;
    /**
     * Base eventWell, to receive event for the pager, depending NavigationModeType, we will process differently
     */
    protected BaseGestureHandler eventWell;
    /**
     * Forces the next computed direction to the end direction
     */
    protected boolean forceSnapEndDirection;
    private boolean forceClearEventWell = false;
    /**
     * Decide if the pager preload articles when we change screen
     */
    private boolean preloadEnabled = true;
    /**
     * Views currently loaded from the adapter.
     */
    protected List<View> activeViews = new ArrayList<View>();
    /**
     * List of pages that can be recycled
     */
    protected List<View> recycledViews = new ArrayList<View>();
    protected List<View> viewsToRemove = new ArrayList<View>();
    /**
     * Listeners notified of the current index
     */
    protected List<ContentIndexController> indexListeners = new ArrayList<ContentIndexController>();
    protected List<PagerScrollListener> scrollListeners = new ArrayList<PagerScrollListener>();
    /**
     * Our currentPage
     */
    protected int currentPage = -1;
    /**
     * Direction we are going to : LEFT or RIGHT for horizontal Pager and TOP or BOTTOM for Vertical pager
     */
    protected PageDirection direction = PageDirection.NONE;
    /**
     * Type of this pager
     */
    private PagerType pagerType = PagerType.Default;

    protected boolean snapEnabled = true;
    /**
     * Is the scrollbar enabled ?
     */
    protected boolean scrollBarEnabled = true;

    /**
     * Factor scale, on the main view, not the children.
     */
    protected double factorScale = 1;


    /**
     * Constructor
     *
     * @param context : context of the application
     * @param user    : the type of event to move through pages;
     */

    public Pager(Context context, AVEDocument.NavigationModeType user) {
        super(context);

        initialize(user);
    }


    public void initialize(AVEDocument.NavigationModeType user) {
        setFadingEdgeLength(0);
        setOnScrollListener(this);

        // We create the correct EventWell Depending the type needed
        eventWell = PagerEventWellFactory.create(this, user);

        drawableCallback = new Drawable.Callback() {
            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
            }

            @Override
            public void invalidateDrawable(Drawable who) {
                Pager.this.invalidate();
            }
        };
        scrollBar = new ScrollBarDrawable(getContext(), false);
        scrollBar.shownAtStart(true);
        scrollBar.setCallback(drawableCallback);
    }

    public void setSwitchPageEventType(AVEDocument.NavigationModeType eventType) {

        // The handlers get their gestures from the event well, not as child views: their container
        // view is this pager, which is not added to itself, and no view goes in before the pages,
        // whose child index is their page index.
        BaseGestureHandler eventWellNext = PagerEventWellFactory.create(this, eventType);
        EventWellLayout.forContext(getContext()).replaceReceiver(eventWell, eventWellNext);
        eventWell = eventWellNext;
    }

    public void applyElasticMode(DelegatingGestureHandler.ElasticMode elastic) {
        if (elastic == DelegatingGestureHandler.ElasticMode.ELLASTIC) {
            eventWell = new BounceGestureHandler(eventWell);
        }
        if (elastic == DelegatingGestureHandler.ElasticMode.ELLASTICONCE) {

            eventWell = new BounceGestureHandler(eventWell, true);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        updateScrollBar();

    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        /* Call super */
        super.onLayout(changed, l, t, r, b);
    }

    public void setPagerType(PagerType pagerType) {
        this.pagerType = pagerType;
    }

    public PagerType getPagerType() {
        return pagerType;
    }

    public BaseGestureHandler getPagerLayoutEventWell() {
        return eventWell;
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    // ######################################
    // # ScrollBar
    // ######################################

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        scrollBar.setVertical(orientation == LinearLayout.VERTICAL);
        scrollBar.shownAtStart(true);
    }

    public void setScrollBarEnabled(boolean scrollBarEnabled) {
        this.scrollBarEnabled = scrollBarEnabled;
    }

    private void updateScrollBar() {

        // A zero width means the view has not been measured yet, so the bar size cannot be
        // derived; onSizeChanged calls this again once a size is known.
        if (getWidth() == 0 || adapter == null)
            return;

        // A single page (or none) turns the bar off for good: nothing in this class sets
        // scrollBarEnabled back to true except setScrollBarEnabled.
        if (getPageCount() <= 1) {
            scrollBarEnabled = false;
        }

        if (scrollBarEnabled) {
            scrollBar.setMaxRight(getWidth());
            scrollBar.setMaxBottom(getHeight());
            float requestSize;
            if (orientation == LinearLayout.VERTICAL) {
                // Thumb length is the view length divided by the page count, rounded to the
                // nearest pixel below; a 1000 px wide pager with 4 pages gets a 250 px thumb.
                requestSize = getHeight() * 1.0f / getPageCount();
            } else {
                requestSize = getWidth() * 1.0f / getPageCount();
            }
            // Adding 0.5 before the int cast rounds to nearest instead of truncating, e.g. 333.33
            // becomes 333 and 333.5 becomes 334.
            scrollBar.setSize((int) (requestSize + 0.5f));

            scrollBar.setCurrentValue(0, true);
        }

    }

    public void refreshCurrentPage(){
        scrollBarToPage(currentPage);
    }

    public void scrollBarToPage(int pageIndex) {
        if (scrollBarEnabled) {
            if (!scrollBar.isSizeReady()) {
                updateScrollBar();
            }
            // Maps the page index to a 0..1 position: requestedSize cancels out, so the value is
            // pageIndex / (pageCount - 1); with 5 pages, page 2 gives 0.5. Callers rely on
            // updateScrollBar having disabled the bar when there is at most one page, since the
            // divisor would otherwise be zero.
            float value = (scrollBar.getRequestedSize() * pageIndex * (1.0f / (scrollBar.getRequestedSize() * (getPageCount() - 1))));

            scrollBar.setCurrentValue(value, true);
        }
    }

    @Override
    public void onPagerScrolled(int pageIndex, int scrollState, int newPFirstVisibleItem, int newFirstVisibleItem, int oldFirstVisibleItem, int oldFirstVisibleItemLeft) {
        float scale;
        int offset;
        if (orientation == LinearLayout.VERTICAL) {
            offset = getMeasuredHeight() + getMarginViews();
            // Converts the scroll position into a 0..1 fraction of the full travel, where one page
            // step is the view length plus the margin between views; with 3 children, 1000 px
            // width and 0 margin, a position of 1000 gives 0.5. Horizontal uses
            // newPFirstVisibleItem while vertical uses newFirstVisibleItem.
            scale = newFirstVisibleItem * 1.0f / (offset * (getChildCount() - 1));
        } else {
            offset = getMeasuredWidth() + getMarginViews();
            scale = newPFirstVisibleItem * 1.0f / (offset * (getChildCount() - 1));
        }

        /*Update ScrollBar alpha according to Scroll position*/

        if (scrollBarEnabled) {
            scrollBar.setCurrentValue(scale, true);
        }
        // Scroll listeners are iterated while holding the indexListeners lock, so they share the
        // same monitor as the index listener methods.
        synchronized (indexListeners) {
            int size = scrollListeners.size();
            for (int i = 0; i < size; i++) {
                scrollListeners.get(i).onPagerScrolled(this, pageIndex, scrollState, newPFirstVisibleItem, newFirstVisibleItem, oldFirstVisibleItem, oldFirstVisibleItemLeft, offset);
            }
        }

        // The current page and both neighbours all receive the scroll event, since the adjacent
        // pages can be partly visible during a swipe.
        LayoutPagerControl currentPageLayout = getCurrentLayoutPager();
        if (currentPageLayout != null) {
            currentPageLayout.onPagerScrolled(this, pageIndex, scrollState, newPFirstVisibleItem, newFirstVisibleItem, oldFirstVisibleItem, oldFirstVisibleItemLeft, offset);
        }

        LayoutPagerControl previousPageLayout = getPreviousLayoutPager();
        if (previousPageLayout != null) {
            previousPageLayout.onPagerScrolled(this, pageIndex, scrollState, newPFirstVisibleItem, newFirstVisibleItem, oldFirstVisibleItem, oldFirstVisibleItemLeft, offset);
        }

        LayoutPagerControl nextPageLayout = getNextLayoutPager();
        if (nextPageLayout != null) {
            nextPageLayout.onPagerScrolled(this, pageIndex, scrollState, newPFirstVisibleItem, newFirstVisibleItem, oldFirstVisibleItem, oldFirstVisibleItemLeft, offset);
        }

    }


    public void setForceSnapEndDirection(boolean status) {
        forceSnapEndDirection = status;
    }

    // ######################################
    // # Pagers Methods
    // ######################################
    public int getPageCount() {
        return adapter.getCount();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public AVEDocument.NavigationModeType getSwitchPageEventType() {
        return eventWell.getNavigationMode();
    }

    public void setActionOnDoubleClick(final Runnable doubleTapRunnableEvent) {
        eventWell.setDoubleTapAction(doubleTapRunnableEvent);
    }

    public void setActionOnClick(final Runnable singleTapRunnableEvent) {
        eventWell.setSingleTapAction(singleTapRunnableEvent);
    }

    /**
     * Set the adapter on the pager. (equivalent to setAdapter in ListView)
     *
     * @param adapter
     */
    public void setAdapter(final BaseAdapter adapter, boolean canBeASinglePage) {
        // We keep the new adapter
        this.adapter = adapter;

        // We reset the screen currentPageIndex
        currentPage = -1;

        // We possibly remove a lot of previous views
        activeViews.clear();
        recycledViews.clear();
        removeAllViews();

        // Add temp views equivalent to the count of the adapter
        int size = adapter.getCount();
        for (int i = 0; i < size; i++) {
            View temp = new View(getContext());
            addView(temp, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        if(canBeASinglePage) {
            // Posted rather than run inline so the change and settle callbacks for page 0 run
            // after the placeholders have been added and laid out.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onPageChanged(null, 0);
                    onPageSettled(null, 0);
                }
            });
        }

    }

    /**
     * Reload and recycle current and adjacent pages.
     */
    public void reloadPages() {

        // Before recycling, the previous page is unloaded with its start-side direction
        // and the current page is unloaded with LEFT, so the layouts handle the state change
        // before they are recycled.
        unloadLayoutAt(-1);
        unloadLayout(getLayoutAt(currentPage), PageDirection.LEFT);

        unloadLayoutAt(1);

        // Every active page is recycled and reloaded, so the adapter rebuilds the current and
        // adjacent views even if their index did not change.
        recycleActiveViews();
        loadPagesAround(currentPage);
        preloadLayoutAt(-1);
        preloadLayout(getLayoutAt(currentPage), PageDirection.LEFT);
        preloadLayoutAt(1);
        loadCurrentLayout();
        startCurrentLayout();
        // Index listeners get a null receiver here because the reload did not come from a gesture.
        notifyIndexListeners(null, currentPage);
    }

    public List<PagerScrollListener> getScrollListener() {
        return scrollListeners;
    }

    public void addIndexListener(ContentIndexController indexListener) {
        synchronized (indexListeners) {
            if (!indexListeners.contains(indexListener)) {
                indexListeners.add(indexListener);
            }
        }
    }

    public void removeIndexListener(ContentIndexController indexListener) {
        synchronized (indexListeners) {
            indexListeners.remove(indexListener);
        }
    }

    /**
     * Show a page, through a timed scroll when a timer is given
     *
     * @param screenIndex
     * @param timer
     */
    public void scrollToPage(final int screenIndex, final long timer) {
        if (timer > 0) {
            scrollToScreen(screenIndex, timer);
        } else {
            setCurrentScreen(screenIndex);
        }
    }

    /**
     * Main method used by the outside to go to a page
     *
     * @param screenIndex
     * @param needsScroll TRUE if you want the page to scroll when showing it, FALSE otherwise
     */
    public void goToPage(final int screenIndex, boolean needsScroll) {
        if (needsScroll) {
            scrollToScreen(screenIndex);
        } else {
            showPage(screenIndex);
        }
    }

    public void goToNestedPage(final int screenIndex, boolean needsScroll) {
        //First, get the top pager layout
        LayoutPagerControl currentLayout = getLayoutAt(getCurrentScreen());
        if (currentLayout != null) {
            //Then, get its pager
            Pager currentLayoutPager = currentLayout.getPager();
            if (currentLayoutPager != null) {
                if (needsScroll) {
                    currentLayoutPager.scrollToScreen(screenIndex);
                } else {
                    currentLayoutPager.setCurrentScreen(screenIndex);
                }
            }
        }
    }

    /**
     * Show a page with no animation of the previous one, then will proceed
     * to preload the left and right pages
     *
     * @param screenIndex
     */
    protected void showPage(int screenIndex) {

        // First we set the current screen index
        setCurrentScreen(screenIndex, false);

        // Layouts are unloaded before recycling, while they are still reachable through
        // activeViews by their index.
        unloadAllLayouts();

        // Recycle all views
        recycleActiveViews();

        // Add a view to the pager to show the page.
        loadPagesAround(screenIndex);

        preloadAdjacentLayouts();
        loadCurrentLayout();
        startCurrentLayout();
        notifyIndexListeners(null, currentPage);
    }

    public void showNestedPage(final int pageNumber, int nestedPageNumber) {
        // An empty branch, so forceClearEventWell has no effect here.
        if (forceClearEventWell) {
        }

        setCurrentScreen(pageNumber, false);
        unloadAllLayouts();
        recycleActiveViews();

        loadPagesAround(pageNumber);
        //if there is a nested pager : preload its layouts
        LayoutPagerControl currentPageLayout = getLayoutAt(pageNumber);
        if (currentPageLayout != null) {
            // When the page holds its own pager, that inner pager is moved to the nested index and
            // its pages loaded before this pager starts its adjacent layouts, so both levels are
            // ready together.
            if (currentPageLayout.getPager() != null) {
                Pager pager = getLayoutAt(pageNumber).getPager();
                pager.setCurrentScreen(nestedPageNumber, false);
                pager.unloadAllLayouts();
                pager.loadPagesAround(nestedPageNumber);
                preloadAdjacentLayouts();
                loadCurrentLayout();
            } else {
                preloadAdjacentLayouts();
                loadCurrentLayout();
            }
            startCurrentLayout();

            notifyIndexListeners(null, currentPage);
        }
        // Gestures are turned back on only after both pagers have loaded their pages.
        EventWellLayout.forContext(getContext()).enableGestures();
    }

    public void showNestedPageWithDirection(final int pageNumber, int nestedPageNumber, PageDirection direction) {

        if (forceClearEventWell) {
        }

        setCurrentScreen(pageNumber, false);
        unloadAllLayouts();
        recycleActiveViews();

        loadPagesAround(pageNumber);
        //if there is a nested pager : preload its layouts
        LayoutPagerControl currentPageLayout = getLayoutAt(pageNumber);
        if (currentPageLayout != null) {
            if (currentPageLayout.getPager() != null) {
                Pager pager = getLayoutAt(pageNumber).getPager();
                pager.setCurrentScreen(nestedPageNumber, false);
                pager.unloadAllLayouts();
                pager.loadPagesAround(nestedPageNumber);
                // Unlike showNestedPage, the current layout gets the given direction instead of
                // the computed one, and the neighbours start in an order that depends on it.
                preloadAdjacentLayouts(direction);
                loadCurrentLayout();
            } else {
                preloadAdjacentLayouts(direction);
                loadCurrentLayout();
            }
            startCurrentLayout();

            notifyIndexListeners(null, currentPage);
        }
        EventWellLayout.forContext(getContext()).enableGestures();
    }

    public void recycleActiveViews() {
        for (View layout : activeViews) {
            ((LayoutPagerControl) layout).destroy();
            // Recycled views go back into the pool, and a blank view takes their child slot so the
            // page-index-to-child-position mapping holds.
            recycledViews.add(layout);
            replaceWithBlankView(layout);
        }
        activeViews.clear();
    }

    public void goToFirstPage() {
        setCurrentScreen(0, false);
        loadPagesAround(0);
    }

    public void goToLastPage() {
        // The last page is taken from the child count, which equals the adapter count only while
        // the placeholder per item holds.
        setCurrentScreen(getChildCount() - 1, false);
        loadPagesAround(getChildCount() - 1);
    }

    public int getNextScreenIndex() {
        return nextScreenIndex;
    }

    public void setForceClearEventWell(boolean forceClearEventWell) {
        this.forceClearEventWell = forceClearEventWell;
    }

    // ######################################
    // # PagerLayoutListener
    // ######################################
    @Override
    public void onPageChanged(GestureReceiver receiver, int screenIndex) {
        super.onPageChanged(receiver, screenIndex);
        // Layouts are paused only when no target screen is pending; a pending nextScreenIndex
        // means a scroll to it was requested from onModelLoaded. The index is then cleared in
        // every case.
        if (nextScreenIndex == -1) {
            pauseAllLayouts();
        }

        if (preloadEnabled) {
            loadLayout(getLayoutAt(screenIndex));
        }
        nextScreenIndex = -1;

    }

    @Override
    public void onPageSettled(GestureReceiver receiver, int screenIndex) {

        // Unloading, page loading, preloading and loading run only on a real page change; the scrollbar,
        // nested pager refresh, start and notifications below run on every settle, including a
        // settle back onto the same page.
        if (currentPage != screenIndex) {
            if (forceClearEventWell) {
            }
            // The direction must be computed from the old currentPage before loadPagesAround
            // overwrites it with the new index.
            updateDirection(screenIndex);
            unloadLayoutAt(0);
            loadPagesAround(screenIndex);
            preloadLayoutAt(0);

            // When moving forward, the page behind starts before the one ahead; going backward the
            // order is reversed.
            if (direction.equals(PageDirection.LEFT) || direction.equals(PageDirection.TOP)) {
                preloadLayoutAt(-1);
                preloadLayoutAt(1);
            } else {
                preloadLayoutAt(1);
                preloadLayoutAt(-1);
            }

            if (preloadEnabled) {
                loadCurrentLayout();
            }
        }
        scrollBarToPage(screenIndex);
        if (getLayoutAt(screenIndex) != null) {
            if (getLayoutAt(screenIndex).getPager() != null) {
                getLayoutAt(screenIndex).getPager().refreshCurrentPage();
            }
        }
        startCurrentLayout();
        super.onPageSettled(receiver, screenIndex);
        notifyIndexListeners(receiver, currentPage);
    }

    protected void notifyIndexListeners(GestureReceiver receiver, int screenIndex) {
        synchronized (indexListeners) {
            for (ContentIndexController indexListener : indexListeners) {
                if (Debug.LOGENABLED)
                    Log.i("Debug", "performIsAtArticle " + screenIndex);
                indexListener.isAtIndex(this, screenIndex, receiver);
            }
        }
    }

    /**
     * Update the direction Type (LEFT or RIGHt for Horizontal pager, TOP or BOTTOM for Vertical pager)
     *
     * @param targetIndex
     */
    private void updateDirection(int targetIndex) {
        if (orientation == LinearLayout.HORIZONTAL) {
            if (!inversedReading) {
                direction = PageDirection.LEFT;
                if (currentPage > targetIndex) {
                    direction = PageDirection.RIGHT;
                }
            } else {
                direction = PageDirection.RIGHT;
                if (currentPage > targetIndex) {
                    direction = PageDirection.LEFT;
                }
            }
        } else if (orientation == LinearLayout.VERTICAL) {
            if (!inversedReading) {
                direction = PageDirection.TOP;
                if (currentPage > targetIndex) {
                    direction = PageDirection.BOTTOM;
                }
            } else {
                direction = PageDirection.BOTTOM;
                if (currentPage > targetIndex) {
                    direction = PageDirection.TOP;
                }
            }
        }
    }

    // ######################################
    // # Recycling views
    // ######################################

    /**
     * Load previous and next pages around the current page, recycling
     * the active views that are out of that range.
     *
     * @param pageIndex
     */
    public void loadPagesAround(int pageIndex) {

        // Runs before currentPage is reassigned so the direction compares the old page with the
        // new one; with an unchanged page it falls back to LEFT or TOP, or the opposite under RTL.
        updateDirection(pageIndex);

        // We display the pageIndex
        currentPage = pageIndex;
        // Create first and last pages
        int firstPage = Math.max(pageIndex - 1, 0);
        // The loaded window is clamped to [0, count-1]; at page 0 of 5 it is 0..1, at page 4 it is
        // 3..4. With an empty adapter lastPage is -1 and no page is loaded.
        int lastPage = Math.min(pageIndex + 1, adapter.getCount() - 1);

        /*############################\
         * Remove unwanted active views
         *############################\
        * If an active view is outside of the
        * selected range it needs to be removed
        *#######################################################*/
        viewsToRemove.clear();
        // Matching views are gathered first and removed in a second loop, since removing from
        // activeViews while iterating it would throw ConcurrentModificationException.
        for ( View currentView : activeViews) {
            if (((LayoutPagerControl) currentView).getPagerIndex() < firstPage
                    || ((LayoutPagerControl) currentView).getPagerIndex() > lastPage) {
                viewsToRemove.add(currentView);
            }
        }
        // Recycle views that need removing
        for (View currentView : viewsToRemove) {

            ((LayoutPagerControl) currentView).destroy();
            recycledViews.add(currentView);
            activeViews.remove(currentView);
            replaceWithBlankView(currentView);
        }

        /*#######################################################\
         * Add missing pages
         *#######################################################\
        * As the pages are already ordered correctly within the
        * pager we just need to make sure that we add them in the
        * right location
        *#######################################################*/
        for (int index = firstPage; index <= lastPage; index++) {

            // If page is missing create it
            if (isPageMissing(index)) {
                View recycleView = null;

                // Retrieve view to recycle if available
                if (recycledViews.size() != 0) {
                    // Any recycled view is handed to the adapter as convertView, taken first-in
                    // first-out.
                    recycleView = recycledViews.get(0);
                    recycledViews.remove(recycleView);
                }

                // Fetch the view to insert from the adapter(Recycling the one given)
                View getItemView = adapter.getView(index, recycleView, this);

                // A null from the adapter leaves the blank placeholder in place and the page is
                // simply not active.
                if (getItemView != null) {
                    // Add pager values
                    ((LayoutPagerControl) getItemView).setLayoutPagerLoadListener(this);
                    ((LayoutPagerControl) getItemView).setPagerIndex(index);
                    // Add to active list
                    activeViews.add(getItemView);

                    // Add the page in the correct position within the pager
                    replaceChildView(index, getItemView);
                    if (((LayoutPagerControl) getItemView).getLayoutContainer() != null) {
                        ((LayoutPagerControl) getItemView).getLayoutContainer().setParentBounds(new Constants.Rect(0.0, 0.0, getWidth(), getHeight()));
                        ((LayoutPagerControl) getItemView).setFactorScale(factorScale);
                    }
                }
            }
        }
    }

    public void replaceChildView(int index, View view) {
        // Only removes when a child exists at the index; otherwise addView inserts, which shifts
        // later children.
        if (getChildAt(index) != null) {
            removeViewAt(index);
        }
        addView(view, index);
    }

    public void replaceWithBlankView(View layout) {
        // If the view is no longer a child, indexOfChild returns -1 and the blank view is added at
        // the end.
        int index = indexOfChild(layout);

        View newView = new View(getContext());
        newView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        replaceChildView(index, newView);
    }

    //##################################
    //# Layout events by position
    //##################################

    // Current Layout Events
    public void prepareCurrentLayout() {
        prepareLayout(getLayoutAt(currentPage));
    }

    public void releaseCurrentLayout() {
        releaseLayout(getLayoutAt(currentPage));
    }

    // Multiple Layout Events
    public void preloadAdjacentLayouts() {
        preloadLayoutAt(0);
        preloadLayoutAt(1);
        preloadLayoutAt(-1);
    }

    // Scroll current layout
    public void preloadAdjacentLayouts(PageDirection scrollDirection) {
        preloadLayoutAt(0, scrollDirection);
        if (scrollDirection.equals(PageDirection.LEFT) || scrollDirection.equals(PageDirection.TOP)) {
            preloadLayoutAt(-1);
            preloadLayoutAt(1);
        } else {
            preloadLayoutAt(1);
            preloadLayoutAt(-1);
        }
    }

    // Single Layout Events
    public void preloadLayoutAt(int position) {
        // Position is relative to currentPage: -1 previous, 0 current, 1 next.
        PageDirection scrollDirection = computeDirection(true, position);
        preloadLayout(getLayoutAt(currentPage + position), scrollDirection);
    }

    public void preloadLayoutAt(int position, PageDirection scrollDirection) {
        preloadLayout(getLayoutAt(currentPage + position), scrollDirection);
    }

    public void loadCurrentLayout() {
        loadLayout(getLayoutAt(currentPage));
    }

    public void startCurrentLayout() {
        if (loadingEnabled)
            startLayout(getLayoutAt(currentPage));
    }

    public void pauseAllLayouts() {
        pauseLayoutAt(0);
        pauseLayoutAt(1);
        pauseLayoutAt(-1);
    }

    public void pauseLayoutAt(int position) {
        pauseLayout(getLayoutAt(currentPage + position));
    }

    public void unloadAllLayouts() {
        unloadLayoutAt(-1);
        unloadLayoutAt(0);
        unloadLayoutAt(1);
    }

    public void unloadLayoutAt(int position) {
        PageDirection scrollDirection = computeDirection(false, position);
        unloadLayout(getLayoutAt(currentPage + position), scrollDirection);
    }

    public void removeLayoutAt(int position) {
        removeLayout(getLayoutAt(currentPage + position));
    }

    /**
     * Computes the direction in which the layout at the given position
     * relative to the current page slides.
     *
     * @return the direction for that position
     */
    public PageDirection computeDirection(boolean currentDirection, int correctPosition) {
        // Neighbours always get the fixed start or end direction; only position 0 uses the
        // movement direction, flipped when currentDirection is false (the unload path). A pending
        // forceSnapEndDirection overrides it once and is cleared by whichever call reads it first,
        // including calls for neighbours.
        PageDirection direction = PageDirection.RIGHT;
        PageDirection endDirection = PageDirection.RIGHT;
        PageDirection startDirection = PageDirection.RIGHT;
        if (!inversedReading) {
            if (orientation == LinearLayout.HORIZONTAL) {

                startDirection = PageDirection.RIGHT;
                endDirection = PageDirection.LEFT;

                if (forceSnapEndDirection) {
                    forceSnapEndDirection = false;
                    direction = PageDirection.RIGHT;
                } else {
                    direction = this.direction;
                    if (!currentDirection) {
                        if (this.direction == PageDirection.LEFT) {
                            direction = PageDirection.RIGHT;
                        } else if (this.direction == PageDirection.RIGHT) {
                            direction = PageDirection.LEFT;
                        }
                    }
                }
            } else {
                startDirection = PageDirection.BOTTOM;
                endDirection = PageDirection.TOP;

                if (forceSnapEndDirection) {
                    forceSnapEndDirection = false;
                    direction = PageDirection.BOTTOM;
                } else {
                    direction = this.direction;
                    if (!currentDirection) {
                        if (this.direction == PageDirection.TOP) {
                            direction = PageDirection.BOTTOM;
                        } else if (this.direction == PageDirection.BOTTOM) {
                            direction = PageDirection.TOP;
                        }
                    }
                }

            }
        } else {
            if (orientation == LinearLayout.HORIZONTAL) {
                startDirection = PageDirection.LEFT;
                endDirection = PageDirection.RIGHT;

                if (forceSnapEndDirection) {
                    forceSnapEndDirection = false;
                    direction = PageDirection.RIGHT;
                } else {
                    direction = this.direction;
                    if (!currentDirection) {
                        if (this.direction == PageDirection.RIGHT) {
                            direction = PageDirection.LEFT;
                        } else if (this.direction == PageDirection.LEFT) {
                            direction = PageDirection.RIGHT;
                        }
                    }
                }
            } else {
                startDirection = PageDirection.TOP;
                endDirection = PageDirection.BOTTOM;

                if (forceSnapEndDirection) {
                    forceSnapEndDirection = false;
                    direction = PageDirection.BOTTOM;
                } else {
                    direction = this.direction;
                    if (!currentDirection) {
                        if (this.direction == PageDirection.BOTTOM) {
                            direction = PageDirection.TOP;
                        } else if (this.direction == PageDirection.TOP) {
                            direction = PageDirection.BOTTOM;
                        }
                    }
                }
            }
        }

        if (correctPosition < 0) {
            return startDirection;
        } else if (correctPosition > 0) {
            return endDirection;
        } else {
            return direction;
        }
    }

    /**
     * Check if any of the active views are at the required index
     *
     * @param pageIndex the index to search for
     * @return true if the view is not present
     */
    private boolean isPageMissing(int pageIndex) {
        boolean missing = true;
        int position = 0;
        // Linear scan over activeViews, which holds at most three pages, so the cost stays small.
        while (position < activeViews.size() && missing) {
            if (((LayoutPagerControl) activeViews.get(position)).getPagerIndex() == pageIndex) {
                missing = false;
            }
            position++;
        }
        return missing;
    }

    public LayoutPagerControl getLayoutAt(int index) {
        LayoutPagerControl view = null;
        int i = 0;

        // The first active view with the given index wins; returns null when the page is not
        // loaded.
        for (; i < activeViews.size() && view == null; i++) {
            if (((LayoutPagerControl) activeViews.get(i)).getPagerIndex() == index) {
                view = (LayoutPagerControl) activeViews.get(i);
            }
        }

        return view;
    }

    public LayoutPagerControl getCurrentLayoutPager(){
        return getLayoutAt(currentPage);
    }

    public LayoutPagerControl getPreviousLayoutPager(){
        return getLayoutAt(currentPage-1);
    }

    public LayoutPagerControl getNextLayoutPager(){
        return getLayoutAt(currentPage+1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.save();
        // The canvas is moved by the scroll offset so the scrollbar stays fixed on screen while
        // the content scrolls beneath it.
        canvas.translate(getScrollX(), getScrollY());
        drawScrollBar(canvas);
        canvas.restore();
    }

    protected void drawScrollBar(Canvas canvas) {
        if (scrollBarEnabled) {
            scrollBar.draw(canvas);
        }
    }

    // ######################################
    // # ModelLoadListener
    // ######################################

    @Override
    public void onModelLoaded(Object model) {
        // We need to remove the loadListener on the next screenIndex
        if (nextScreenIndex != -1) {
            // The pending screen is assumed to be loaded; getLayoutAt returns null otherwise and
            // the call below would throw.
            LayoutPagerControl nextScreen = getLayoutAt(nextScreenIndex);
            // The load listener is detached first so this callback is not triggered again for the
            // same screen.
            nextScreen.setLayoutPagerLoadListener(null);
            scrollToScreen(nextScreenIndex);
        }
    }

    /**
     * Applies the direction to a layout whose model was added or destroyed.
     */
    public void preloadLayout(LayoutPagerControl layout, PageDirection scrollDirection) {
        if (layout != null) {
            // Only layouts whose model was just added or that were destroyed are preloaded;
            // other states are left alone.
            if (layout.getComponentStateType() == LayoutPagerControl.ComponentStateType.ModelAdded
                    || layout.getComponentStateType() == LayoutPagerControl.ComponentStateType.Destroyed) {
                layout.preload(scrollDirection);
            }
        }
    }

    public void loadLayout(LayoutPagerControl layout) {
        if (layout != null) {
            if (layout.getComponentStateType() == LayoutPagerControl.ComponentStateType.Preloaded
                    || layout.getComponentStateType() == LayoutPagerControl.ComponentStateType.Unloaded) {
                layout.load();
            }
        }
    }

    public void pauseLayout(LayoutPagerControl layout) {
        if (layout != null) {
            layout.pause();
        }
    }

    public void unloadLayout(LayoutPagerControl layout, PageDirection scrollDirection) {
        if (layout != null) {
            if (layout.getComponentStateType() == LayoutPagerControl.ComponentStateType.Loaded)
                layout.unload(scrollDirection);
        }
    }

    public void removeLayout(LayoutPagerControl layout) {
        if (layout != null) {
            activeViews.remove(layout);
            layout.destroy();
        }
    }


    public void prepareLayout(LayoutPagerControl layout) {
        if (layout != null) {
            if (layout.getComponentStateType() == LayoutPagerControl.ComponentStateType.Loaded) {
                layout.prepare();
            }
        }
    }

    public void releaseLayout(LayoutPagerControl layout) {
        if (layout != null) {
            if (layout.getComponentStateType() == LayoutPagerControl.ComponentStateType.Loaded) {
                layout.release();
            }
        }
    }

    public void startLayout(LayoutPagerControl layout) {
        if (layout != null) {
            if (layout.getComponentStateType() == LayoutPagerControl.ComponentStateType.Loaded) {
                layout.start();
            }
        }
    }

    public void setPreloadEnabled(boolean preloadEnabled) {
        this.preloadEnabled = preloadEnabled;
    }

    public boolean isPreloadEnabled() {
        return this.preloadEnabled;
    }

    /**
     * Set the factorScale
     *
     * @param scale
     */
    public void setFactorScale(double scale) {

        this.factorScale = scale;

        LayoutPagerControl currentLayoutPager = getCurrentLayoutPager();
        if (currentLayoutPager != null) {
            currentLayoutPager.setFactorScale(this.factorScale);
        }

        LayoutPagerControl previousLayoutPager = getPreviousLayoutPager();
        LayoutPagerControl nextLayoutPager = getNextLayoutPager();

        if (previousLayoutPager != null) {
            previousLayoutPager.setFactorScale(this.factorScale);
        }

        if (nextLayoutPager != null) {
            nextLayoutPager.setFactorScale(this.factorScale);
        }

    }

    /**
     * True when the base method is, or while the factor scale is above 1
     * @return
     */
    @Override
    public boolean isScrollDisabled() {
        // Above a scale of 1 (zoomed in), pager scrolling is turned off.
        return super.isScrollDisabled() || this.factorScale > 1;
    }


    /**
     * Set Parent Bounds on all LayoutPagerControl
     *
     * @param bound
     */
    public void setParentBounds(Constants.Rect bound){
        if(getCurrentLayoutPager() != null) {
            getCurrentLayoutPager().layoutInRect(bound);
        }

        LayoutPagerControl previousLayoutPager = getPreviousLayoutPager();
        LayoutPagerControl nextLayoutPager = getNextLayoutPager();

        if (previousLayoutPager != null) {
            previousLayoutPager.layoutInRect(bound);
        }

        if (nextLayoutPager != null) {
            nextLayoutPager.layoutInRect(bound);
        }
    }


    /**
     * Enable or disable loading for this Pager
     *
     * @param disableLoading
     */
    public void setLoadingEnabled(boolean disableLoading) {
        // The parameter is stored as is: true enables loading, despite its name.
        this.loadingEnabled = disableLoading;
    }
}

/*
 * Keeps the page's geometry in one rect, bounds, whose origin gestures, animations and spread
 * paging write. refreshLayout clamps that origin and applies it by scrolling the whole FrameLayout
 * the other way, so the background and every element move together. layoutContent sets
 * screenFitScale and the centring margins; updateLayoutBounds and applyScaleToContent size the
 * page. originRange gives the allowed origin on each axis, shared by constrainOrigin, placeOnEdge,
 * canScroll and the scroll methods. After each layout change the elements get the visible area,
 * and listeners get scroll permits, page-of-spread changes and sub-layout scroll shares, mostly
 * through DispatchListenersManager.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.EngineSettings;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.engine.GestureReceiver.Direction;
import com.ralvavan.dp.reader.engine.GestureReceiver.GestureType;
import com.ralvavan.dp.reader.events.MotionHitTester;
import com.ralvavan.dp.reader.events.ReaderEventListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Constants.PageDisplay;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.ReaderSettings;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.AnimationMultiple.AnimationMultipleListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one page (or spread) of the document: it makes the page's elements, lays them out at their
 * frames for the screen, scrolls and zooms them, and runs their lifecycle as the pager moves.
 * <p>
 * Geometry: the page is fitted in the parent bounds (the view) at the screen fit scale, times the
 * zoom scale (1 is fitted, up to the zoom max). The bounds hold where the page's top-left corner
 * is in the view (negative once scrolled) and the page's size on screen. The offsets are the
 * margins that centre the fitted page; the content can be scrolled up to them on each side, never
 * further. On a spread the fit is that of one of its pages, and the spread scrolls from page to
 * page.
 * <p>
 * Lifecycle, as a Pager drives it through LayoutPagerPage: setPage makes the elements (ModelAdded);
 * setEntryDirection preloads them, the page placed on the side it comes in from (Preloaded);
 * load loads them and registers their gestures (Loaded); stopLoading and start, called
 * together once the page is the current one, show it and start its elements; freezeLayout and
 * pauseElements pause them while the pager moves; unload(direction) unloads them when the
 * page is left (Unloaded, placed for coming back from that side); destroy destroys them (Destroyed).
 */
public class LayoutContainer extends FrameLayout {

    /**
     * Told when the page's elements have been made, and when they have been loaded. Also told to
     * every listener registered for this class in DispatchListenersManager.
     */
    public interface LayoutLoadListener {
        /**
         * The list is a copy of the elements. The listener set here is told first, then every
         * other registered listener; the same object is never told twice.
         */
        void onFinishedLECreated(LayoutContainer container, List<LayoutElement<? extends LayoutElementDescription>> createdLayoutElements);

        void onFinishedLELoading(LayoutContainer container, List<LayoutElement<? extends LayoutElementDescription>> contentLayoutElements);
    }

    /**
     * Told (through DispatchListenersManager) when the page of a spread shown in a container
     * changes.
     */
    public interface PageReferenceListener {
        /**
         * Sent only when the page index under the view's middle differs from the last one sent.
         */
        void onPageReferenceChanged(LayoutContainer container);
    }

    /**
     * Told when the content becomes able, or no longer able, to scroll on a side.
     */
    public interface ScrollPermitListener {
        /**
         * Each is called once after a listener is set, then only when its value changes.
         */
        void onCanScrollLeft(boolean canScroll);

        void onCanScrollTop(boolean canScroll);

        void onCanScrollRight(boolean canScroll);

        void onCanScrollBottom(boolean canScroll);
    }

    /**
     * Told (through DispatchListenersManager) when an animation of a container ends.
     */
    public interface AnimationEndListener {
        void onAnimationEnded(LayoutContainer container);
    }

    /**
     * The page's reading motions: finds the one under a point, and tells its listener which one a
     * tap selects.
     */
    public static class ReadingMotionDetector extends MotionHitTester {

        /**
         * The listener replaces the previous one.
         */
        public void setDetectorListener(ReaderEventListener listener) {
            // Only one listener at a time: the previous one is dropped before the new one is
            // added.
            clearListeners();
            addListener(listener);
        }

        /**
         * A tap (single, double or long) on a reading motion selects it.
         */
        public void handleReadingMotion(LayoutContainer container, ReadingMotion motion, Constants.Point screenPoint, GestureType type) {
            // The selection is looked up again from the tap point alone, within the page's rect on
            // screen.
            selectMotionAt(container, container.getContentRectInScreen(), screenPoint, new Constants.Size());
        }
    }

    /**
     * Fade-in length in milliseconds, used when transitionMode is 1.
     */
    private static final long LOAD_FADE_DURATION = 300;

    /**
     * Set by sub-layout containers, which scroll within their element; the page container does
     * not depend on it.
     */
    protected boolean usesOwnScroller;
    /**
     * 1: the content fades in when the page's elements are loaded; 0: it shows at once.
     */
    protected int transitionMode = 1;
    /**
     * The same object as pageModel; both are set and cleared together.
     */
    protected Page pageDescription;
    /**
     * The view's rect the page is fitted in. It is empty until measured, and while it is empty
     * nothing is fitted or placed.
     */
    protected Constants.Rect parentBounds = new Constants.Rect();
    /**
     * Margins that centre the fitted page, set by updateOffsets; zero on an axis the page
     * overflows.
     */
    protected double offsetX;
    protected double offsetY;
    /**
     * Zoom over the fitted size, where 1 is fitted; reset to 1 on each new page, on unload and on
     * destroy.
     */
    protected double scale = 1.0;
    protected View backgroundView;

    /**
     * Null until setPage and again after destroy; most geometry methods return early while it is
     * null.
     */
    Page pageModel;

    /**
     * origin is the content's top-left corner in view coordinates, size the page at screenFitScale
     * times scale. The rect is changed in place, so getBounds callers see live values.
     */
    private final Constants.Rect bounds = new Constants.Rect();
    /**
     * Page units to screen pixels for the fitted page, set by layoutContent.
     */
    private double screenFitScale = 1.0;
    /**
     * Extra room below the page, counted in the vertical range so the page can scroll up that much
     * further.
     */
    private int bottomOffset;

    /**
     * Moves WaitingModel, ModelAdded, Preloaded, Loaded, Unloaded, Destroyed; preload, load,
     * start, pause and unload each act only in the states they check.
     */
    private LayoutPagerControl.ComponentStateType stateType = LayoutPagerControl.ComponentStateType.WaitingModel;
    /**
     * The side the page was last placed from; setPage, clearLayoutState and setEntryDirection
     * place the page by it.
     */
    private PageDirection entryDirection = PageDirection.LEFT;
    private final List<LayoutElement<?>> layoutElements = new ArrayList<LayoutElement<?>>();
    /**
     * Sub-layouts whose containers follow this one's scroll share; each appears once.
     */
    private final List<LayoutElement<?>> boundSubLayouts = new ArrayList<LayoutElement<?>>();
    // a sync running (two sub-layouts bound to each other sync each other once)
    private boolean syncingSubLayouts;
    /**
     * Set by the owner; told before the listeners registered through DispatchListenersManager.
     */
    private LayoutLoadListener layoutLoadListener;
    private ScrollPermitListener scrollPermitListener;
    /**
     * Last values sent, in the order canScroll Right, Bottom, Left, Top; compared so only changes
     * are sent.
     */
    private final boolean[] scrollPermits = new boolean[4];
    /**
     * False until the first notice and again when a listener is set, so all four values are sent.
     */
    private boolean scrollPermitsKnown;

    private final ContainerGestureHandler gestureHandler;
    private final LayoutContainerAnimator animationsManager;
    private final ReadingMotionDetector readingMotionDetector = new ReadingMotionDetector();

    /**
     * Set when the page or the parent size changes. load and onLayout fit again while it is set,
     * and updateLayoutBounds clears it.
     */
    private boolean layoutDirty = true;
    /**
     * While set, onLayout skips re-fitting and refreshLayout skips updateVisibleArea.
     */
    private boolean layoutFrozen;
    /**
     * While off, refreshLayout still applies the origin, but neither the visible area nor the
     * listeners are told.
     */
    private boolean updatesEnabled = true;
    /**
     * Set by beginInteraction; endInteraction refreshes only if it was set.
     */
    private boolean interacting;
    /**
     * Keeps the elements' gesture receivers from being added twice, or removed when they were
     * never added.
     */
    private boolean elementsRegistered;
    private boolean parallaxActivated = true;
    /**
     * Depth of nested transitions; refreshLayout constrains the origin only at 0.
     */
    private int transitions;
    /**
     * Last page index sent to PageReferenceListener; -1 forces the next notice.
     */
    private int lastPageIndexInSpread = -1;
    /**
     * Page of the spread a zoom back to a page returns to; -1 when none.
     */
    private int pageBeforeZoom = -1;
    /**
     * Page of the spread to show again after a configuration change; -1 when none.
     */
    private int pageBeforeConfigurationChange = -1;
    /**
     * While set, the current page of the spread is taken from its centre rather than the view's
     * middle.
     */
    private Constants.Rect zoomTargetRect;
    /**
     * Drawn over the page in debug mode; null draws nothing.
     */
    private Constants.Rect debugReadingMotion;
    private Paint debugPaint;

    public LayoutContainer(Context context) {
        super(context);
        setClipChildren(true);
        // A white view sized to the page is the first child, under every element, as the page's
        // background.
        backgroundView = new View(context);
        backgroundView.setBackgroundColor(Color.WHITE);
        // Starts at 0 x 0; applyOrigin gives it the page's size.
        addView(backgroundView, new FrameLayout.LayoutParams(0, 0));
        // Both helpers are given this container at construction.
        gestureHandler = new ContainerGestureHandler(this);
        animationsManager = new LayoutContainerAnimator(this);
    }

    // ########################################################################
    // Lifecycle
    // ########################################################################

    public void setLayoutLoadListener(LayoutLoadListener layoutLoadListener) {
        this.layoutLoadListener = layoutLoadListener;
    }

    /**
     * Shows this page: the elements of the previous one are destroyed, the page's own are made
     * (its background elements first, under the others) and laid out.
     */
    public void setPage(Page page) {
        // The old elements are destroyed while stateType still holds the old state, so loaded
        // elements are paused and unloaded before being destroyed.
        animationsManager.stopAllAnimations();
        destroyElements();
        pageModel = page;
        pageDescription = page;
        scale = 1.0;
        // Zoom reset and page index forgotten, so the first refresh of the new page sends a page
        // reference.
        lastPageIndexInSpread = -1;
        // A null page leaves the container empty and waiting; no creation notice is sent.
        if (page == null) {
            stateType = LayoutPagerControl.ComponentStateType.WaitingModel;
            return;
        }
        readingMotionDetector.setMotions(page.getReadingMotions());

        List<LayoutElement<?>> created = new ArrayList<LayoutElement<?>>();
        // Background elements come first in the list, so they are added first and draw under the
        // others.
        List<LayoutElementDescription> descriptions = new ArrayList<LayoutElementDescription>(page.getBackgroundElements());
        descriptions.addAll(page.getLayoutElements());
        for (LayoutElementDescription description : descriptions) {
            LayoutElement<?> layoutElement = LayoutElementFactory.createLayoutElement(description, getContext());
            // Descriptions the factory returns null for are left out.
            if (layoutElement != null) {
                created.add(layoutElement);
            }
        }
        stateType = LayoutPagerControl.ComponentStateType.ModelAdded;
        layoutDirty = true;
        setLayoutElements(created);
        // Without a size yet, the fit waits for onLayout or load, since layoutDirty stays set.
        if (!parentBounds.isEmpty()) {
            layoutContent();
            // The new page starts placed on the side it comes in from.
            placeOnEdge(entryDirection);
            refreshLayout();
        }
        notifyLECreated();
    }

    /**
     * Adds the elements as the content of the page, above the background.
     */
    protected void setLayoutElements(List<LayoutElement<?>> layoutElements) {
        // Removes the previous elements' views before the list is replaced.
        for (LayoutElement<?> layoutElement : this.layoutElements) {
            removeView(layoutElement);
        }
        this.layoutElements.clear();
        this.layoutElements.addAll(layoutElements);
        for (LayoutElement<?> layoutElement : this.layoutElements) {
            addView(layoutElement);
            layoutElement.setLayoutContainerParent(this);
        }
    }

    /**
     * The side the page comes in from (PageDirection). A page whose elements are made but not yet
     * preloaded preloads them now.
     */
    public void setEntryDirection(PageDirection direction) {
        entryDirection = direction;
        // Preloading happens once, only from ModelAdded; later calls only move the page.
        if (stateType == LayoutPagerControl.ComponentStateType.ModelAdded) {
            for (LayoutElement<?> layoutElement : layoutElements) {
                layoutElement.preload();
            }
            stateType = LayoutPagerControl.ComponentStateType.Preloaded;
        }
        // Placement needs both a size and a page; otherwise it waits for layout.
        if (!parentBounds.isEmpty() && pageModel != null) {
            placeOnEdge(direction);
            refreshLayout();
        }
    }

    public LayoutPagerControl.ComponentStateType getComponentStateType() {
        return stateType;
    }

    public boolean isLoaded() {
        return stateType == LayoutPagerControl.ComponentStateType.Loaded;
    }

    /**
     * Loads a preloaded (or left) page: its layout is cleared, the elements load and their
     * gestures are registered before the container's. A loaded page keeps its zoom and scroll and
     * is only shown again.
     */
    public void load() {
        // Unfrozen so the layout can be redone during the load.
        layoutFrozen = false;
        onLayoutReset();
        // Only a preloaded or unloaded page loads its elements; a loaded one skips to the layout
        // below, keeping its zoom and scroll.
        if (stateType == LayoutPagerControl.ComponentStateType.Preloaded
                || stateType == LayoutPagerControl.ComponentStateType.Unloaded) {
            // Marks the layout dirty and resets zoom and scroll, so a fresh load is always fitted
            // again.
            clearCachedLayout();
            clearLayoutState();
            // With no size yet, the page stays hidden until stopLoading shows it.
            if (parentBounds.isEmpty()) {
                skipContentLayout();
            }
            for (LayoutElement<?> layoutElement : layoutElements) {
                layoutElement.load();
            }
            // Registered after the elements load, so their receivers join the event well only once
            // they are loaded.
            registerElementGestures();
            stateType = LayoutPagerControl.ComponentStateType.Loaded;
            if (transitionMode == 1) {
                AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setDuration(LOAD_FADE_DURATION);
                startAnimation(fadeIn);
            }
            // Sent once for each real load, not when a loaded page is shown again.
            notifyLELoaded();
        }
        if (layoutDirty && !parentBounds.isEmpty()) {
            layoutContent();
        }
        // Always refreshed, so a loaded page shown again updates its elements and listeners.
        refreshLayout();
    }

    /**
     * Called when the layout is reset, before a page is loaded.
     */
    public void onLayoutReset() {
    }

    /**
     * Forgets what was computed for the previous layout, so the page is fitted afresh.
     */
    protected void clearCachedLayout() {
        layoutDirty = true;
    }

    /**
     * Forgets the zoom and the scroll: the page comes back fitted, on the side it comes in from.
     */
    protected void clearLayoutState() {
        animationsManager.stopAllAnimations();
        scale = 1.0;
        bottomOffset = 0;
        placeOnEdge(entryDirection);
    }

    /**
     * Called when the page cannot be laid out yet (no size): it stays hidden until it is.
     */
    protected void skipContentLayout() {
        setVisibility(View.INVISIBLE);
    }

    /**
     * Ends the loading of the page now shown: its layout is no longer frozen and it is visible.
     */
    public void stopLoading() {
        layoutFrozen = false;
        // Also shows a page that skipContentLayout hid.
        setVisibility(View.VISIBLE);
        refreshLayout();
    }

    /**
     * Starts the elements of the loaded page once it is the current one (the pager calls it with
     * stopLoading, through LayoutPagerControl.start).
     */
    public void start() {
        // Only a loaded page's elements start; in any other state this does nothing.
        if (stateType == LayoutPagerControl.ComponentStateType.Loaded) {
            for (LayoutElement<?> layoutElement : layoutElements) {
                layoutElement.start();
            }
        }
    }

    /**
     * Stops laying the elements out again while the pager moves.
     */
    public void freezeLayout() {
        layoutFrozen = true;
    }

    public void pauseElements() {
        // Only loaded elements pause; in other states nothing happens.
        if (stateType == LayoutPagerControl.ComponentStateType.Loaded) {
            for (LayoutElement<?> layoutElement : layoutElements) {
                layoutElement.pause();
            }
        }
    }

    /**
     * The page is left: its elements are paused and unloaded, their gestures dropped, and the page
     * is placed on the given side for coming back.
     */
    public void unload(PageDirection direction) {
        // Stops animations first, so none moves the page after it is placed below.
        animationsManager.stopAllAnimations();
        if (stateType == LayoutPagerControl.ComponentStateType.Loaded) {
            for (LayoutElement<?> layoutElement : layoutElements) {
                // Each element is paused before it is unloaded.
                layoutElement.pause();
                layoutElement.unload();
            }
            unregisterElementGestures();
            stateType = LayoutPagerControl.ComponentStateType.Unloaded;
        }
        // The side is kept for the next load's clearLayoutState.
        entryDirection = direction;
        // The scale is set to 1 before updateLayoutBounds, so the page is sized and placed fitted.
        scale = 1.0;
        if (!parentBounds.isEmpty() && pageModel != null) {
            updateLayoutBounds();
            placeOnEdge(direction);
            refreshLayout();
        }
    }

    /**
     * The page's elements are destroyed and removed; a new page can then be set.
     */
    public void destroy() {
        animationsManager.stopAllAnimations();
        // The elements go first, while stateType still says whether they were loaded.
        destroyElements();
        pageModel = null;
        pageDescription = null;
        scale = 1.0;
        stateType = LayoutPagerControl.ComponentStateType.Destroyed;
    }

    private void destroyElements() {
        // Receivers are removed first, while the list still holds the elements.
        unregisterElementGestures();
        for (LayoutElement<?> layoutElement : layoutElements) {
            // Checked against the state before destroy: loaded elements are paused and unloaded
            // first.
            if (stateType == LayoutPagerControl.ComponentStateType.Loaded) {
                layoutElement.pause();
                layoutElement.unload();
            }
            layoutElement.destroy();
            removeView(layoutElement);
        }
        layoutElements.clear();
        // Bound sub-layouts belong to the old page's elements.
        boundSubLayouts.clear();
    }

    /**
     * The reader's activity comes back: the elements are told.
     */
    public void prepare() {
        for (LayoutElement<?> layoutElement : layoutElements) {
            layoutElement.onActivityResume();
        }
    }

    /**
     * The reader's activity goes away: the elements are told.
     */
    public void release() {
        for (LayoutElement<?> layoutElement : layoutElements) {
            layoutElement.onActivityPause();
        }
    }

    private void registerElementGestures() {
        // Already registered: nothing is added again.
        if (!elementsRegistered) {
            EventWellLayout eventWell = EventWellLayout.forContext(getContext());
            // Added first one by one, so the topmost element ends first in the list.
            for (LayoutElement<?> layoutElement : layoutElements) {
                eventWell.addReceiverFirst(layoutElement.getEventWellListener());
            }
            elementsRegistered = true;
        }
    }

    private void unregisterElementGestures() {
        if (elementsRegistered) {
            EventWellLayout eventWell = EventWellLayout.forContext(getContext());
            for (LayoutElement<?> layoutElement : layoutElements) {
                // Removed from the same event well, found by context, that registerElementGestures
                // added them to.
                eventWell.removeReceiver(layoutElement.getEventWellListener());
            }
            elementsRegistered = false;
        }
    }

    private void notifyLECreated() {
        // A copy, so listeners keep the list as it was even when the elements change later.
        final List<LayoutElement<? extends LayoutElementDescription>> created = new ArrayList<LayoutElement<? extends LayoutElementDescription>>(layoutElements);
        if (layoutLoadListener != null) {
            layoutLoadListener.onFinishedLECreated(this, created);
        }
        DispatchListenersManager.getInstance().perform(new DispatchEvent<LayoutLoadListener>(LayoutLoadListener.class) {
            @Override
            public void dispatch(LayoutLoadListener listener) {
                // The listener set directly was already told; the same object registered for
                // dispatch is skipped.
                if (listener != layoutLoadListener) {
                    listener.onFinishedLECreated(LayoutContainer.this, created);
                }
            }
        });
    }

    private void notifyLELoaded() {
        final List<LayoutElement<? extends LayoutElementDescription>> loaded = new ArrayList<LayoutElement<? extends LayoutElementDescription>>(layoutElements);
        if (layoutLoadListener != null) {
            layoutLoadListener.onFinishedLELoading(this, loaded);
        }
        DispatchListenersManager.getInstance().perform(new DispatchEvent<LayoutLoadListener>(LayoutLoadListener.class) {
            @Override
            public void dispatch(LayoutLoadListener listener) {
                if (listener != layoutLoadListener) {
                    listener.onFinishedLELoading(LayoutContainer.this, loaded);
                }
            }
        });
    }

    /**
     * The states of the pager's pages need nothing from the page itself.
     */
    public void onPagerStateChanged(Pager pager, int nextLayoutPagerIndex, int loadingLayoutPagerIndex, int cancelLayoutPagerIndex,
            int removedLayoutPagerIndex, int deletedLayoutPagerIndex, int pagerIndexTop, int pagerIndexBottom) {
    }

    // ########################################################################
    // Model
    // ########################################################################

    public Page getPageModel() {
        return pageModel;
    }

    public Constants.Size getPageModelSize() {
        // An empty size when there is no page.
        return pageModel != null ? pageModel.getSize() : new Constants.Size();
    }

    /**
     * The page's size in its own units.
     */
    public Constants.Size getOriginalSize() {
        // Same as getPageModelSize: a spread's own size, not that of one of its pages.
        return getPageModelSize();
    }

    public List<LayoutElement<?>> getLayoutElements() {
        return layoutElements;
    }

    /**
     * The page's elements by id.
     */
    public Map<String, LayoutElement<?>> getChildrenCollection() {
        // LinkedHashMap keeps the elements' order; with a duplicate id the later element stays
        // under that id.
        Map<String, LayoutElement<?>> children = new LinkedHashMap<String, LayoutElement<?>>();
        for (LayoutElement<?> layoutElement : layoutElements) {
            children.put(layoutElement.getLayoutElementDescription().getID(), layoutElement);
        }
        return children;
    }

    public GestureReceiver getEventWellListener() {
        return gestureHandler;
    }

    public LayoutContainerAnimator getAnimationsManager() {
        return animationsManager;
    }

    public ReadingMotionDetector getReadingMotionDetector() {
        return readingMotionDetector;
    }

    /**
     * Where taps on the page's reading motions go: the reading motion detector.
     */
    public ReadingMotionDetector getReflowDetector() {
        // The same detector as getReadingMotionDetector.
        return readingMotionDetector;
    }

    /**
     * The reading motion under a point of the screen, or null.
     */
    public ReadingMotion getReadingMotionAt(Constants.Point screenPoint) {
        // No page or no motions: no lookup.
        if (pageModel == null || pageModel.getReadingMotions().isEmpty()) {
            return null;
        }
        // Found within the page's current rect on screen, which follows zoom and scroll.
        return readingMotionDetector.findMotionAt(this, getContentRectInScreen(), screenPoint, new Constants.Size());
    }

    /**
     * Shows the zone of a reading motion (in debug mode).
     */
    public void setDebugReadingMotion(Constants.Rect rect) {
        debugReadingMotion = rect;
        // Redraws so dispatchDraw shows or clears the rect.
        invalidate();
    }

    public ScrollPermitListener getOnLayoutContainerScrollPermit() {
        return scrollPermitListener;
    }

    public void setOnLayoutContainerScrollPermit(ScrollPermitListener scrollPermitListener) {
        this.scrollPermitListener = scrollPermitListener;
        // Forgets the last values, so the new listener gets all four at once.
        scrollPermitsKnown = false;
        notifyScrollPermits();
    }

    /**
     * Makes the sub-layout follow this container's scroll: its page is scrolled to the same share
     * of its own range.
     */
    public void bindSubLayout(LayoutElement<?> subLayout) {
        // Binding twice keeps one entry; each call syncs again.
        if (!boundSubLayouts.contains(subLayout)) {
            boundSubLayouts.add(subLayout);
        }
        syncBoundSubLayouts();
    }

    /**
     * Whether the elements may move in parallax with the pager's scroll (sub-layouts turn it off);
     * the pager tells its pages nothing of its scroll for now, so the elements stay in place.
     */
    public void setActivatedParallaxAnimation(boolean activated) {
        parallaxActivated = activated;
    }

    public void setTransparentBackground(boolean transparent) {
        backgroundView.setBackgroundColor(transparent ? Color.TRANSPARENT : Color.WHITE);
    }

    private ReaderSettings getReaderSettings() {
        return pageModel != null ? pageModel.getReaderSettings() : null;
    }

    // ########################################################################
    // Geometry
    // ########################################################################

    /**
     * Where the page is in the view: its top-left corner and its size on screen. Animations write
     * the origin and call refreshLayout.
     */
    public Constants.Rect getBounds() {
        // The live rect, not a copy: changing its origin and calling refreshLayout moves the page.
        return bounds;
    }

    /**
     * The page's size on screen.
     */
    public double getContentWidth() {
        return bounds.size.width;
    }

    public double getContentHeight() {
        return bounds.size.height;
    }

    /**
     * The page's rect in the view, without the margins around it.
     */
    public Constants.Rect getBoundsWithoutPadding() {
        // A copy; changing it does not move the page.
        return new Constants.Rect(bounds);
    }

    public Constants.Rect getParentBounds() {
        return parentBounds;
    }

    public void setParentBounds(Constants.Rect parentBounds) {
        // Only a size change marks the layout dirty, not a moved origin. The rect is copied, so
        // the caller keeps its own.
        if (parentBounds.size.width != this.parentBounds.size.width || parentBounds.size.height != this.parentBounds.size.height) {
            layoutDirty = true;
        }
        this.parentBounds = new Constants.Rect(parentBounds);
    }

    /**
     * The view's rect on screen, as it is now.
     */
    public Constants.Rect getParentBoundsInScreenUpdate() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // This view's screen location with the parent bounds' size.
        return new Constants.Rect(location[0], location[1], parentBounds.size.width, parentBounds.size.height);
    }

    Constants.Rect getContentRectInScreen() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // The page's top-left on screen is the view's location plus the origin: a view at (0, 100)
        // with origin (-50, 20) gives (-50, 120).
        return new Constants.Rect(location[0] + bounds.origin.x, location[1] + bounds.origin.y, bounds.size.width, bounds.size.height);
    }

    /**
     * The area the page takes when not scrolled: its margins and its size at the current zoom.
     */
    public Constants.Rect getScrollLimit() {
        return new Constants.Rect(offsetX, offsetY, bounds.size.width, bounds.size.height);
    }

    public double getScreenFitScale() {
        return screenFitScale;
    }

    public PageDisplay getPageDisplayMode() {
        ReaderSettings settings = getReaderSettings();
        // PageDisplayDefault when there is no page, no settings or no mode.
        return settings != null && settings.getPageDisplay() != null ? settings.getPageDisplay() : PageDisplay.PageDisplayDefault;
    }

    public double getPageHorizontalPadding() {
        return offsetX;
    }

    public double getPageVerticalPadding() {
        return offsetY;
    }

    /**
     * The margins around the page stay the same when zoomed: these give how much less they are
     * than zoomed margins would be.
     */
    public boolean hasHorizontalPaddingOffset() {
        // True when the fitted page leaves side margins.
        return offsetX > 0;
    }

    public double getHorizontalPaddingOffset(double zoom) {
        // Example: offsetX of 40 at zoom 2 gives 40, the extra margin a zoomed page would have
        // had.
        return offsetX * (zoom - 1);
    }

    public boolean hasVerticalPaddingOffset() {
        return offsetY > 0;
    }

    public double getVerticalPaddingOffset(double zoom) {
        return offsetY * (zoom - 1);
    }

    /**
     * Room kept under the page (for a bar over it): the page can scroll up by as much.
     */
    public int getBottomOffset() {
        return bottomOffset;
    }

    public void setBottomOffset(int bottomOffset) {
        // refreshLayout applies the new vertical range at once.
        this.bottomOffset = bottomOffset;
        refreshLayout();
    }

    public void setLayoutDirty(boolean layoutDirty) {
        this.layoutDirty = layoutDirty;
    }

    /**
     * While off, scroll and zoom changes are not told to the elements and listeners; turning it
     * back on tells them.
     */
    public void setUpdatesEnabled(boolean updatesEnabled) {
        this.updatesEnabled = updatesEnabled;
        // Turning updates on refreshes at once; turning them off sends nothing.
        if (updatesEnabled) {
            refreshLayout();
        }
    }

    /**
     * Fits the page in the given rect of the view now.
     */
    public void layoutInRect(Constants.Rect rect) {
        setParentBounds(rect);
        // Without a page only the bounds are kept; the fit waits for setPage.
        if (pageModel != null) {
            layoutContent();
            // Returns once to the page of the spread shown before the configuration change, then
            // forgets it.
            if (pageBeforeConfigurationChange != -1) {
                scrollToPageInSpread(pageBeforeConfigurationChange);
                pageBeforeConfigurationChange = -1;
            }
            // Clamps the restored origin and tells elements and listeners.
            refreshLayout();
        }
    }

    /**
     * The view's rect changed (a sub-layout resized): the page is fitted in it again.
     */
    public void updateBounds(Constants.Rect rect) {
        layoutInRect(rect);
        // Also asks Android for a new layout pass.
        requestLayout();
    }

    /**
     * Fits the page in the parent bounds following the page display mode: fit (the whole page, or
     * one page of a spread), fill (the screen, cropping) or smart fit (the width); then sizes the
     * page and its elements for the screen.
     */
    public void layoutContent() {
        // Nothing to fit without a page or a size; layoutDirty stays as it is.
        if (pageModel == null || parentBounds.isEmpty()) {
            return;
        }
        Constants.Size size = pageModel.getSize();
        double unitWidth = size.width;
        // A spread is fitted by its widest page at the spread's height, so on screen the fit is
        // one page and the spread scrolls between pages.
        if (pageModel instanceof Spread && !((Spread) pageModel).getPages().isEmpty()) {
            unitWidth = 0;
            for (Page page : ((Spread) pageModel).getPages()) {
                unitWidth = Math.max(unitWidth, page.getSize().width);
            }
        }
        // The unit rect: one page's width (the widest page of a spread) by the page height.
        Constants.Rect unit = new Constants.Rect(0, 0, unitWidth, size.height);
        switch (getPageDisplayMode()) {
            case PageDisplayFill:
                // Fill covers both axes and crops the overflowing one.
                fitRectToBounds(unit, parentBounds);
                break;
            case PageDisplaySmartFit:
            case PageDisplaySmartFitCenter:
                // A zero-height restriction makes the height ratio 0, so only the width counts:
                // the page fills the width and scrolls vertically.
                fitRectToBounds(unit, new Constants.Rect(0, 0, parentBounds.size.width, 0));
                break;
            default:
                // Fit may scale the page above its own size.
                fitRectInBounds(unit, parentBounds, true);
                break;
        }
        updateLayoutBounds();
    }

    /**
     * Fits the rect so it covers the bounds (a bound of size 0 is not covered): the screen fit
     * scale is the larger ratio; the margins centre it where it is smaller.
     */
    public void fitRectToBounds(Constants.Rect sourceRect, Constants.Rect restrictionRect) {
        // Example: a 500 x 1000 unit in 1000 x 1500 gives ratios 2 and 1.5, so the scale is 2, the
        // page is 1000 x 2000, and offsetY is 0.
        screenFitScale = Math.max(restrictionRect.size.width / sourceRect.size.width, restrictionRect.size.height / sourceRect.size.height);
        updateOffsets(sourceRect);
    }

    /**
     * Fits the whole rect in the bounds: the screen fit scale is the smaller ratio, at most 1
     * unless maximizeScale; the margins centre it.
     */
    public void fitRectInBounds(Constants.Rect sourceRect, Constants.Rect restrictionRect, boolean maximizeScale) {
        // Same example fitted inside: the scale is 1.5, the page is 750 x 1500, and offsetX is
        // (1000 - 750) / 2 = 125.
        screenFitScale = Math.min(restrictionRect.size.width / sourceRect.size.width, restrictionRect.size.height / sourceRect.size.height);
        if (!maximizeScale) {
            screenFitScale = Math.min(screenFitScale, 1.0);
        }
        updateOffsets(sourceRect);
    }

    private void updateOffsets(Constants.Rect sourceRect) {
        // Margins come from the unit rect, never negative, so a spread wider than the view has no
        // side margin beyond one page's centring.
        offsetX = Math.max(0, (parentBounds.size.width - sourceRect.size.width * screenFitScale) / 2.0);
        offsetY = Math.max(0, (parentBounds.size.height - sourceRect.size.height * screenFitScale) / 2.0);
    }

    /**
     * Sizes the page for the screen fit scale and zoom, and lays its elements out at their frames.
     */
    public void updateLayoutBounds() {
        if (pageModel == null) {
            return;
        }
        // The size comes from the whole page or spread, not from the unit rect.
        bounds.size.width = pageModel.getSize().width * screenFitScale * scale;
        bounds.size.height = pageModel.getSize().height * screenFitScale * scale;
        for (LayoutElement<?> layoutElement : layoutElements) {
            // Each element works out its frame from the container's new size.
            layoutElement.initBounds();
        }
        layoutDirty = false;
        // Clamped before it is applied, so a new size never leaves the page past its edges.
        constrainOrigin();
        applyOrigin();
    }

    /**
     * Called when the content's layout or position changed.
     */
    public void onContentLayoutChanged() {
        if (updatesEnabled) {
            notifyScrollPermits();
            notifyPageReference();
            syncBoundSubLayouts();
        }
    }

    /**
     * Applies the bounds' origin (as an animation or a gesture left it, kept within the page's
     * edges), then tells the elements and listeners.
     */
    public void refreshLayout() {
        // During a transition the origin is applied as set, even past the edges.
        if (transitions == 0) {
            constrainOrigin();
        }
        applyOrigin();
        if (updatesEnabled && !layoutFrozen) {
            updateVisibleArea();
        }
        onContentLayoutChanged();
    }

    /**
     * Lays the page out again (settings changed).
     */
    public void refresh() {
        layoutContent();
        refreshLayout();
    }

    /**
     * Back to the fitted page, on the page of the spread shown.
     */
    public void reset() {
        int pageIndex = getCurrentPageIndexInSpread();
        animationsManager.stopAllAnimations();
        // The page index is read before setScale, which zooms about the view's middle and
        // refreshes, so the spread comes back to the page it showed.
        setScale(1.0);
        scrollToPageInSpread(pageIndex);
        refreshLayout();
    }

    /**
     * Remembers the page of the spread shown, to show it again once laid out for the new
     * configuration.
     */
    public void prepareConfigurationChange() {
        // Only a spread keeps a page to return to.
        pageBeforeConfigurationChange = pageModel instanceof Spread ? getCurrentPageIndexInSpread() : -1;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero and unchanged sizes are ignored; a new size marks the layout dirty for onLayout.
        if (w != 0 && h != 0 && (w != parentBounds.size.width || h != parentBounds.size.height)) {
            setParentBounds(new Constants.Rect(0, 0, w, h));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Fits again before the children are laid out, unless the pager froze the layout or there
        // is nothing to fit.
        if (layoutDirty && !layoutFrozen && pageModel != null && !parentBounds.isEmpty()) {
            layoutContent();
            refreshLayout();
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * The origin's range on an axis: up to the margin on the start side, down to the margin past
     * the end; a page smaller than that is centred.
     */
    private double[] originRange(double viewLength, double contentLength, double margin, double extra) {
        // Example: view 1000, content 2000, margin 0 gives the range [-1000, 0]. View 1000,
        // content 500, margin 0 gives min 500 above max 0, so both become 250, which centres the
        // page.
        double max = margin;
        double min = viewLength - contentLength - margin - extra;
        if (min > max) {
            min = max = (viewLength - contentLength) / 2.0;
        }
        return new double[] { min, max };
    }

    private double[] horizontalRange() {
        return originRange(parentBounds.size.width, bounds.size.width, offsetX, 0);
    }

    private double[] verticalRange() {
        // bottomOffset lowers the minimum, so the page can scroll up that much more.
        return originRange(parentBounds.size.height, bounds.size.height, offsetY, bottomOffset);
    }

    private void constrainOrigin() {
        double[] h = horizontalRange();
        double[] v = verticalRange();
        // Clamps each axis into [min, max].
        bounds.origin.x = Math.max(h[0], Math.min(h[1], bounds.origin.x));
        bounds.origin.y = Math.max(v[0], Math.min(v[1], bounds.origin.y));
    }

    /**
     * The origin is the content's offset in the view, shown by scrolling the view the other way.
     */
    private void applyOrigin() {
        // Scrolling this view by the negated origin moves every child, the background and the
        // elements, together; positions are rounded to whole pixels.
        scrollTo((int) Math.round(-bounds.origin.x), (int) Math.round(-bounds.origin.y));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) backgroundView.getLayoutParams();
        // Layout params change only when the size changes, so a plain scroll requests no layout.
        if (params.width != (int) bounds.size.width || params.height != (int) bounds.size.height) {
            params.width = (int) bounds.size.width;
            params.height = (int) bounds.size.height;
            backgroundView.setLayoutParams(params);
        }
    }

    private void placeOnEdge(PageDirection direction) {
        if (pageModel == null) {
            return;
        }
        // The size is computed here too, because placeOnEdge can run before updateLayoutBounds.
        bounds.size.width = pageModel.getSize().width * screenFitScale * scale;
        bounds.size.height = pageModel.getSize().height * screenFitScale * scale;
        double[] h = horizontalRange();
        double[] v = verticalRange();
        // RIGHT shows the page's right end at its top; BOTTOM its left end at its bottom; any
        // other side but NONE its left end at its top. NONE keeps the origin.
        if (direction == PageDirection.RIGHT) {
            bounds.origin.x = h[0];
            bounds.origin.y = v[1];
        } else if (direction == PageDirection.BOTTOM) {
            bounds.origin.x = h[1];
            bounds.origin.y = v[0];
        } else if (direction != PageDirection.NONE) {
            bounds.origin.x = h[1];
            bounds.origin.y = v[1];
        }
    }

    // ########################################################################
    // Spreads
    // ########################################################################

    /**
     * The page of the spread under the middle of the view (the page of the zoom's target while a
     * zoom to a rect runs); 0 for a single page.
     */
    public int getCurrentPageIndexInSpread() {
        // A single page, or an empty spread, is page 0.
        if (!(pageModel instanceof Spread) || ((Spread) pageModel).getPages().isEmpty()) {
            return 0;
        }
        // The view's middle in content pixels; dividing by the full scale gives spread units.
        double centerX = parentBounds.size.width / 2.0 - bounds.origin.x;
        if (zoomTargetRect != null) {
            centerX = zoomTargetRect.getCenter().x;
        }
        return pageIndexAt(centerX / (screenFitScale * scale));
    }

    /**
     * Same as getCurrentPageIndexInSpread.
     */
    public int getCurrentPageIndex() {
        return getCurrentPageIndexInSpread();
    }

    private int pageIndexAt(double x) {
        Spread spread = (Spread) pageModel;
        int count = spread.getPages().size();
        for (int i = 0; i < count; i++) {
            // Returns the first page whose right edge is past x; for example, with two 600-wide
            // pages x = 700 gives 1. Past the last page, the last page is returned.
            if (x < spread.getXPositionForPage(i) + spread.getPages().get(i).getSize().width) {
                return i;
            }
        }
        return count - 1;
    }

    /**
     * The page of the spread the rect (in screen units of the page) is on, from its middle; 0 when
     * the page is not a spread.
     */
    public int getPageIndexInSpread(Constants.Rect rect, Page page) {
        // Only the spread this container shows is answered; any other page gives 0.
        if (!(page instanceof Spread) || ((Spread) page).getPages().isEmpty() || page != pageModel) {
            return 0;
        }
        return pageIndexAt(rect.getCenter().x / (screenFitScale * scale));
    }

    /**
     * The rect of a page of the spread, in screen units of the page (the whole page when not a
     * spread).
     */
    public Constants.Rect getPageRect(int pageIndexInSpread) {
        // Spread units to screen pixels at the current fit and zoom.
        double factor = screenFitScale * scale;
        if (pageModel instanceof Spread && pageIndexInSpread >= 0 && pageIndexInSpread < ((Spread) pageModel).getPages().size()) {
            Spread spread = (Spread) pageModel;
            Page page = spread.getPages().get(pageIndexInSpread);
            return new Constants.Rect(spread.getXPositionForPage(pageIndexInSpread) * factor, 0, page.getSize().width * factor,
                    page.getSize().height * factor);
        }
        // An out-of-range index, or a page that is not a spread, gives the whole page.
        return new Constants.Rect(0, 0, bounds.size.width, bounds.size.height);
    }

    /**
     * The rect of the page of the spread shown, as shares (0 to 1) of the spread's size.
     */
    public Constants.Rect getRelativeCurrentPageBoundsInSpread() {
        Constants.Rect pageRect = getPageRect(getCurrentPageIndexInSpread());
        // An unsized page gives the whole rect.
        if (bounds.size.width <= 0 || bounds.size.height <= 0) {
            return new Constants.Rect(0, 0, 1, 1);
        }
        // Example: in a 1200-wide spread, a second page at 600 with width 600 gives x 0.5 and
        // width 0.5.
        return new Constants.Rect(pageRect.origin.x / bounds.size.width, pageRect.origin.y / bounds.size.height,
                pageRect.size.width / bounds.size.width, pageRect.size.height / bounds.size.height);
    }

    /**
     * Scrolls to a page of the spread (centred, or at its start when wider than the view), animated
     * or at once; the listener is told when done.
     */
    public void scrollToPage(int pageIndexInSpread, AnimationMultipleListener listener, boolean animate) {
        double[] target = pageOrigin(pageIndexInSpread);
        if (animate) {
            animationsManager.setListener(listener);
            // The animator moves the page; the listener is handed to it.
            animationsManager.animateToOffset((float) target[0], (float) target[1]);
        } else {
            animationsManager.stopAllAnimations();
            // At once: the origin is set and refreshed, then the listener is told.
            bounds.origin.x = target[0];
            bounds.origin.y = target[1];
            refreshLayout();
            if (listener != null) {
                listener.onAnimationMultipleEnded(animationsManager);
            }
        }
    }

    private void scrollToPageInSpread(int pageIndexInSpread) {
        // No refresh here: callers refresh once all the state is set.
        double[] target = pageOrigin(pageIndexInSpread);
        bounds.origin.x = target[0];
        bounds.origin.y = target[1];
    }

    private double[] pageOrigin(int pageIndexInSpread) {
        Constants.Rect pageRect = getPageRect(pageIndexInSpread);
        // A page narrower than the view is centred, a wider one starts at its left edge. Example:
        // a page at 600, 600 wide, in a 1000 view gives -600 + 200 = -400, then clamped to the
        // range.
        double x = -pageRect.origin.x + Math.max(0, (parentBounds.size.width - pageRect.size.width) / 2.0);
        double[] h = horizontalRange();
        // The vertical origin stays as it is.
        return new double[] { Math.max(h[0], Math.min(h[1], x)), bounds.origin.y };
    }

    public boolean isSnapToPageEnabled() {
        ReaderSettings settings = getReaderSettings();
        return pageModel instanceof Spread && settings != null && settings.isSnapActivated();
    }

    /**
     * Zoomed in, the content scrolls freely instead of page by page.
     */
    public boolean isScrollUnlocked() {
        // Any zoom above fitted unlocks free scrolling.
        return scale > 1.0;
    }

    /**
     * A spread that snaps to its pages and is not zoomed moves page by page.
     */
    public boolean isPagingEnabled() {
        return isSnapToPageEnabled() && !isScrollUnlocked();
    }

    /**
     * Scrolls so that the marker (an element of this page) starts the view.
     */
    public void scrollToMarker(LayoutElement<?> marker) {
        // The negated frame origin of the marker becomes the target origin, so its top-left comes
        // to the view's top-left.
        animationsManager.animateToOffset((float) -marker.getBounds().origin.x, (float) -marker.getBounds().origin.y);
    }

    /**
     * Scrolls to the page's marker of that name.
     */
    public void goToAnchor(String anchorName) {
        for (LayoutElement<?> layoutElement : layoutElements) {
            LayoutElementDescription description = layoutElement.getLayoutElementDescription();
            // The first marker with that name wins; a null name or no match does nothing.
            if (description instanceof LEMarkerDescription && anchorName != null
                    && anchorName.equals(((LEMarkerDescription) description).getMarkerName())) {
                scrollToMarker(layoutElement);
                return;
            }
        }
    }

    /**
     * Scrolls the content by that much from its start (a saved scroll).
     */
    public void scrollToX(int x) {
        // The value is an origin, usually zero or negative; refreshLayout clamps it to the range.
        bounds.origin.x = x;
        refreshLayout();
    }

    public void scrollToY(int y) {
        bounds.origin.y = y;
        refreshLayout();
    }

    private void syncBoundSubLayouts() {
        // Blocks re-entry while a bound container's refresh runs its own sync back to this one.
        if (boundSubLayouts.isEmpty() || syncingSubLayouts) {
            return;
        }
        syncingSubLayouts = true;
        double[] v = verticalRange();
        double[] h = horizontalRange();
        // A share of 0 is the range's max (the start) and 1 its min (the end): range [-1000, 0]
        // with origin -250 gives 0.25. A single-value range gives 0.
        double shareY = v[1] > v[0] ? (v[1] - bounds.origin.y) / (v[1] - v[0]) : 0;
        double shareX = h[1] > h[0] ? (h[1] - bounds.origin.x) / (h[1] - h[0]) : 0;
        for (LayoutElement<?> subLayout : boundSubLayouts) {
            LayoutContainer bound = findContainer(subLayout);
            if (bound != null && bound != this) {
                double[] bv = bound.verticalRange();
                double[] bh = bound.horizontalRange();
                // The same share is set within the bound container's own range.
                bound.bounds.origin.x = bh[1] - shareX * (bh[1] - bh[0]);
                bound.bounds.origin.y = bv[1] - shareY * (bv[1] - bv[0]);
                bound.refreshLayout();
            }
        }
        syncingSubLayouts = false;
    }

    /**
     * Depth first: the view itself, then each child in order; the first container found wins.
     */
    private static LayoutContainer findContainer(View view) {
        if (view instanceof LayoutContainer) {
            return (LayoutContainer) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                LayoutContainer found = findContainer(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ########################################################################
    // Zoom
    // ########################################################################

    public double getScale() {
        return scale;
    }

    /**
     * The most the page may be zoomed: the reader settings' zoom max, at least 1.
     */
    public double getMaxScale() {
        ReaderSettings settings = getReaderSettings();
        // Settings below 1 are raised to 1, and a page without settings cannot zoom.
        return settings != null ? Math.max(1.0, settings.getZoomMax()) : 1.0;
    }

    public double getZoomMax() {
        return getMaxScale();
    }

    public boolean isZoomEnabled() {
        // The page must allow scaling and the zoom max must be above 1.
        return pageModel != null && pageModel.isScaleAutorized() && getMaxScale() > 1.0;
    }

    /**
     * The factor to apply to the current scale so it stays between 1 and the zoom max.
     */
    public double constrainScale(double factor) {
        // Example: scale 2, factor 3, max 4 gives a target of 4, so the result is 2.
        double target = Math.max(1.0, Math.min(getMaxScale(), scale * factor));
        return target / scale;
    }

    /**
     * Zooms about the middle of the view.
     */
    public void setScale(double newScale) {
        setScale(newScale, parentBounds.size.width / 2.0, parentBounds.size.height / 2.0);
    }

    /**
     * Zooms keeping the point (in the view) where it is.
     */
    public void setScale(double newScale, double focusX, double focusY) {
        setScale(newScale, focusX, focusY, true, true);
    }

    /**
     * Zooms keeping the point (in the view) where it is; constrain keeps the origin within the
     * page's edges, refresh tells the elements and listeners.
     */
    public void setScale(double newScale, double focusX, double focusY, boolean constrain, boolean refresh) {
        if (pageModel == null || newScale <= 0) {
            // Without a page only a positive scale is stored; a zero or negative scale changes
            // nothing.
            scale = newScale > 0 ? newScale : scale;
            return;
        }
        double factor = newScale / scale;
        // Keeps the focus point fixed: focus 500, origin 0 and factor 2 give origin -500, so
        // content at 500 stays under 500.
        bounds.origin.x = focusX - (focusX - bounds.origin.x) * factor;
        bounds.origin.y = focusY - (focusY - bounds.origin.y) * factor;
        applyScaleToContent(newScale);
        if (constrain) {
            constrainOrigin();
        }
        if (refresh) {
            refreshLayout();
        } else {
            // Without refresh the origin is still applied, but elements and listeners are not
            // told.
            applyOrigin();
        }
    }

    /**
     * Zooms keeping the origin as it is (a zoom animation has just set it).
     */
    public void setScaleFromOrigin(double newScale) {
        applyScaleToContent(newScale);
        refreshLayout();
    }

    private void applyScaleToContent(double newScale) {
        double factor = newScale / scale;
        scale = newScale;
        bounds.size.width = pageModel.getSize().width * screenFitScale * scale;
        bounds.size.height = pageModel.getSize().height * screenFitScale * scale;
        // Elements rescale by the ratio between the new and old scale, not by the absolute scale.
        if (factor != 1.0) {
            for (LayoutElement<?> layoutElement : layoutElements) {
                layoutElement.setFactorScale(factor);
            }
        }
    }

    /**
     * A pinch step: zooms by the factor about the focus (in the event well), within 1 and the zoom
     * max when constrained.
     *
     * @return false when the scale could not change (at a limit).
     */
    public boolean applyScale(float factor, float focusX, float focusY, boolean constrain) {
        double newScale = scale * factor;
        if (constrain) {
            // Clamped between 1 and the zoom max, so at a limit the scale may not change.
            newScale = Math.max(1.0, Math.min(getMaxScale(), newScale));
        }
        // Unchanged scale: nothing moves and the caller learns the pinch hit a limit.
        if (newScale == scale) {
            return false;
        }
        int[] wellLocation = new int[2];
        int[] location = new int[2];
        EventWellLayout.forContext(getContext()).getLocationOnScreen(wellLocation);
        getLocationOnScreen(location);
        // The focus moves from event well coordinates to this view's by the difference of their
        // screen locations.
        setScale(newScale, focusX + wellLocation[0] - location[0], focusY + wellLocation[1] - location[1], constrain, true);
        return true;
    }

    /**
     * The rect (shares of the page's size) in screen units of the page at that zoom.
     */
    public Constants.Rect computeZoomRect(Constants.Rect rect, double zoom) {
        // Example: x 0.5 on a 600-wide page at fit 1.5 and zoom 2 gives 0.5 * 600 * 3 = 900.
        double factor = screenFitScale * zoom;
        Constants.Size size = getOriginalSize();
        return new Constants.Rect(rect.origin.x * size.width * factor, rect.origin.y * size.height * factor, rect.size.width * size.width * factor,
                rect.size.height * size.height * factor);
    }

    /**
     * The rect a running zoom goes to, or null once it ended.
     */
    public void setZoomTargetRect(Constants.Rect zoomTargetRect) {
        this.zoomTargetRect = zoomTargetRect;
    }

    /**
     * A zoom animation starts: scroll animations stop.
     */
    public void prepareZoom() {
        animationsManager.stopFlingAnimation();
        animationsManager.stopSettleAnimation();
        animationsManager.stopPageSwipe();
    }

    /**
     * A zoom back to the page shown starts: the page is kept to settle on it.
     */
    public void prepareZoomToPage() {
        prepareZoom();
        // Read after scroll animations stop, so the page is taken where the page now rests.
        pageBeforeZoom = getCurrentPageIndexInSpread();
    }

    /**
     * A zoom transition from (startX, startY) at startZoom to (endX, endY) at endZoom starts: the
     * scroll animations stop.
     */
    public void startZoomTransition(double startX, double startY, double endX, double endY, double startZoom, double endZoom) {
        // The positions and zooms are not used here.
        prepareZoom();
    }

    /**
     * Transitions nest; while one runs the origin is applied as given, and when the last ends the
     * page is brought back within its edges.
     */
    public void beginTransition() {
        transitions++;
    }

    public void endTransition() {
        // Extra ends never take the depth below 0.
        if (transitions > 0) {
            transitions--;
        }
        if (transitions == 0) {
            refreshLayout();
        }
    }

    // ########################################################################
    // Scroll and gestures
    // ########################################################################

    /**
     * Whether the content can still move the way the finger goes (Left: the finger goes left, the
     * content shows more of its right side).
     */
    public boolean canScroll(Direction direction) {
        double[] h = horizontalRange();
        double[] v = verticalRange();
        // A half-pixel tolerance, so rounding leaves no false scroll permit.
        double epsilon = 0.5;
        if (direction == Direction.Left) {
            // Left: the origin can still fall toward the range's min.
            return bounds.origin.x > h[0] + epsilon;
        } else if (direction == Direction.Right) {
            return bounds.origin.x < h[1] - epsilon;
        } else if (direction == Direction.Top) {
            return bounds.origin.y > v[0] + epsilon;
        } else if (direction == Direction.Bottom) {
            return bounds.origin.y < v[1] - epsilon;
        }
        return false;
    }

    /**
     * Scrolls by a scroll gesture's distance (positive: the finger went left), stopping at the
     * page's edges.
     *
     * @return false when the content could not move.
     */
    public boolean scrollHorizontallyBy(float distance) {
        double[] h = horizontalRange();
        // A positive distance lowers the origin: origin -100, distance 50 and range [-1000, 0]
        // give -150.
        double x = Math.max(h[0], Math.min(h[1], bounds.origin.x - distance));
        // Moves under 0.01 px count as none.
        boolean moved = Math.abs(x - bounds.origin.x) > 0.01;
        bounds.origin.x = x;
        // Refreshes even when the page did not move.
        refreshLayout();
        return moved;
    }

    public boolean scrollVerticallyBy(float distance) {
        double[] v = verticalRange();
        double y = Math.max(v[0], Math.min(v[1], bounds.origin.y - distance));
        boolean moved = Math.abs(y - bounds.origin.y) > 0.01;
        bounds.origin.y = y;
        refreshLayout();
        return moved;
    }

    public void beginInteraction() {
        interacting = true;
    }

    /**
     * The finger is up: the elements and listeners are told where the page now is.
     */
    public void endInteraction() {
        if (interacting) {
            interacting = false;
            refreshLayout();
        }
    }

    /**
     * Tells the elements which part of the page (in screen units of the page) the view shows.
     */
    public void updateVisibleArea() {
        // The view's rect in content pixels, cut to the page: origin (-200, 0), view 1000 x 1500
        // and page 2000 x 1500 give (200, 0, 1000, 1500).
        Constants.Rect visible = new Constants.Rect(-bounds.origin.x, -bounds.origin.y, parentBounds.size.width, parentBounds.size.height);
        visible.intersect(new Constants.Rect(0, 0, bounds.size.width, bounds.size.height));
        for (LayoutElement<?> layoutElement : layoutElements) {
            layoutElement.onParentVisibleRectChange(visible, parentBounds);
        }
    }

    public void dispatchBeginGesture(final GestureType type, final Direction direction, Constants.Point screenPoint) {
        // Copied, so listeners see the point as it was at the start.
        final Constants.Point point = new Constants.Point(screenPoint.x, screenPoint.y);
        DispatchListenersManager.getInstance().perform(new DispatchEvent<CatchGestureListener>(CatchGestureListener.class) {
            @Override
            public void dispatch(CatchGestureListener listener) {
                listener.onCatchBeginGesture(LayoutContainer.this, type, direction, point);
            }
        });
    }

    public void dispatchEndGesture(final GestureType type, final Direction direction) {
        DispatchListenersManager.getInstance().perform(new DispatchEvent<CatchGestureListener>(CatchGestureListener.class) {
            @Override
            public void dispatch(CatchGestureListener listener) {
                listener.onCatchEndGesture(LayoutContainer.this, type, direction);
            }
        });
    }

    /**
     * A pinch ended: the page is brought back within its edges.
     */
    public void onScaleEnd() {
        // refreshLayout clamps the origin unless a transition is running.
        refreshLayout();
    }

    /**
     * A drag ended: a spread that moves page by page settles on a page.
     */
    public void onScrollEnd(GestureType type, Direction direction) {
        // Flings are left alone; other drags ask the animator to swipe to a page in the drag's
        // direction.
        if (type != GestureType.Fling && isPagingEnabled()) {
            animationsManager.swipePage(0, 0, direction);
        }
    }

    /**
     * Nothing in the page depends on which gesture ended last.
     */
    public void onGestureEnd(GestureType type) {
    }

    public void setCurrentGesture(GestureType type) {
    }

    public void onAnimationStarted() {
    }

    /**
     * An animation ended: a spread that moves page by page shows the page it stopped on whole.
     */
    public void onAnimationFinished() {
        // Only when no page swipe is still running: the page under the middle is aligned at once.
        if (isPagingEnabled() && !animationsManager.isPageSwipeRunning()) {
            scrollToPageInSpread(getCurrentPageIndexInSpread());
            refreshLayout();
        }
    }

    /**
     * A zoom or settle ended: the page is brought back within its edges; after a zoom back to a
     * page, on that page.
     */
    public void onAnimationSettled() {
        // Returns to the remembered page only when the zoom ended at 1 or below.
        if (pageBeforeZoom != -1 && !isScrollUnlocked()) {
            scrollToPageInSpread(pageBeforeZoom);
        }
        pageBeforeZoom = -1;
        // Clamped even while a transition runs, unlike refreshLayout.
        constrainOrigin();
        applyOrigin();
        onContentLayoutChanged();
    }

    // ########################################################################
    // Notifications
    // ########################################################################

    private void notifyScrollPermits() {
        // Without a listener nothing is computed, and scrollPermitsKnown stays as it is.
        if (scrollPermitListener == null) {
            return;
        }
        boolean[] permits = { canScroll(Direction.Right), canScroll(Direction.Bottom), canScroll(Direction.Left), canScroll(Direction.Top) };
        // Right and Bottom are the finger's way: the content can show more of its left and top.
        if (!scrollPermitsKnown || permits[0] != scrollPermits[0]) {
            scrollPermitListener.onCanScrollLeft(permits[0]);
        }
        if (!scrollPermitsKnown || permits[1] != scrollPermits[1]) {
            scrollPermitListener.onCanScrollTop(permits[1]);
        }
        if (!scrollPermitsKnown || permits[2] != scrollPermits[2]) {
            scrollPermitListener.onCanScrollRight(permits[2]);
        }
        if (!scrollPermitsKnown || permits[3] != scrollPermits[3]) {
            scrollPermitListener.onCanScrollBottom(permits[3]);
        }
        // Kept for the next comparison.
        System.arraycopy(permits, 0, scrollPermits, 0, 4);
        scrollPermitsKnown = true;
    }

    private void notifyPageReference() {
        int pageIndex = getCurrentPageIndexInSpread();
        if (pageIndex != lastPageIndexInSpread) {
            // Stored before dispatch, so a refresh run by a listener does not resend the same
            // index.
            lastPageIndexInSpread = pageIndex;
            DispatchListenersManager.getInstance().perform(new DispatchEvent<PageReferenceListener>(PageReferenceListener.class) {
                @Override
                public void dispatch(PageReferenceListener listener) {
                    listener.onPageReferenceChanged(LayoutContainer.this);
                }
            });
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children, over the page, only in debug mode with a rect set; the paint
        // is made on first use.
        if (EngineSettings.debugEnabled && debugReadingMotion != null) {
            if (debugPaint == null) {
                debugPaint = new Paint();
                debugPaint.setStyle(Paint.Style.STROKE);
                debugPaint.setColor(Color.RED);
                debugPaint.setStrokeWidth(2);
            }
            // The canvas carries the view's scroll, so the rect is drawn in content coordinates.
            canvas.drawRect(debugReadingMotion.toRectF(), debugPaint);
        }
    }
}

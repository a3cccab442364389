/*
 * Hosts a sub-layout of one or more pages inside a layout element, showing several pages through a
 * swipe Pager fed by a LayoutPagerAdapter, or exactly one page through a single
 * SubLayoutPagerPage. onPreload must run first: it fills the page list, picks the view in use,
 * stores it in currentView and optionally builds prev/next arrows. The other lifecycle callbacks
 * branch on the page count and forward to that view. contentIndex tracks the displayed page;
 * changeContentIndex fades the view out before the pager jumps, and the pager reports back through
 * isAtIndex, which rewires gesture handlers, updates the arrows and notifies
 * ContentIndexListeners. Scroll-permit callbacks from the current container also show or hide the
 * arrows, while the load callbacks fade the view back in.
 */
package com.ralvavan.dp.reader.layoutelements.sublayout;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.engine.navigation.ContentIndexController;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.LayoutPagerControl;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.engine.navigation.PageDirection;
import com.ralvavan.dp.reader.engine.navigation.PagerType;
import com.ralvavan.dp.reader.engine.navigation.SubLayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.SubLayoutPagerPage;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.layoutelements.visitor.LayoutElementVisitor;
import com.ralvavan.dp.reader.layoutelements.visitor.SubLayoutVisitor;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutDescription;
import com.ralvavan.dp.reader.model.layoutelements.states.LESubLayoutState;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.dp.reader.model.locations.AnchorLocation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.widget.pager.LayoutPagerAdapter;
import com.ralvavan.dp.reader.widget.pager.elastic.ElasticScroller;
import com.ralvavan.utils.EventListenerList;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.animation.FadeAnimator;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Map;

/**
 * Serves four listener roles: scroll permits drive the arrows, layout and model load reports
 * trigger the fade-in, and ContentIndexController exposes page navigation.
 */
public class LESubLayout extends LayoutElement<LESubLayoutDescription> implements LayoutContainer.ScrollPermitListener, LayoutContainer.LayoutLoadListener, LayoutPagerControl.ModelLoadListener, ContentIndexController {

    /**
     * Registry of ContentIndexListeners; onUnload drops all of them, and the one-shot listeners
     * added by scrollToAnchor remove themselves on their first notification.
     */
    private EventListenerList listeners = new EventListenerList();
    /**
     * Aggregates the gesture handlers of whatever content is current; handlers are added and
     * removed as pages change, and getEventWellListener returns this object.
     */
    protected SubLayoutEventWellListener eventWell;
    /**
     * -1 before onPreload and after onDestroy, 0 after onUnload, otherwise the index into pages of
     * the displayed page.
     */
    private int contentIndex = -1;

    private Pager pager;
    private SubLayoutPagerPage singlePage;
    /**
     * The same list object is handed to pagerAdapter in initPager and is refilled in place by
     * onPreload, never replaced; it stays empty in single-page mode.
     */
    private List<Page> pages;
    private LayoutPagerAdapter pagerAdapter;

    /**
     * While true, changeContentIndex ignores new requests; it is set when a change starts and
     * cleared 300 ms later by unlockRunnable, whether or not the fade has finished.
     */
    private boolean changingContent;

    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;

    /**
     * Either pager or singlePage once onPreload has attached one of them, else null; it is the
     * view the fade animations act on.
     */
    private View currentView;

    /* SubLayout toggle arrow */
    boolean startEdgeReached = false, endEdgeReached = false;
    /**
     * Posted 300 ms after a page change starts, to release the changingContent lock.
     */
    Runnable unlockRunnable = new Runnable() {

        @Override
        public void run() {
            changingContent = false;
        }
    };

    /**
     * Posted 3 s after a fade-out, so the content reappears even if no load callback calls
     * fadeInCurrentView first.
     */
    private Runnable showViewRunnable = new Runnable() {
        @Override
        public void run() {
            fadeInCurrentView();
        }
    };
    private FadeAnimator nextArrowFader;
    private FadeAnimator prevArrowFader;

    /**
     * Created only when arrows are shown and a content view exists, so every use checks for null.
     */
    private ImageView nextArrow;
    private ImageView prevArrow;

    /**
     * Natural pixel size of each arrow drawable; setFactorScale scales from it and onUnload
     * restores it.
     */
    private Constants.Size nextArrowSize;
    private Constants.Size prevArrowSize;

    /**
     * contentIndex stays -1 until onPreload chooses a starting page.
     */
    public LESubLayout(Context context) {
        super(context);
        currentView = null;
        contentIndex = -1;
        initPager();
    }

    /**
     * Builds both the single-page view and the pager once; neither becomes a child until onPreload
     * picks one by page count.
     */
    protected void initPager() {

        this.setBackgroundColor(Color.TRANSPARENT);

        singlePage = new SubLayoutPagerPage(getContext());
        singlePage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The single page reports finished loading to onFinishedLELoading, which fades the content
        // in.
        singlePage.getLayoutContainer().setLayoutLoadListener(this);

        // Starts in swipe navigation; onPreload may reinitialize it with NONE when the description
        // asks for page navigation mode -1.
        pager = new Pager(getContext(), AVEDocument.NavigationModeType.SWIPE);
        pager.applyElasticMode(ElasticScroller.ElasticMode.ELLASTICONCE);
        pager.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        pager.setPagerType(PagerType.PagerPages);
        pager.setVisibility(View.VISIBLE);
        pager.setBackgroundColor(Color.TRANSPARENT);
        pager.setMarginViews(0);

        pager.setSnapEnableWhenScaled(false);

        pages = new ArrayList<Page>();
        // The adapter is only attached to the pager inside onPreload's setupPager step.
        pagerAdapter = new LayoutPagerAdapter(getContext(), pages);

        eventWell = new SubLayoutEventWellListener(this);

    }

    /**
     * Both fades last 200 ms; fillAfter keeps the final alpha, so a faded-out view stays
     * transparent until the next fade-in runs.
     */
    @Override
    protected void buildAnimations() {
        super.buildAnimations();
        fadeInAnimation = new AlphaAnimation(0f, 1f);
        fadeInAnimation.setDuration(200L);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setInterpolator(new DecelerateInterpolator());

        fadeOutAnimation = new AlphaAnimation(1f, 0f);
        fadeOutAnimation.setDuration(200L);
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
    }

    @Override
    public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription) {
        super.setLayoutElementDescription(layoutElementDescription);
    }

    /**
     * Null listeners are ignored.
     */
    public void addContentIndexListener(ContentIndexListener listener) {
        if (listener != null) {
            listeners.add(ContentIndexListener.class, listener);
        }
    }

    /**
     * @return true if there is more than one page, false otherwise.
     */
    public boolean hasMultiplePages() {
        // Both page-count checks read the description's pages, not the pages field; with zero
        // pages both are false, so the lifecycle methods leave the content untouched.
        return _layoutElementDescription.getPages().size() > 1;
    }

    /**
     * @return true if there is only one page, false otherwise.
     */
    public boolean hasSinglePage() {
        return _layoutElementDescription.getPages().size() == 1;
    }

    /**
     * Scans pages in order and returns the index of the first page holding a marker with this
     * name; returns 0 when the name or page list is null or no marker matches. Example: markers
     * named "intro" on pages 1 and 3 give 1.
     */
    public int pageIndexForMarker(String markerName) {
        int pageIndex = 0;
        List<Page> pages = _layoutElementDescription.getPages();
        if (markerName != null && pages != null) {
            boolean found = false;
            for (Page currentPage : pages) {
                for (LayoutElementDescription currentLED : currentPage.getLayoutElements()) {
                    if (currentLED instanceof LEMarkerDescription) {
                        if (((LEMarkerDescription) currentLED).getMarkerName().equals(markerName)) {
                            pageIndex = pages.indexOf(currentPage);
                            found = true;
                            // This break only leaves the inner loop; the found flag ends the outer
                            // one.
                            break;
                        }
                    }
                }
                if (found) {
                    break;
                }
            }
        }
        return pageIndex;
    }

    @Override
    public void onPreload() {
        // Resolves the starting page first, because setupPager below jumps to contentIndex.
        final ReaderLocation startLocation = getLayoutElementDescription().getStartLocation();
        // location type 0 is a page position, 1 is an anchor
        if (startLocation != null && startLocation.getLocationType() == 0) {
            // Clamps to the last page, e.g. numSection 5 with 3 pages gives contentIndex 2.
            int pageNum = Math.min(_layoutElementDescription.getPages().size() - 1, ((PagePositionLocation) startLocation).getNumSection());
            contentIndex = pageNum;
        } else if (startLocation != null && startLocation.getLocationType() == 1) {
            contentIndex = pageIndexForMarker(((AnchorLocation) startLocation).getAnchorName());
        } else {
            contentIndex = 0;
        }

        this.setBackgroundColor(_layoutElementDescription.getBackgroundColor());
        //remove previous view if any
        currentView = null;
        this.removeAllViews();
        pages.clear();

        // Scaling is allowed only when the scroll direction is non-zero and the scale gesture is
        // enabled; the result is applied to every page.
        boolean scaleActivated = getLayoutElementDescription().getScrollDirection() != 0 && getLayoutElementDescription().isScaleGestureEnable();

        for (Page page : _layoutElementDescription.getPages()) {
            page.autorizeScale(scaleActivated);
        }

        if (hasMultiplePages()) {
            // Loading stays off until onStart turns it back on.
            pager.setLoadingEnabled(false);
            if (getLayoutElementDescription().getPageNavigationMode() == -1) {
                pager.initialize(AVEDocument.NavigationModeType.NONE);
            }
            pages.addAll(_layoutElementDescription.getPages());
            pager.setOrientation(_layoutElementDescription.isVertical() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            pager.setInversedReading((_layoutElementDescription.isFlipped()));
            pager.setScrollBarEnabled(_layoutElementDescription.isScrollBarShown());
            // Registered here so index reports during setup reach isAtIndex; onLoad registers
            // again after onUnload removed it.
            pager.addIndexListener(this);
            // Sets the adapter, loads the pages around 0, jumps to contentIndex without animation
            // and hides the pager, in one step run through SafeHandler.
            Runnable setupPager = new Runnable() {
                @Override
                public void run() {
                    pager.setAdapter(pagerAdapter, false);
                    pager.loadPagesAround(0);
                    pager.setCurrentScreen(contentIndex, false);
                    // Hidden so fadeInCurrentView, which only acts on INVISIBLE views, can later
                    // fade it in.
                    pager.setVisibility(View.INVISIBLE);
                }
            };
            SafeHandler.getInstance().postAndWait(setupPager);
            // Model loads of the current page reach onModelLoaded, which fades the content in.
            pager.getCurrentLayoutPager().setLayoutPagerLoadListener(this);
            pager.preloadAdjacentLayouts();
            currentView = pager;
        } else if (hasSinglePage() && _layoutElementDescription.getPages().size() > 0) {

            // The single page's handler is added here and again in onLoad, since onUnload removes
            // it.
            eventWell.addHandler(singlePage.getLayoutContainer().getEventWellListener(), false);
            singlePage.setPage(_layoutElementDescription.getPages().get(0));
            singlePage.preloadLayout(PageDirection.LEFT);
            singlePage.setShowScrollBar(_layoutElementDescription.isScrollBarShown());

            Runnable hidePager = new Runnable() {
                @Override
                public void run() {
                    singlePage.setVisibility(View.INVISIBLE);
                }
            };
            // Hidden for the same reason as the pager: the later fade-in reveals it.
            SafeHandler.getInstance().postAndWait(hidePager);
            currentView = singlePage;
        }

        // An injected state is applied once and then cleared, so a later preload does not apply it
        // again.
        if (_layoutElementDescription.getInjectedState() != null) {
            restoreInstanceState(_layoutElementDescription.getInjectedState());
            _layoutElementDescription.injectState(null);
        }

        if (currentView != null) {
            // Content is added before the arrows so the arrows come later in child order, above
            // the content.
            addView(currentView);

            if (_layoutElementDescription.isArrowsShown()) {
                createArrows();
            }
        }

        // In single-page mode the page's scroll permits drive the arrows; in multi-page mode
        // isAtIndex registers each current container instead.
        if (_layoutElementDescription.isArrowsShown()) {
            singlePage.setOnLayoutContainerScrollPermit(this);
        }

        if (startLocation != null) {
            if (startLocation.getLocationType() == 1 && getCurrentLayoutContainer() != null) {
                // Posted so the anchor jump runs after this preload pass returns.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getCurrentLayoutContainer().goToAnchor(((AnchorLocation) startLocation).getAnchorName());
                    }
                });
            }
        }
        setLoadContentState(Status.LoadState.Loaded);
    }

    /**
     * Fades the content in first, then attaches the active content's gesture handlers and loads
     * it.
     */
    @Override
    public void onLoad() {
        fadeInCurrentView();
        if (hasMultiplePages()) {
            eventWell.addHandler(pager.getPagerLayoutEventWell(), false);
            pager.addIndexListener(LESubLayout.this);
            pager.loadCurrentLayout();
        } else if (hasSinglePage()) {
            eventWell.addHandler(singlePage.getLayoutContainer().getEventWellListener(), false);
            singlePage.load();
        }
    }

    /**
     * Turns pager loading back on after onPreload disabled it, and sets the arrows for the current
     * screen.
     */
    @Override
    public void onStart() {
        if (hasMultiplePages()) {
            pager.setLoadingEnabled(true);
            pager.startCurrentLayout();

            if (_layoutElementDescription.isArrowsShown()) {
                updateArrows(pager, pager.getCurrentScreen());
            }

        } else if (hasSinglePage()) {
            // In single-page mode, the page itself is started.
            singlePage.start();
        }
    }

    @Override
    public void onPause() {
        if (hasMultiplePages()) {
            pager.pauseAllLayouts();
        } else if (hasSinglePage()) {
            singlePage.pauseLayout();
        }
    }

    /**
     * Resets to page 0 and tears the content down, then preloads around page 0 again so a later
     * load starts at the first page.
     */
    @Override
    public void onUnload() {
        contentIndex = 0;
        if (hasMultiplePages()) {
            pager.unloadAllLayouts();
            eventWell.removeHandler(pager.getPagerLayoutEventWell());
            pager.removeIndexListener(this);

            pager.loadPagesAround(contentIndex);
            pager.preloadAdjacentLayouts();

            resetCurrentScreen();

        } else if (hasSinglePage()) {
            eventWell.removeHandler(singlePage.getLayoutContainer().getEventWellListener());
            singlePage.unloadLayout(PageDirection.LEFT);
            singlePage.preloadLayout(PageDirection.LEFT);
        }

        // Drops every ContentIndexListener, including any one-shot listener left by
        // scrollToAnchor.
        ContentIndexListener[] contentIndexListeners = listeners.getListeners(ContentIndexListener.class);
        for (ContentIndexListener contentIndexListener : contentIndexListeners) {
            listeners.remove(ContentIndexListener.class, contentIndexListener);
        }

        // Undo any arrow scaling done by setFactorScale by restoring the natural drawable sizes.
        if (nextArrow != null) {
            nextArrow.getLayoutParams().width = (int) nextArrowSize.width;
            nextArrow.getLayoutParams().height = (int) nextArrowSize.height;
        }

        if (prevArrow != null) {
            prevArrow.getLayoutParams().width = (int) prevArrowSize.width;
            prevArrow.getLayoutParams().height = (int) prevArrowSize.height;
        }
    }

    /**
     * -1 marks the element as having no content index until the next preload.
     */
    @Override
    public void onDestroy() {
        contentIndex = -1;
        if (hasMultiplePages()) {
            eventWell.removeHandler(pager.getPagerLayoutEventWell());
            pager.unloadAllLayouts();
            pager.recycleActiveViews();
        } else if (hasSinglePage()) {
            eventWell.removeHandler(singlePage.getLayoutContainer().getEventWellListener());
            singlePage.destroyLayout();
        }
    }

    /**
     * Content bounds are the element's own size at origin 0,0; the single page is skipped while it
     * still waits for its model.
     */
    @Override
    public void initBounds() {
        super.initBounds();
        if (hasSinglePage()) {
            if (singlePage.getComponentStateType() != LayoutPagerControl.ComponentStateType.WaitingModel) {
                singlePage.getLayoutContainer().updateBounds(new Constants.Rect(0, 0, _bounds.size.width, _bounds.size.height));
            }
        } else if (hasMultiplePages()) {
            pager.setParentBounds(new Constants.Rect(0, 0, _bounds.size.width, _bounds.size.height));
        }
    }

    /**
     * Pauses only the current page of the pager, or the single page.
     */
    @Override
    public void cancelLoading() {
        super.cancelLoading();
        if (hasMultiplePages()) {
            if (pager.getCurrentLayoutPager() != null) {
                pager.getCurrentLayoutPager().pause();
            }
        } else if (hasSinglePage()) {
            singlePage.pauseLayout();
        }
    }

    /**
     * Vertical mode puts the up arrow top-right and the down arrow bottom-right; horizontal mode
     * puts the left arrow bottom-left and the right arrow bottom-right, each 10 dp from the edges.
     */
    private void createArrows() {

        nextArrow = new ImageView(getContext());
        prevArrow = new ImageView(getContext());

        int scaledMargin = Pixels.convertDipsToPixels(getContext(), 10);

        if (getLayoutElementDescription().isVertical()) {
            nextArrow.setImageResource(EngineResources.DrawableIds.afdpreaderengine_down_arrow);
            prevArrow.setImageResource(EngineResources.DrawableIds.afdpreaderengine_up_arrow);

            FrameLayout.LayoutParams layoutParams;

            BitmapFactory.Options options = new BitmapFactory.Options();

            // With inJustDecodeBounds set, decodeResource returns no bitmap and only fills
            // outWidth and outHeight; the same options object is reused for the second decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), EngineResources.DrawableIds.afdpreaderengine_down_arrow, options);
            nextArrowSize = new Constants.Size(options.outWidth, options.outHeight);

            BitmapFactory.decodeResource(getResources(), EngineResources.DrawableIds.afdpreaderengine_up_arrow, options);
            prevArrowSize = new Constants.Size(options.outWidth, options.outHeight);

            layoutParams = new FrameLayout.LayoutParams((int) prevArrowSize.width, (int) prevArrowSize.height);
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            layoutParams.setMargins(0, scaledMargin, scaledMargin, 0);
            prevArrow.setLayoutParams(layoutParams);

            layoutParams = new FrameLayout.LayoutParams((int) nextArrowSize.width, (int) nextArrowSize.height);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            layoutParams.setMargins(0, 0, scaledMargin, scaledMargin);
            nextArrow.setLayoutParams(layoutParams);


        } else {
            nextArrow.setImageResource(EngineResources.DrawableIds.afdpreaderengine_right_arrow);
            prevArrow.setImageResource(EngineResources.DrawableIds.afdpreaderengine_left_arrow);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            FrameLayout.LayoutParams layoutParams;

            BitmapFactory.decodeResource(getResources(), EngineResources.DrawableIds.afdpreaderengine_right_arrow, options);
            nextArrowSize = new Constants.Size(options.outWidth, options.outHeight);

            BitmapFactory.decodeResource(getResources(), EngineResources.DrawableIds.afdpreaderengine_left_arrow, options);
            prevArrowSize = new Constants.Size(options.outWidth, options.outHeight);

            layoutParams = new FrameLayout.LayoutParams((int) prevArrowSize.width, (int) prevArrowSize.height);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            layoutParams.setMargins(scaledMargin, 0, 0, scaledMargin);
            prevArrow.setLayoutParams(layoutParams);

            layoutParams = new FrameLayout.LayoutParams((int) nextArrowSize.width, (int) nextArrowSize.height);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            layoutParams.setMargins(0, 0, scaledMargin, scaledMargin);
            nextArrow.setLayoutParams(layoutParams);
        }

        nextArrow.setAdjustViewBounds(true);
        prevArrow.setAdjustViewBounds(true);

        // Arrows start hidden; updateArrows and the scroll-permit callbacks reveal them.
        nextArrow.setVisibility(View.INVISIBLE);
        prevArrow.setVisibility(View.INVISIBLE);

        // Each arrow fades in and out over 200 ms through its own FadeAnimator.
        nextArrowFader = new FadeAnimator(nextArrow);
        nextArrowFader.setFadeInDuration(200);
        nextArrowFader.setFadeOutDuration(200);
        nextArrowFader.setDurationBetweenAnnaimation(200);

        prevArrowFader = new FadeAnimator(prevArrow);
        prevArrowFader.setFadeInDuration(200);
        prevArrowFader.setFadeOutDuration(200);
        prevArrowFader.setDurationBetweenAnnaimation(200);

        addView(prevArrow);
        addView(nextArrow);
    }

    /**
     * Jumps the pager to contentIndex without animation.
     */
    private void resetCurrentScreen() {
        pager.setCurrentScreen(contentIndex, false);
    }

    @Override
    public LayoutElementGestureHandler<?> getEventWellListener() {
        return eventWell;
    }

    public Pager getPager() {
        return pager;
    }

    /**
     * @return SubLayoutContainer of current display layout element, or null if
     * the LESubLayout's content is not set.
     */
    public SubLayoutContainer getCurrentLayoutContainer() {
        // Also returns null in multi-page mode before the pager has a current layout pager; the
        // casts assume every container is a SubLayoutContainer.
        SubLayoutContainer result = null;
        if (_layoutElementDescription != null && _layoutElementDescription.getPages() != null) {
            if (hasMultiplePages()) {
                if (pager.getCurrentLayoutPager() != null) {
                    result = (SubLayoutContainer) pager.getCurrentLayoutPager().getLayoutContainer();
                }
            } else if (hasSinglePage()) {
                result = (SubLayoutContainer) singlePage.getLayoutContainer();
            }
        }
        return result;
    }

    /**
     * Returns containers in the order current, previous, next, skipping missing ones; null when
     * the description or its page list is null, and empty when there is no current layout pager or
     * there are no pages.
     */
    public List<SubLayoutContainer> getLayoutContainers() {
        List<SubLayoutContainer> layouts = null;
        if (_layoutElementDescription != null && _layoutElementDescription.getPages() != null) {
            layouts = new ArrayList<SubLayoutContainer>();
            if (hasMultiplePages()) {
                if (pager.getCurrentLayoutPager() != null) {
                    layouts.add((SubLayoutContainer) pager.getCurrentLayoutPager().getLayoutContainer());
                    LayoutPagerControl prev = pager.getPreviousLayoutPager();
                    LayoutPagerControl next = pager.getNextLayoutPager();
                    if (prev != null) {
                        LayoutContainer cont = prev.getLayoutContainer();
                        if (cont != null) {
                            layouts.add((SubLayoutContainer) cont);
                        }
                    }
                    if (next != null) {
                        LayoutContainer cont = next.getLayoutContainer();
                        if (cont != null) {
                            layouts.add((SubLayoutContainer) cont);
                        }
                    }
                }
            } else if (hasSinglePage()) {
                layouts.add((SubLayoutContainer) singlePage.getLayoutContainer());
            }
        }
        return layouts;
    }

    /**
     * Multi-page only; requests for the current index, out-of-range indexes or any index during
     * the 300 ms lock are ignored. Example: with 3 pages at index 2, nextContentIndex asks for 3
     * and nothing happens.
     */
    @Override
    public void changeContentIndex(final int index) {
        if (hasMultiplePages()) {
            if (index != contentIndex && !changingContent && index >= 0 && index < pages.size()) {
                changingContent = true;
                postDelayed(unlockRunnable, 300);
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // contentIndex changes only after the fade-out, then the pager jumps
                        // without animation and reports back through isAtIndex.
                        contentIndex = index;
                        pager.goToPage(contentIndex, false);
                    }
                };
                runAfterFadeOut(r);
            }
        }
    }

    @Override
    public void previousContentIndex() {
        // At page 0 this asks for -1, which changeContentIndex rejects.
        changeContentIndex(contentIndex - 1);
    }

    @Override
    public void nextContentIndex() {
        changeContentIndex(contentIndex + 1);
    }

    @Override
    public int getContentIndex() {
        return contentIndex;
    }

    /**
     * Detaches the handlers of the page still named by contentIndex, then attaches those of the
     * new page; arrows use the pager passed in, while container lookups use the pager field.
     */
    @Override
    public void isAtIndex(Pager pager, int index, GestureReceiver gestureReceiver) {
        if (pages.size() > 1) {
            if (contentIndex != -1) {
                if (this.pager.getLayoutAt(contentIndex) != null) {
                    LayoutContainer cont = this.pager.getLayoutAt(contentIndex).getLayoutContainer();
                    if (cont != null) {
                        cont.setOnLayoutContainerScrollPermit(null);
                        eventWell.removeHandler(cont.getEventWellListener());
                    }
                }
            }
            contentIndex = index;
            updateArrows(pager, index);
            // Assumes the pager has a layout at the new index.
            LayoutContainer cont = this.pager.getLayoutAt(contentIndex).getLayoutContainer();
            cont.setLayoutLoadListener(this);
            eventWell.addHandler(cont.getEventWellListener(), true);
            notifyContentIndexChanged(index);

            cont.setOnLayoutContainerScrollPermit(this);
        }
    }

    /**
     * Only shows arrows and never hides them: middle pages get both, the first page gets next
     * (prev when reading is inversed), and the last page gets prev (next when inversed). Example:
     * 4 pages at index 3, not inversed, shows prev only.
     */
    private void updateArrows(Pager pager, int index) {
        if (_layoutElementDescription.isArrowsShown()) {

            endEdgeReached = startEdgeReached = false;

            int nbPages = pager.getPageCount();

            if (index > 0 && index < nbPages - 1) {
                showPrevArrow();
                showNextArrow();
            } else if (index == 0 && !pager.isInversedReading()) {
                showNextArrow();
            } else if (index == 0 && pager.isInversedReading()) {
                showPrevArrow();
            } else if (pager.isInversedReading()) {
                showNextArrow();
            } else {
                showPrevArrow();
            }

        }
    }

    /**
     * Tells whether the prev arrow may be hidden: false on middle pages, on the first page when
     * inversed and on the last page when not inversed, where updateArrows shows prev. Example: 5
     * pages at page 4, not inversed, gives false. True when arrows are off or there is one page.
     */
    private boolean toggle() {
        if ((_layoutElementDescription.isArrowsShown()) && hasMultiplePages()) {

            int totalPages = pager.getPageCount();
            int currentPage = pager.getCurrentPage();

            if ((currentPage > 0) && (currentPage < totalPages - 1)) {
                return false;
            }
            if (currentPage == 0 && pager.isInversedReading()) {
                return false;
            }
            if (currentPage == totalPages - 1 && !pager.isInversedReading()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mirror of toggle for the next arrow: false on middle pages, on the first page when not
     * inversed and on the last page when inversed.
     */
    private boolean stop() {
        if (_layoutElementDescription.isArrowsShown() && hasMultiplePages()) {

            int totalPages = pager.getPageCount();
            int currentPage = pager.getCurrentPage();

            if ((currentPage > 0) && (currentPage < totalPages - 1)) {
                return false;
            }
            if (currentPage == 0 && !pager.isInversedReading()) {
                return false;
            }
            if (currentPage == totalPages - 1 && pager.isInversedReading()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scroll to the anchor. If the anchor is located in another page, change
     * the content index first.
     *
     * @param anchor the anchor
     */
    public void scrollToAnchor(Anchor anchor) {
        if (anchor != null) {
            final int anchorIndex = anchor.getIndexInLayoutElement();
            if (anchorIndex == contentIndex) {
                LayoutContainer currentLayoutContainer = getCurrentLayoutContainer();
                if (currentLayoutContainer != null) {
                    currentLayoutContainer.goToAnchor(anchor.getName());
                }
            } else {
                // changeContentIndex switches pages only after the fade-out, so goToAnchor runs
                // once the pager reports the anchor's page.
                final String anchorName = anchor.getName();
                addContentIndexListener(new ContentIndexListener() {
                    @Override
                    public void onContentIndexChanged(LESubLayout sublayout, int index) {
                        listeners.remove(ContentIndexListener.class, this);
                        if (index == anchorIndex) {
                            LayoutContainer currentLayoutContainer = pager.getLayoutAt(index).getLayoutContainer();
                            if (currentLayoutContainer != null) {
                                currentLayoutContainer.goToAnchor(anchorName);
                            }
                        }
                    }
                });
                changeContentIndex(anchorIndex);
            }
        }
    }

    /**
     * With a visible content view, fades it out, hides it and then runs the action, and schedules
     * the fallback fade-in 3 s later; otherwise the action runs at once. The shared animation gets
     * a new listener on each call.
     */
    public void runAfterFadeOut(final Runnable action) {
        if (currentView != null && currentView.getVisibility() == View.VISIBLE) {
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    currentView.setVisibility(INVISIBLE);
                    action.run();
                }
            });
            currentView.startAnimation(fadeOutAnimation);
            currentView.removeCallbacks(showViewRunnable);
            _handler.postDelayed(showViewRunnable, 3000);
        } else {
            action.run();
        }
    }

    /**
     * Acts only on an INVISIBLE view, so several load callbacks in a row start a single fade-in.
     */
    public void fadeInCurrentView() {
        if (currentView != null && currentView.getVisibility() == INVISIBLE) {
            currentView.setVisibility(View.VISIBLE);
            currentView.startAnimation(fadeInAnimation);
        }
    }

    @Override
    public void onFinishedLECreated(LayoutContainer layoutContainer, List<LayoutElement<?>> laChilds) {
        // Nothing to do.
    }

    @Override
    public void onFinishedLELoading(LayoutContainer layoutContainer, List<LayoutElement<?>> laChilds) {
        fadeInCurrentView();
    }

    @Override
    public void onModelLoaded(Object model) {
        fadeInCurrentView();
    }

    @Override
    protected synchronized void computeMemorySize() {
    }

    /**
     * Notified from isAtIndex with the new page index.
     */
    public interface ContentIndexListener extends EventListener {

        public void onContentIndexChanged(LESubLayout sublayout, int index);
    }

    /**
     * Arrows scale from their natural size by getParentScale(), not by factorScale; e.g. 48x48 at
     * parent scale 1.5 gives 72x72, and the int cast drops fractions.
     */
    @Override
    public void setFactorScale(double factorScale) {
        super.setFactorScale(factorScale);

        if (nextArrow != null && nextArrowSize != null) {
            nextArrow.getLayoutParams().height = (int) (nextArrowSize.height * getParentScale());
            nextArrow.getLayoutParams().width = (int) (nextArrowSize.width * getParentScale());
        }

        if (prevArrow != null && prevArrowSize != null) {
            prevArrow.getLayoutParams().height = (int) (prevArrowSize.height * getParentScale());
            prevArrow.getLayoutParams().width = (int) (prevArrowSize.width * getParentScale());
        }

        if (hasMultiplePages()) {
            pager.setFactorScale(factorScale);
        } else if (hasSinglePage()) {
            singlePage.setFactorScale(factorScale);
        }
    }

    /**
     * SubLayoutVisitor instances get visit(this); other visitors go through the base class.
     */
    @Override
    public void accept(LayoutElementVisitor visitor) {
        if (visitor instanceof SubLayoutVisitor) {
            ((SubLayoutVisitor) visitor).visit(this);
        } else {
            super.accept(visitor);
        }
    }

    /**
     * Listeners may remove themselves during this loop, as scrollToAnchor's one-shot listener
     * does.
     */
    protected void notifyContentIndexChanged(int index) {
        ContentIndexListener[] contentIndexListeners = listeners.getListeners(ContentIndexListener.class);
        for (ContentIndexListener contentIndexListener : contentIndexListeners) {
            contentIndexListener.onContentIndexChanged(this, index);
        }
    }

    /**
     * The four show and hide helpers do nothing when the arrows were never created.
     */
    private void showNextArrow() {
        if (nextArrowFader != null) {
            nextArrowFader.makeViewVisibleAfterAnimation();
        }
    }

    private void hideNextArrow() {
        if (nextArrowFader != null) {
            nextArrowFader.makeViewInvisibleAfterAnimation();
        }
    }

    private void showPrevArrow() {
        if (prevArrowFader != null) {
            prevArrowFader.makeViewVisibleAfterAnimation();
        }
    }

    private void hidePrevArrow() {
        if (prevArrowFader != null) {
            prevArrowFader.makeViewInvisibleAfterAnimation();
        }
    }

    /**
     * Horizontal only: shows prev when the container can scroll left; otherwise hides it only when
     * toggle allows, so the arrow stays where the pager still has a page in that direction.
     */
    @Override
    public void onCanScrollLeft(boolean enabled) {
        if (enabled && (!_layoutElementDescription.isVertical())) {
            showPrevArrow();
        } else {
            if (toggle() && (!_layoutElementDescription.isVertical())) {
                hidePrevArrow();
            }
        }
    }

    /**
     * Vertical counterpart of onCanScrollLeft for the prev arrow.
     */
    @Override
    public void onCanScrollTop(boolean enabled) {
        if (enabled && (_layoutElementDescription.isVertical())) {
            showPrevArrow();
        } else {
            if (toggle() && _layoutElementDescription.isVertical()) {
                hidePrevArrow();
            }
        }
    }

    /**
     * Horizontal next arrow: shown when the container can scroll right, hidden only when stop
     * allows.
     */
    @Override
    public void onCanScrollRight(boolean enabled) {
        if (enabled && (!_layoutElementDescription.isVertical())) {
            showNextArrow();
        } else {
            if (stop() && (!_layoutElementDescription.isVertical())) {
                hideNextArrow();
            }
        }
    }

    /**
     * Vertical counterpart of onCanScrollRight for the next arrow.
     */
    @Override
    public void onCanScrollBottom(boolean enabled) {
        if (enabled && (_layoutElementDescription.isVertical())) {
            showNextArrow();
        } else {
            if ((stop()) && (_layoutElementDescription.isVertical())) {
                hideNextArrow();
            }
        }
    }

    /**
     * Requests the saved page first, then scrolls the container that is current at this moment and
     * restores each child state by its key in that container's children.
     */
    @Override
    public void restoreInstanceState(LayoutElementState state) {
        LESubLayoutState castedState = (LESubLayoutState) state;

        changeContentIndex(castedState.getContentIndex());
        getCurrentLayoutContainer().scrollToX((int) castedState.getScroll().x);
        getCurrentLayoutContainer().scrollToY((int) castedState.getScroll().y);

        for (Map.Entry<String, LayoutElementState> childState : castedState.getChildrenStates().entrySet()) {
            LayoutElement childElement = getCurrentLayoutContainer().getChildrenCollection().get(childState.getKey());
            childElement.restoreInstanceState(childState.getValue());
        }
    }

    /**
     * Captures the content index, the current container's bounds origin as the scroll offset, and
     * each child's state under its key.
     */
    @Override
    public LayoutElementState saveInstanceState() {
        LESubLayoutState toReturn = new LESubLayoutState();

        toReturn.setContentIndex(getContentIndex());
        toReturn.setScroll(getCurrentLayoutContainer().getBounds().origin);

        for (Map.Entry<String, ? extends LayoutElement> childElement : getCurrentLayoutContainer().getChildrenCollection().entrySet()) {
            toReturn.addChildState(childElement.getKey(), childElement.getValue().saveInstanceState());
        }

        return toReturn;
    }

    /**
     * Binding only applies to single-page content; with several pages it logs a warning and does
     * nothing.
     */
    public void bindSubLayout(LESubLayout subLayout) {
        if (hasSinglePage()) {
            getCurrentLayoutContainer().bindSubLayout(subLayout);
        } else {
            Log.w(LESubLayout.class.getSimpleName(), "Trying to bind a sublayout on a multiple page one.");
        }
    }

    /**
     * Same content bounds update as initBounds, without the base class bounds step.
     */
    public void refreshBounds() {
        if (hasSinglePage()) {
            if (singlePage.getComponentStateType() != LayoutPagerControl.ComponentStateType.WaitingModel) {
                singlePage.getLayoutContainer().updateBounds(new Constants.Rect(0, 0, _bounds.size.width, _bounds.size.height));
            }
        } else if (hasMultiplePages()) {
            pager.setParentBounds(new Constants.Rect(0, 0, _bounds.size.width, _bounds.size.height));
        }
    }
}

/*
 * Hosts a document's articles in a horizontal article pager whose pages hold nested page pagers,
 * all placed inside a gesture event well that fills the view. Navigation requests for articles,
 * pages, spreads, scenes, anchors, elements and locations are turned into pager moves. Near
 * targets are swiped with animation; far ones jump behind a fade or an animation frame that covers
 * the pager. Work that needs a loaded page is queued in maps: spread scrolls, scenes, markers and
 * page-load listeners. The pager's load callbacks (onFinishedLECreated, onFinishedLELoading) run
 * and remove those entries once the matching page is current. The view also drives orientation
 * requests, popups, fullscreen and clipping bitmap animations, and activity results that are
 * replayed as actions; onDocumentStart gives it its own stores, and releaseResources tears
 * everything down, putting back the process-wide state of any reader started since.
 */
package com.ralvavan.dp.reader.engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.MailTo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.clipping.ClippingToolActivity;
import com.ralvavan.dp.reader.engine.navigation.ContentIndexController;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.LayoutPagerControl;
import com.ralvavan.dp.reader.engine.navigation.LayoutPagerPage;
import com.ralvavan.dp.reader.engine.navigation.PageAnimator;
import com.ralvavan.dp.reader.engine.navigation.PageDirection;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.engine.navigation.PagerType;
import com.ralvavan.dp.reader.engine.navigation.overlay.PageOverlayFactory;
import com.ralvavan.dp.reader.engine.search.SearchIndexer;
import com.ralvavan.dp.reader.events.GuidedReadingNavigator;
import com.ralvavan.dp.reader.events.ReaderEventListener;
import com.ralvavan.dp.reader.events.ReaderLifecycleListener;
import com.ralvavan.dp.reader.gallery.GalleryManager;
import com.ralvavan.dp.reader.layoutelements.FullscreenLEActivity;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementCache;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.LayoutElementStore;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.image.tile.TileLoader;
import com.ralvavan.dp.reader.layoutelements.map.CameraPosition2;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.DocumentPage;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainerNewLib;
import com.ralvavan.dp.reader.layoutelements.popup.LayoutElementPopup;
import com.ralvavan.dp.reader.layoutelements.slice.LESlice;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.visitors.MediaVisitor;
import com.ralvavan.dp.reader.layoutelements.visitor.SubLayoutVisitor;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.actions.AveActionChangeContentIndex;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToMarker;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveActionMapGoToLocation;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.dp.reader.model.locations.AnchorLocation;
import com.ralvavan.dp.reader.model.locations.ElementLocation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.model.locations.SceneLocation;
import com.ralvavan.dp.reader.persistence.ReaderPersistenceStore;
import com.ralvavan.dp.reader.persistence.ReaderPreferences;
import com.ralvavan.dp.reader.persistence.ReaderStateManager;
import com.ralvavan.dp.reader.services.rendering.PreviewManager;
import com.ralvavan.dp.reader.widget.pager.ArticlePagerAdapter;
import com.ralvavan.dp.reader.widget.pager.PagerAnimationFrame;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;
import com.ralvavan.dp.reader.widget.pager.effect.overscroll.OverscrollMode;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.AnimationMultiple.AnimationMultipleListener;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DialogUtils.SimpleQuestionListener;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.cache.ReusedBitmapCache;
import com.ralvavan.utils.wrapper.AFMultiOSWrapper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Class ReaderView.
 */
@SuppressLint("ViewConstructor")
public class ReaderView extends ReaderViewAbs implements ReaderViewListener, LayoutContainer.PageReferenceListener, LayoutContainer.LayoutLoadListener,
                FullscreenLEActivity.ResultListener, LESlice.SnapshotListener, PagerLayout.ArticleListener, AnimationMultipleListener, SimpleQuestionListener, PropertyChangeListener {

    static {
        // Runs once when the class is loaded, before any reader exists; if the native library
        // cannot be loaded, class initialisation fails and no ReaderView can be built.
        System.loadLibrary("fpdfembedsdk");
        // Offline mode is a process-wide engine setting chosen here from the device model name, so
        // it is fixed for the whole process and not per document.
        EngineSettings.offlineMode = Build.MODEL
                        .contains("arc 7HD");
    }

    /**
     * Visitor applied to each element of a layout that finished loading (onFinishedLELoading); it
     * attaches every media listener held by the global registry, so a listener registered later
     * reaches only layouts loaded after that.
     */
    private final MediaVisitor mediaListener = new MediaVisitor() {

        @Override
        public void visit(LayoutElementMedia<?> media) {
            for (LayoutElementMedia.MediaListener l : globalListener.getMediaElementListeners()) {
                media.addMediaListener(l);
            }
        }
    };

    /**
     * Set by goToAnchor when it jumps to an article whose layout is already loaded; the next load
     * of the current page in onFinishedLELoading clears it.
     */
    private boolean ignoreNextLoad;

    /**
     * Counterpart of mediaListener for sub-layout elements: each loaded sub-layout gets the
     * content index listeners held by the global registry.
     */
    private final SubLayoutVisitor subLayoutListener = new SubLayoutVisitor() {

        @Override
        public void visit(LESubLayout layout) {
            for (LESubLayout.ContentIndexListener l : globalListener.getSubLayoutListeners()) {
                layout.addContentIndexListener(l);
            }
        }
    };

    /**
     * Callback for code that waits for a page to finish loading; registered for an article's first
     * page through addPageLoadListener or for every page through addGlobalPageLoadListener, and
     * called from notifyPageLoaded.
     */
    public interface PageLoadListener {
        void currentPageLoaded(LayoutContainer container, int articleIndex);
    }

    /**
     * Tracks one jump through the animation frame: gestures are off while the frame animates, and
     * when it ends the frame is removed and a page-loaded notification held back during the
     * animation is sent.
     */
    class FrameAnimationListener implements Animation.AnimationListener {
        /**
         * Turns true only on the handler after the animation has ended; onFinishedLELoading reads
         * it to choose between notifying at once and deferring.
         */
        public boolean finished   = false;
        /**
         * Set by onFinishedLELoading when the current page loaded while this frame was still
         * animating, so onAnimationEnd sends the notification instead.
         */
        public boolean pendingReload = false;
        public PagerAnimationFrame frame;

        public FrameAnimationListener(PagerAnimationFrame frame) {
            this.frame = frame;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The teardown runs later on the handler, after the animation callback has returned,
            // and it is where the flags above are read.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finished = true;

                    removeView(frame);
                    // The shared field is cleared only if no later jump has put its own listener
                    // there in the meantime, so that newer listener is kept.
                    if (animationListener == FrameAnimationListener.this) {
                        animationListener = null;
                    }

                    // The page was loaded during the animation: listeners hear of it now, with the
                    // container shown at the end of the jump.
                    if (pendingReload) {
                        notifyPageLoaded(getCurrentLayoutContainer());
                    }

                    // Pairs with the disable in onAnimationStart; subclasses created in the go-to
                    // methods call super there so this pairing holds.
                    EventWellLayout.forContext(activity).enableGestures();
                }
            });
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationStart(Animation animation) {
            EventWellLayout.forContext(activity).disableGestures();
        }
    }

    /**
     * Sender tag for error dialogs: dialogCancelled and dialogResponse finish the activity when
     * the sender equals it.
     */
    private final static String ACTION_DIALOG_ERROR = "ActionDialogError";

    /**
     * The popup last created by showPopup, or null; dismissPopup closes it on page changes and
     * configuration changes.
     */
    private LayoutElementPopup                                                       popup;

    /** Handler from GUI. */
    private final Handler                                                            handler;

    /** Article adapter. */
    private ArticlePagerAdapter                                                      articleAdapter;

    /** Article pager. */
    Pager                                                                            pagerArticles;

    /** Event well container. */
    private EventWellLayout                                                          eventWellLayout;

    /** Activity. */
    private final Activity                                                           activity;

    /**
     * Receives the actions of each layout element (addLayoutElement) and performs the actions
     * rebuilt from activity results.
     */
    private final AveActionController                                                aveActionController;

    /** Reading Motion navigator. */
    private GuidedReadingNavigator                                                   readingMotionNavigator;

    /**
     * Holds the listeners told of page changes, container changes, element actions and object
     * events, plus the media and sub-layout listeners that the two visitors attach to loaded
     * elements.
     */
    private final EngineListenerRegistry                                             globalListener;

    /** The document's state, in stores of this reader's own (onDocumentStart). */
    private ReaderPersistenceStore                                                   persistenceStore;
    /**
     * Both stores and the state manager are set in onDocumentStart; releaseResources installs them
     * again as the process-wide instances so the pages are torn down against this reader's own
     * state.
     */
    private LayoutElementStore                                                       elementStore;
    private ReaderStateManager                                                       stateManager;

    /**
     * False until the pager first reports an index through isAtIndex; while false, every go-to
     * runs without animation and without the animation frame, and configuration changes are left
     * to the base class alone.
     */
    private boolean                                                                  documentReady;

    /**
     * While true, page changes leave the requested orientation as it is; lockOrientation sets it,
     * onUnlockOrientation and the end of animateBitmap clear it.
     */
    private boolean                                                                  orientationLocked;

    /** Frame shown while jumping to a distant page. */
    private PagerAnimationFrame                                                      animationFrame;

    /**
     * Listener of the animation-frame jump in progress, or null; it clears itself when its
     * animation ends, or onFinishedLELoading drops it after notifying.
     */
    private FrameAnimationListener                                                   animationListener;

    /**
     * Selects the animation frame instead of the fade for far jumps; read at the time each jump
     * starts.
     */
    public void setUseAnimationFrame(boolean useAnimationFrame) {
        this.useAnimationFrame = useAnimationFrame;
    }

    /**
     * Off by default, so far jumps use runWithFade unless a caller turns the frame on.
     */
    private boolean       useAnimationFrame = false;

    /**
     * Reader View Constructor Method.
     * 
     * @param context
     *            ApplicationContext
     * @param document
     *            AVEDocument
     */
    public ReaderView(Context context, AVEDocument document) {
        super(context, document);
        // The document path is logged only in test mode.
        if (EngineSettings.testMode) {
            Log.d("ReaderView", "Starting with document " + document.getDocumentPath());
        }

        // Bitmap cache state from a previously opened reader is released before this document's
        // disk cache is set up in initDiskCache.
        BitmapCache.releaseInstance();
        // So are its listeners: this reader's go into a manager of its own, which a reader
        // destroyed after this one started leaves in place (releaseResources).
        DispatchListenersManager.releaseInstance();

        // The context must be an Activity or this cast fails; the activity is used for orientation
        // requests, popups, browsers and finishing on dialog errors.
        this.activity = (Activity) getContext();

        // All delayed work of this view (the fade fallback, the scene after a spread scroll, frame
        // teardown) is posted to this handler.
        handler = SafeHandler.getInstance().createHandler();
        aveActionController = new AveActionController(this);
        // The navigator is a shared instance; pointing it at this view makes guided reading act on
        // this reader.
        readingMotionNavigator = GuidedReadingNavigator.getInstance();
        readingMotionNavigator.setReaderView(this);

        // Initialise global listener
        this.globalListener = new EngineListenerRegistry();
        this.documentReady = false;
        this.popup = null;

        // Init the orientation
        this.orientationLocked = false;
        // These maps hold work waiting for a page: markers and page-load listeners keyed by
        // (article, page), scenes keyed by article, and spread scrolls keyed by (article, page in
        // spread).
        this.markers = new HashMap<Point, AveActionGoToMarker>();
        this.pendingScenes = new HashMap<Integer, String>();
        this.pendingPageSwitches = new HashMap<Point, AnimationMultipleListener>();
        this.readingMotionListeners = new HashMap<Point, List<PageLoadListener>>();

        // Disk cache
        initDiskCache();

        // With guided navigation, the stored preferences are pushed into the document's reader
        // settings here, and propertyChange writes them back on each later change.
        this.settingsCache = ReaderPreferences.getInstance(context);

        if (this.hasGuidedNavigation()) {
            // The settings are applied before this view listens to them, so applying the stored
            // values does not trigger a store back.
            settingsCache.applySettings(this.document.getReaderSettings());
            this.document.getReaderSettings().addPropertyChangeListener(this);
        }

        // Connect events
        DispatchListenersManager.getInstance().addListener(LayoutContainer.LayoutLoadListener.class, this);
        // Every listener added here lives in the dispatch manager current at construction;
        // releaseResources drops them all by releasing that manager.
        DispatchListenersManager.getInstance().addListener(LayoutContainer.PageReferenceListener.class, this);
        DispatchListenersManager.getInstance().addListener(ReaderViewListener.class, this);
        DispatchListenersManager.getInstance().addListener(FullscreenLEActivity.ResultListener.class, this);
        DispatchListenersManager.getInstance().addListener(LESlice.SnapshotListener.class, this);

        // Init Gallery
        GalleryManager.init(activity, this.document.getGallery());

        // Init Preview manager
        Point deviceSize = DeviceUtils.getDisplaySize(getContext());
        // Previews are generated only when the larger display dimension exceeds 1280: a 1920x1200
        // display qualifies, a 1280x800 one does not.
        if (Math.max(deviceSize.x, deviceSize.y) > 1280) {
            PreviewManager.getInstance().generatePreviews(context, document);
        }

        // The document's orientation is requested before the pager and the fade animations are
        // built; both must exist before any go-to call, since navigation uses the pager and, with
        // fade transitions, the fades.
        ReaderEngineUtils.setOrientationForDocument(activity, this.document);
        initPager();
        initFadeAnimations();
    }

    /**
     * Checks for guided navigation.
     * 
     * @return true, if successful
     */
    public boolean hasGuidedNavigation() {
        // True only when the document has a menu bar and that bar holds the guided navigation
        // item; a document without a menu bar gives false.
        return this.document.getMenuBar() != null && this.document.getMenuBar().containsItem(MenuBarDescription.ITEM_GUIDED_NAVIGATION);
    }

    /**
     * Inits the pager.
     */
    protected void initPager() {
        // With fade transitions the view starts hidden; the first restoreVisibility after a page
        // loads fades it in.
        if (document.hasFadeTransitionEnable()) {
            setVisibility(View.INVISIBLE);
        }

        articleAdapter = new ArticlePagerAdapter(this.document);
        articleAdapter.setNavigator(this);
        articleAdapter.setListener(this);

        // With swipe disabled the article pager gets navigation mode NONE, whatever article
        // navigation the document declares.
        pagerArticles = new Pager(activity,
                        (document.isSwipeEnabled()) ? document.getArticleNavigation() : AVEDocument.NavigationModeType.NONE);
        pagerArticles.addIndexListener(this);
        pagerArticles.addArticleListener(this);
        if (document.isSwipeEnabled()) {
            pagerArticles.applyElasticMode(OverscrollMode.ELLASTIC);
        }
        pagerArticles.setPagerType(PagerType.PagerArticle);
        pagerArticles.setForceClearEventWell(true);
        pagerArticles.setOrientation(LinearLayout.HORIZONTAL);

        // When the document's paging mode is 1 the article scroll bar is turned off.
        if (document.getPagingMode() == 1) {
            pagerArticles.setScrollBarEnabled(false);
        }

        // Right-to-left documents get inverted reading and are forced to snap toward the end
        // direction.
        if (!document.isRightToLeftMode()) {
            pagerArticles.setInversedReading(false);
        } else {
            pagerArticles.setInversedReading(true);
            pagerArticles.setForceSnapEndDirection(true);
        }
        // The margin between article views is 12 converted through Pixels for this context.
        pagerArticles.setMarginViews(Pixels.convertPixelsToDips(getContext(), 12));
        pagerArticles.setAdapter(articleAdapter, false);

        // The event well is one per context and may still sit in an earlier parent, such as a
        // previous reader; Android refuses to add a view that has a parent, so it is detached
        // first.
        this.eventWellLayout = EventWellLayout.forContext(activity);
        if (eventWellLayout.getParent() != null) {
            ((ViewGroup) eventWellLayout.getParent()).removeView(eventWellLayout);
        }

        eventWellLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        // Gestures received by the well are forwarded to the pager's own event well; the well
        // fills this view and the pager fills the well.
        eventWellLayout.addReceiver(pagerArticles.getPagerLayoutEventWell());
        addView(eventWellLayout);
        eventWellLayout.addView(pagerArticles);
    }

    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;

    /**
     * Both fades last 200 ms; fade-in decelerates and fade-out accelerates. The same two instances
     * serve every transition, so runWithFade sets the fade-out listener again on each call.
     */
    protected void initFadeAnimations() {
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(200);
        fadeInAnimation.setInterpolator(new DecelerateInterpolator());
        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(200);
        fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
    }

    /**
     * Detach event well.
     * 
     * @return the event well layout
     */
    public EventWellLayout detachEventWell() {
        // The well is removed from this view and handed to the caller with the pager still inside
        // it.
        removeView(eventWellLayout);
        return eventWellLayout;
    }

    /**
     * SetReadingMotion navigation listener.
     * 
     * @param guidedNavigationListener
     *            the new reading motion navigation listener
     */
    public void setOnReadingMotionNavigationListener(ReaderLifecycleListener guidedNavigationListener) {
        // The listener is always stored, but passed to the navigator only if guided navigation is
        // activated at the time of this call.
        this.guidedNavigationListener = guidedNavigationListener;
        if (document.getReaderSettings().isGuidedNavigationActivated()) {
            readingMotionNavigator.setLifecycleListener(this.guidedNavigationListener);
        }
    }

    /**
     * SetReadingMotion navigation listener reflow.
     * 
     * @param guidedNavigationListener
     *            the new reading motion navigation listener reflow
     */
    public void setOnReadingMotionNavigationListenerReflow(ReaderLifecycleListener guidedNavigationListener) {
        // Same rule as the non-reflow listener: stored always, handed to the navigator only while
        // guided navigation is activated.
        this.guidedNavigationListenerReflow = guidedNavigationListener;
        if (document.getReaderSettings().isGuidedNavigationActivated()) {
            readingMotionNavigator.setLifecycleListenerReflow(this.guidedNavigationListenerReflow);
        }
    }

    /**
     * SetReadingMotion detector listener.
     * 
     * @param readingMotionDetectorListener
     *            the new reading motion detector listener
     */
    public void setOnReadingMotionDetectorListener(ReaderEventListener readingMotionDetectorListener) {
        this.readingMotionDetectorListener = readingMotionDetectorListener;
    }

    /**
     * Gets the av action controller.
     * 
     * @return the av action controller
     */
    public AveActionController getAveActionController() {
        return aveActionController;
    }

    /**
     * Gets the reading motion navigator.
     * 
     * @return the reading motion navigator
     */
    public GuidedReadingNavigator getReadingMotionNavigator() {
        return readingMotionNavigator;
    }

    /**
     * Sets the reading motion navigator.
     * 
     * @param readingMotionNavigator
     *            the new reading motion navigator
     */
    public void setReadingMotionNavigator(GuidedReadingNavigator readingMotionNavigator) {
        this.readingMotionNavigator = readingMotionNavigator;
    }

    /**
     * Gets the aVE document.
     * 
     * @return the avE document
     */
    public AVEDocument getAVEDocument() {
        return document;
    }

    public EngineListenerRegistry getGlobalListener() {
        return this.globalListener;
    }

    /**
     * Go to the previous article, if possible.
     */
    public void goToPreviousArticle() {
        // From article 0 this asks for article -1, which goToArticlePage ignores; goToNextArticle
        // on the last article is ignored the same way.
        int index = getCurrentArticleIndex();
        goToArticlePage(index - 1, -1);
    }

    /**
     * Go to the next article, if possible.
     */
    public void goToNextArticle() {
        int index = getCurrentArticleIndex();
        goToArticlePage(index + 1, -1);
    }

    /**
     * Go to the article page specified by the indexes. A page index of -1 goes to the article only.
     * 
     * @param index
     * @param pageIndex
     */
    public void goToArticlePage(int index, int pageIndex) {
        // Animated by default; the document-ready check inside may still turn the animation off.
        goToArticlePage(index, pageIndex, true);
    }

    public void goToArticlePage(int index, int pageIndex, boolean animate) {
        // Article indexes outside the document are ignored without any callback or event.
        if (0 <= index && index < this.document.getArticles().size()) {
            // Before the first isAtIndex every jump is made without animation, which also keeps
            // the animation frame out.
            if (!documentReady) {
                animate = false;
            }

            int currentArticle = this.getCurrentArticleIndex();
            int currentPage = this.getCurrentPageIndex();

            // targetPage is the current page of the target article's nested pager when that
            // article has a layout, else pageIndex.
            LayoutPagerControl layout = this.pagerArticles.getLayoutAt(index);
            Pager pager = (layout != null) ? layout.getPager() : null;
            int targetPage = (pager != null) ? pager.getCurrentPage() : pageIndex;

            // So for the current article with a layout the first test always holds and
            // goToPageInArticle makes the near or far choice; a neighbouring article is swiped
            // when pageIndex equals the page it already shows, or when it has no layout yet.
            boolean condition = animate
                            && ((index == currentArticle && Math.abs(currentPage - targetPage) < 2) || (pageIndex == targetPage && Math
                                            .abs(currentArticle - index) < 2));

            // A far target or no animation: the move runs without a swipe, through the animation
            // frame when enabled and the document is ready, else directly.
            if (!condition) {
                if (documentReady) {
                    if (useAnimationFrame) {
                        // The frame gets the start position (article, page, page in spread) and
                        // the target; the pager is moved from onAnimationStart, while the frame
                        // covers it.
                        animationFrame = new PagerAnimationFrame(this.getContext(), getAVEDocument(), currentArticle, currentPage,
                                        getCurrentLayoutContainer().getCurrentPageIndexInSpread(), index, pageIndex, -1);
                        addView(animationFrame);
                        animationListener = new FrameAnimationListener(animationFrame) {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                super.onAnimationStart(animation);

                                // The pager is shown at the target under the frame, then the
                                // internal go-to is called without animation for the target page
                                // or, with -1, the article.
                                pagerArticles.showNestedPage(index, pageIndex);
                                if (pageIndex != -1) {
                                    goToPageInternal(index, pageIndex, false);
                                } else {
                                    goToArticleInternal(index, false);
                                }
                            }
                        };
                        animationFrame.setAnimationListener(animationListener);
                    } else {
                        if (pageIndex != -1) {
                            goToPageInternal(index, pageIndex, false);
                        } else {
                            goToArticleInternal(index, false);
                        }
                    }
                } else {
                    if (pageIndex != -1) {
                        goToPageInternal(index, pageIndex, false);
                    } else {
                        goToArticleInternal(index, false);
                    }
                }

            } else if (index == currentArticle) {
                // A near target in the current article: the nested pager swipes one page or jumps
                // when it is two or more pages away.
                goToPageInArticle(pageIndex, true);
            } else {
                // A near neighbouring article: the article pager swipes to it, and pageIndex is
                // not passed on by either branch.
                if (pageIndex < 0) {
                    goToArticleInternal(index, true);
                } else {
                    goToArticleInternal(index, true);
                }
            }
        }
    }

    public void goToSceneWithMotions(String sceneId, int articleIndex, List<ReadingMotion> motions) {
        // The article jump is animated and may still be running when the navigator receives the
        // scene and motions, which happens at once.
        goToArticlePage(articleIndex, -1);
        getReadingMotionNavigator().goToScene(sceneId, motions);
    }

    public void goToScene(String sceneId, boolean animate, boolean animateArticle) {
        // An unknown scene id gives null and the call does nothing.
        Spread foundScene = (Spread) this.getAVEDocument().getScenes().get(sceneId);
        if (null != foundScene) {
            // Each page of the spread becomes a rect in shares of the spread, left to right, and
            // the loop stops after the first page whose rect meets the scene rect; two equal pages
            // give x 0 and x 0.5, both of width 0.5, so a scene in the right half stops after the
            // second page.
            Constants.Rect rectFound = new Constants.Rect();
            boolean pageFound = false;
            int i = 0;
            for (i = 0; i < foundScene.getPages().size() && !pageFound; ++i) {
                Page pageModel = (Page) foundScene.getPages().get(i);
                rectFound.origin.x += rectFound.size.width;
                rectFound.size.height = pageModel.getSize().height / foundScene.getSize().height;
                rectFound.size.width = pageModel.getSize().width / foundScene.getSize().width;
                pageFound |= rectFound.isIntersect((Constants.Rect) this.getAVEDocument().getSceneRect().get(sceneId));
            }

            // The loop's ++i runs once after the match, so one is taken off: 1 in the example
            // above. When no page matches, i ends on the last page.
            i -= 1;
            // Kept in a field because applyPendingScene also reads it when the scene is applied
            // after a later load.
            this.animatedSpreadNavigation = animate;

            if (foundScene != null) {
                int articleTarget = foundScene.getArticleIndex();

                // This compares against the article index the base class recorded at the last
                // page selection, not getCurrentArticleIndex().
                if (articleTarget != articleIndex) {
                    // Scene in another article: it is queued under that article, and the reader
                    // moves to page i of the spread at page 0 of that article; the queued scene
                    // runs after the load.
                    spreadPending = true;
                    pendingScenes.put(articleTarget, sceneId);
                    goToPageInSpreadInArticle(articleTarget, 0, i, null, animateArticle);
                } else {
                    // Same article but its page has not loaded: the scene waits in the queue for
                    // onFinishedLELoading.
                    if (!this.getCurrentLayoutContainer().isLoaded()) {
                        spreadPending = true;
                        pendingScenes.put(articleTarget, sceneId);
                    } else {

                        // Without animation in landscape the scene is neither applied nor queued.
                        if (!animatedSpreadNavigation && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            return;
                        }

                        // Only a spread page is moved to the scene rect; a plain page is left as
                        // it is.
                        if (this.getCurrentLayoutContainer().getPageModel() instanceof Spread) {
                            this.getReadingMotionNavigator().goToSceneRect(sceneId, (Constants.Rect) getAVEDocument().getSceneRect().get(sceneId));
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves to page toPageIndex of the spread at (index, pageIndex): it scrolls the current
     * spread, swipes to a near article, or shows the target and queues the scroll until the
     * target's elements exist (goToPendingPage).
     */
    public void goToPageInSpreadInArticle(int index, int pageIndex, int toPageIndex, AnimationMultipleListener animationEndListener, boolean animate) {
        if (!documentReady) {
            animate = false;
        }
        Spread page;
        try {
            // The cast checks that the target is a spread; a page of another type throws and takes
            // the plain goToArticlePage path with the same animation choice.
            page = (Spread) this.document.getArticles().get(index).getPage(this.getContext(), pageIndex);
        } catch (ClassCastException e) {
            Log.d("ReaderView", "goToPageInSpreadInArticle called on a Page instead of a spread.");
            goToArticlePage(index, pageIndex, animate);
            return;
        }

        // A spread without pages, a missing pager or a missing current layout takes the same
        // fallback, logged.
        if (page == null || page.getPages() == null || pagerArticles == null || pagerArticles.getCurrentLayoutPager() == null
                        || this.getCurrentLayoutContainer() == null) {
            Log.d("ReaderView", "goToPageInSpreadInArticle called while in wrong state or bad spread");
            goToArticlePage(index, pageIndex, animate);
            return;
        }

        int currentArticleIndex = this.getCurrentArticleIndex();
        int currentPageIndex = this.getCurrentPageIndex();
        int currentPageIndexInSpread = this.getCurrentLayoutContainer().getCurrentPageIndexInSpread();
        int count = page.getPages().size();
        boolean inPortrait = DeviceUtils.isInPortrait(this.getContext());

        // Stored for goToPendingPage, which runs a queued scroll with this same animation choice.
        animateTransition = animate;

        // Without animation goToArticleSpread picks between a directional jump, a queued scroll
        // and an immediate scroll.
        if (!animate) {
            this.goToArticleSpread(index, pageIndex, toPageIndex, animationEndListener);
        } else if (index == currentArticleIndex && pageIndex != currentPageIndex) {
            // Another page of the current article: the nested pager goes there and toPageIndex is
            // not passed on.
            goToPageInArticle(pageIndex, true);
        } else if ((index == currentArticleIndex && pageIndex == currentPageIndex)) {
            // Already on the target spread: only the spread scrolls, and the caller's end listener
            // hears its end.
            this.scrollLayoutToPage(toPageIndex, index, animationEndListener, true);
        } else if ((inPortrait && (Math.abs(index - currentArticleIndex) < 2) && ((toPageIndex == 0 && currentPageIndexInSpread == count - 1) || (toPageIndex == --count && currentPageIndexInSpread == 0)))
                        || (!inPortrait && Math.abs(index - currentArticleIndex) < 2)) {
            // A neighbouring article in landscape, or in portrait when the move crosses a spread
            // edge, swipes the article pager; in portrait with 3 pages, going to page 0 from page
            // in spread 2 qualifies, and toPageIndex is not passed on.
            goToArticleInternal(index, true);
        } else {
            // Otherwise the target page is shown at once and the scroll to toPageIndex is queued
            // by (article, page in spread), with a null end listener, for onFinishedLECreated to
            // run.
            if (useAnimationFrame) {
                animationFrame = new PagerAnimationFrame(this.getContext(), getAVEDocument(), currentArticleIndex, currentPageIndex,
                                currentPageIndexInSpread, index, pageIndex, toPageIndex);
                addView(animationFrame);
                animationListener = new FrameAnimationListener(animationFrame) {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        super.onAnimationStart(animation);

                        pendingScrollToPage = true;
                        pendingPageSwitches.put(new Point(index, toPageIndex), null);
                        pagerArticles.showNestedPage(index, pageIndex);
                    }
                };
                animationFrame.setAnimationListener(animationListener);
            } else {
                pendingScrollToPage = true;
                pendingPageSwitches.put(new Point(index, toPageIndex), null);
                this.runWithFade(new Runnable() {

                    @Override
                    public void run() {
                        pagerArticles.showNestedPage(index, pageIndex);
                    }
                });
            }
        }
    }

    public void goToArticleSpread(int articleIndex, int pageIndex, int spreadIndex, final AnimationMultipleListener animationEndListener) {

        int currentArticle = getCurrentArticleIndex();
        if (pageIndex != -1) {
            if (articleIndex != getCurrentArticleIndex()) {
                // Entering another article, a spreadIndex of 1 comes from the right, any other
                // value from the left.
                PageDirection direction = PageDirection.LEFT;
                if (spreadIndex == 1) {
                    direction = PageDirection.RIGHT;
                }
                goToPageWithDirection(articleIndex, pageIndex, direction);
            } else if (articleIndex == getCurrentArticleIndex()
                            && (pagerArticles.getLayoutAt(currentArticle).getLayoutContainer() == null || !pagerArticles.getLayoutAt(currentArticle)
                                            .getLayoutContainer().isLoaded())) {
                // The current article's container is missing or not loaded: the scroll waits in
                // pendingPageSwitches for goToPendingPage.
                pendingScrollToPage = true;
                pendingPageSwitches.put(new Point(articleIndex, spreadIndex), null);
            } else {
                this.scrollLayoutToPage(spreadIndex, currentArticle, null, false);
            }
        } else {
            goToArticleInternal(articleIndex, false);
        }

    }

    /**
     * Scrolls the current article's spread to toPageIndex; a call for any other article is
     * dropped, so a queued switch takes effect only once its article is current.
     */
    private void scrollLayoutToPage(int toPageIndex, int index, AnimationMultipleListener endListener, boolean animate) {
        if (index == getCurrentArticleIndex()) {
            LayoutContainer container = this.pagerArticles.getLayoutAt(index).getLayoutContainer();
            container.scrollToPage(toPageIndex, endListener, animate);
        }
    }

    /**
     * At the target already, only the go-to event is posted and visibility restored; otherwise
     * gestures go off and the pager moves by fade, swipe or frame, and isAtIndex or the frame's
     * end turns them back on.
     */
    private void goToPageInternal(int index, int pageIndex, boolean animate) {
        int currentArticle = getCurrentArticleIndex();
        int currentPage = getCurrentPageIndex();

        if (currentArticle == index && currentPage == pageIndex) {
            // Just post event
            final LayoutContainer layoutContainer = pagerArticles.getLayoutAt(currentArticle).getLayoutContainer();
            globalListener.notifyGoToPage(layoutContainer, index, pageIndex);
            restoreVisibility();
        } else {
            EventWellLayout.forContext(activity).disableGestures();

            if (!animate) {
                runWithFade(new Runnable() {

                    @Override
                    public void run() {
                        pagerArticles.showNestedPage(index, pageIndex);
                    }
                });

            } else if (currentArticle == index && Math.abs(currentPage - pageIndex) < 2
                            || Math.abs(currentArticle - index) < 2) {
                // The test reads as (same article and within one page) or (within one article),
                // since && binds tighter than ||, so any neighbouring article is swiped whatever
                // its page.
                this.pagerArticles.showNestedPage(index, pageIndex);
            } else {

                if (useAnimationFrame) {
                    animationFrame = new PagerAnimationFrame(getContext(), getAVEDocument(), currentArticle, currentPage,
                                    getCurrentLayoutContainer().getCurrentPageIndexInSpread(), index, pageIndex, -1);
                    addView(animationFrame);
                    animationListener = new FrameAnimationListener(animationFrame) {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            super.onAnimationStart(animation);
                            pagerArticles.showNestedPage(index, pageIndex);
                        }
                    };
                    animationFrame.setAnimationListener(animationListener);
                } else {
                    this.runWithFade(new Runnable() {

                        @Override
                        public void run() {
                            pagerArticles.showNestedPage(index, pageIndex);
                        }
                    });
                }
            }
        }
    }

    /**
     * Like the non-animated branch of goToPageInternal, except the pager enters the target from
     * the given side; when it moves, it goes through runWithFade.
     */
    private void goToPageWithDirection(int index, int pageIndex, final PageDirection direction) {
        int currentArticle = getCurrentArticleIndex();
        int currentPage = getCurrentPageIndex();

        if (currentArticle == index && currentPage == pageIndex) {
            // Just post event
            final LayoutContainer layoutContainer = pagerArticles.getLayoutAt(currentArticle).getLayoutContainer();
            globalListener.notifyGoToPage(layoutContainer, index, pageIndex);
            restoreVisibility();
        } else {
            EventWellLayout.forContext(activity).disableGestures();

            this.runWithFade(new Runnable() {

                @Override
                public void run() {
                    pagerArticles.showNestedPageWithDirection(index, pageIndex, direction);
                }
            });
        }
    }

    /**
     * Moves to page 0 of article index; being in that article on another page still counts as a
     * move. Guided reading is stopped before any move.
     */
    private void goToArticleInternal(int index, boolean animate) {
        int currentArticle = getCurrentArticleIndex();
        int currentPage = getCurrentPageIndex();

        if (currentArticle == index && currentPage == 0) {
            // Just post event
            final LayoutContainer layoutContainer = pagerArticles.getLayoutAt(currentArticle).getLayoutContainer();
            globalListener.notifyGoToPage(layoutContainer, index, 0);
            restoreVisibility();
        } else {
            readingMotionNavigator.stopGuidedReading();
            EventWellLayout.forContext(activity).disableGestures();

            if (!animate) {
                runWithFade(new Runnable() {

                    @Override
                    public void run() {
                        pagerArticles.goToPage(index, false);
                    }
                });

            } else if (Math.abs(currentArticle - index) < 2) {
                // A neighbouring article is swiped with animation; farther ones jump by frame or
                // fade.
                this.pagerArticles.goToPage(index, true);
            } else {

                if (useAnimationFrame) {
                    animationFrame = new PagerAnimationFrame(getContext(), getAVEDocument(), currentArticle, currentPage,
                                    getCurrentLayoutContainer().getCurrentPageIndexInSpread(), index, 0, -1);
                    addView(animationFrame);
                    animationListener = new FrameAnimationListener(animationFrame) {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            super.onAnimationStart(animation);

                            pagerArticles.goToPage(index, false);
                        }
                    };
                    animationFrame.setAnimationListener(animationListener);
                } else {
                    this.runWithFade(new Runnable() {

                        @Override
                        public void run() {
                            pagerArticles.goToPage(index, false);
                        }
                    });
                }
            }
        }
    }

    /**
     * Moves the current article's nested pager to pageIndex, and -1 does nothing; with animation a
     * page at most one away is swiped and farther ones jump, so from page 4, page 5 swipes and
     * page 7 jumps.
     */
    private void goToPageInArticle(int pageIndex, boolean animate) {
        if (pageIndex != -1) {
            int currentArticle = getCurrentArticleIndex();
            int currentPage = getCurrentPageIndex();

            if (!animate) {
                if (currentPage == pageIndex) {
                    // Just post event
                    final LayoutContainer layoutContainer = pagerArticles.getLayoutAt(currentArticle).getLayoutContainer();
                    globalListener.notifyGoToPage(layoutContainer, currentArticle, pageIndex);
                    restoreVisibility();
                } else {
                    EventWellLayout.forContext(activity).disableGestures();

                    this.pagerArticles.goToNestedPage(pageIndex, false);
                }
            } else if (Math.abs(currentPage - pageIndex) < 2) {
                this.pagerArticles.goToNestedPage(pageIndex, true);
            } else {
                if (useAnimationFrame) {
                    animationFrame = new PagerAnimationFrame(getContext(), getAVEDocument(), currentArticle, currentPage,
                                    getCurrentLayoutContainer().getCurrentPageIndexInSpread(), currentArticle, pageIndex, -1);
                    addView(animationFrame);
                    animationListener = new FrameAnimationListener(animationFrame) {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            super.onAnimationStart(animation);

                            pagerArticles.goToNestedPage(pageIndex, false);
                        }
                    };
                    animationFrame.setAnimationListener(animationListener);
                } else {
                    this.runWithFade(new Runnable() {
                        @Override
                        public void run() {
                            pagerArticles.goToNestedPage(pageIndex, false);
                        }
                    });
                }
            }
        }
    }

    /**
     * Ends a fade transition: the pending fallback is cancelled and a hidden view fades back in;
     * without fade transitions it does nothing.
     */
    private void restoreVisibility() {
        if (document.hasFadeTransitionEnable()) {
            // With the fallback removed, hideFadeRunnable cannot start a second fade-in after this
            // one.
            handler.removeCallbacks(hideFadeRunnable);

            if (getVisibility() == View.INVISIBLE) {
                setVisibility(View.VISIBLE);
                startAnimation(fadeInAnimation);
            }
        }
    }

    /**
     * Hides the move behind a fade-out: the pager fades over 200 ms, then the view is hidden and
     * the move runs; restoreVisibility fades it in after the next load. Without fades, or when
     * already hidden, the move runs at once.
     */
    private void runWithFade(final Runnable runnable) {
        if (!document.hasFadeTransitionEnable()) {
            runnable.run();
        } else if (getVisibility() == View.VISIBLE) {
            // The listener is placed on the shared fade-out for this move; it runs the move only
            // once the fade-out has ended.
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(View.INVISIBLE);

                    runnable.run();
                }
            });
            // The fade plays on the pager, while the visibility change at its end applies to this
            // whole view.
            pagerArticles.startAnimation(fadeOutAnimation);

            // If no load calls restoreVisibility within 3000 ms, hideFadeRunnable fades the view
            // back in.
            handler.postDelayed(hideFadeRunnable, 3000);
        } else {
            runnable.run();
        }
    }

    /**
     * Gets the current layout container.
     * 
     * @return the currentlayout container
     */
    public LayoutContainer getCurrentLayoutContainer() {
        // Throws a NullPointerException while the article pager has no current layout pager, a
        // state onPageReferenceChanged checks for.
        return pagerArticles.getCurrentLayoutPager().getLayoutContainer();
    }

    /**
     * One builder shared by the three reference methods; each call clears and refills it.
     */
    private StringBuilder referenceBuilder = new StringBuilder();

    /**
     * "article/page/page in spread", for example "2/0/1". The returned string comes from a shared
     * builder and is valid only until the next call.
     */
    public String getPageReference() {
        referenceBuilder.setLength(0);
        referenceBuilder.append(getCurrentArticleIndex());
        referenceBuilder.append("/");
        referenceBuilder.append(getCurrentPageIndex());
        referenceBuilder.append("/");
        referenceBuilder.append(getCurrentLayoutContainer().getCurrentPageIndexInSpread());

        return referenceBuilder.toString();
    }

    /**
     * Like getPageReference with a chosen page in spread: at article 2, page 0, an argument of 1
     * gives "2/0/1".
     */
    public String getPageReferenceInSpread(int pageIndexInSpread) {
        referenceBuilder.setLength(0);
        referenceBuilder.append(getCurrentArticleIndex());
        referenceBuilder.append("/");
        referenceBuilder.append(getCurrentPageIndex());
        referenceBuilder.append("/");
        referenceBuilder.append(pageIndexInSpread);

        return referenceBuilder.toString();
    }

    /**
     * Builds the same text as getPageReference; onPageReferenceChanged compares it with the last
     * reference to detect a change.
     */
    public String getCurrentPageReference() {
        referenceBuilder.setLength(0);
        referenceBuilder.append(getCurrentArticleIndex());
        referenceBuilder.append("/");
        referenceBuilder.append(getCurrentPageIndex());
        referenceBuilder.append("/");
        referenceBuilder.append(getCurrentLayoutContainer().getCurrentPageIndexInSpread());

        return referenceBuilder.toString();
    }

    @Override
    public int getCurrentArticleIndex() {
        // The article index is the article pager's current page.
        return this.pagerArticles.getCurrentPage();
    }

    /**
     * The page index is the current page of the current article's nested pager; 0 when that
     * article has no layout or no pager yet.
     */
    @Override
    public int getCurrentPageIndex() {
        Pager pager = null;
        LayoutPagerControl control = this.pagerArticles.getLayoutAt(this.getCurrentArticleIndex());
        if (control != null) {
            pager = control.getPager();
        }
        return (pager != null) ? pager.getCurrentPage() : 0;
    }

    public Pager getPagerArticles() {
        return pagerArticles;
    }

    /**
     * Release views.
     */
    public void releaseCaches() {
        // The stores reset here are whichever instances are current when this runs;
        // releaseResources installs this reader's own before calling it.
        this.pagerArticles.prepareCurrentLayout();
        LayoutElementStore.reset();
        ReaderPersistenceStore.reset();
        ReaderStateManager.reset();
    }

    /**
     * Document viewer starting.
     */
    public void onDocumentStart() {
        // A reader still open (the one this reader replaces) keeps its stores and saves them as it
        // is released: this reader's document state goes into stores of its own.
        ReaderPersistenceStore.setInstance(null);
        LayoutElementStore.setInstance(null);
        ReaderStateManager.setInstance(null);
        // The persistence store is created with the document path before the state manager is
        // made; the three instances are kept so releaseResources can install them again.
        ReaderPersistenceStore.getInstance(getContext()).setPath(getAVEDocument().getDocumentPath());
        stateManager = ReaderStateManager.getInstance(this, getAVEDocument());
        persistenceStore = ReaderPersistenceStore.getInstance(getContext());
        elementStore = LayoutElementStore.getInstance(getContext());
        // The current layout is prepared only once the new stores are in place.
        pagerArticles.prepareCurrentLayout();
    }

    public void releaseTileCache() {
        // Shuts down the shared tile loader; releaseResources does not call this.
        TileLoader.getInstance().shutdown();
    }

    /**
     * Whether a reader was started since this one: the process-wide parts are that reader's then.
     */
    public boolean isReplaced() {
        // Compares the process-wide state manager with the one this reader made in
        // onDocumentStart.
        return ReaderStateManager.getCurrent() != stateManager;
    }

    /**
     * The pager layouts are torn down first, then the static caches and executors are shut down.
     * The dispatch manager is released, which drops every listener the constructor registered. When
     * a reader was started since, only this reader's own parts are released: that reader's manager
     * and stores are put back, and its caches and executors stay.
     */
    public void releaseResources() {
        boolean replaced = isReplaced();
        // Object listeners hear of the release first, while the reader and its pages are still
        // intact.
        globalListener.notifyObjectEvent(this);
        // The listeners go first: tearing the pages down moves them, and nobody is to hear of it.
        DispatchListenersManager current = DispatchListenersManager.setInstance(null);
        // The pages are torn down with this reader's own stores, which releaseCaches saves and drops.
        ReaderPersistenceStore successorsStore = ReaderPersistenceStore.setInstance(persistenceStore);
        // setInstance returns the instance it replaces, so the successor's stores are held here to
        // be put back below.
        LayoutElementStore successorsElements = LayoutElementStore.setInstance(elementStore);
        ReaderStateManager successorsState = ReaderStateManager.setInstance(stateManager);

        // The layouts are unloaded and removed, then the pager's views and this view's, before the
        // caches are released.
        this.pagerArticles.unloadAllLayouts();
        this.pagerArticles.unloadAllLayouts();
        this.pagerArticles.removeLayoutAt(-1);
        this.pagerArticles.removeLayoutAt(1);
        this.pagerArticles.removeLayoutAt(0);
        this.pagerArticles.removeAllViews();
        this.removeAllViews();

        this.releaseCaches();
        EventWellLayout.forContext(getContext()).removeFromCache();
        // With a successor, its dispatch manager and stores go back and the method returns before
        // anything process-wide is shut down.
        if (replaced) {
            DispatchListenersManager.setInstance(current);
            ReaderPersistenceStore.setInstance(successorsStore);
            LayoutElementStore.setInstance(successorsElements);
            ReaderStateManager.setInstance(successorsState);
            return;
        }

        // Only the last reader reaches this point: the executors stop first, then each shared
        // cache and pool is released.
        EngineExecutors.shutdown();

        LayoutElementCache.release();
        GalleryManager.release();
        BitmapCache.releaseInstance();
        PdfContainerNewLib.getExecutor().clear();
        PdfContainerNewLib.releaseInstance();
        ReusedBitmapCache.releaseInstance();
        PreviewManager.release();
        DocumentPage.release();
        LEBackgroundPDF.release();
        SearchIndexer.clearCurrentQuery();
    }

    public void onReset() {}

    /**
     * Fallback timer posted by runWithFade and cancelled by restoreVisibility.
     */
    private final Runnable hideFadeRunnable = new Runnable() {
        @Override
        public void run() {
            restoreVisibility();
        }
    };

    /**
     * Animation choice of the last spread move, used when a queued scroll runs in goToPendingPage.
     */
    private boolean animateTransition;

    /**
     * Called by the article pager once it settles on an index; the first call marks the document
     * ready, which allows animated jumps, and gestures come back unless guided reading is active.
     */
    @Override
    public void isAtIndex(Pager pager, int index, GestureReceiver receiver) {
        if (!documentReady) {
            documentReady = true;
        }

        if (!readingMotionNavigator.isGuidedActive()) {
            EventWellLayout.forContext(activity).enableGestures();
        }

        // With guided navigation activated, the current container's detector reports to the
        // listener set by setOnReadingMotionDetectorListener.
        if (document.getReaderSettings().isGuidedNavigationActivated()) {
            this.getCurrentLayoutContainer().getReadingMotionDetector().setDetectorListener(readingMotionDetectorListener);
        }

        // super.isAtIndex runs first; the articleIndex and pageIndex fields passed below are the
        // values it leaves.
        super.isAtIndex(pager, index, receiver);
        // The reader is at this page now: the page's listeners (last page read, stats, bars,
        // bookmarks) are told.
        globalListener.notifyGoToPage(getCurrentLayoutContainer(), articleIndex, pageIndex);

        // For a spread, the preview manager is asked for the previews pending after this page.
        Page page = getCurrentLayoutContainer().getPageModel();
        if (page instanceof Spread) {
            PreviewManager.getInstance().findPendingAfter(page);
        }
    }

    /**
     * Reference last reported to container listeners; it starts empty so the first real reference,
     * such as "0/0/0", differs.
     */
    private String    lastPageReference = "";
    /**
     * Set when a spread scroll is queued; onFinishedLECreated clears it after running the scroll.
     */
    boolean           pendingScrollToPage;
    /**
     * Set by goToScene when a scene waits for a load; the next onFinishedLELoading, for whatever
     * article, applies pending scenes and clears it.
     */
    private boolean   spreadPending;
    private boolean   animatedSpreadNavigation;
    /**
     * Article whose scene waits for the spread scroll started in applyPendingScene; read by
     * animationEndListener.
     */
    private int       pendingArticleIndex;

    /**
     * Runs the queued spread scroll of the current article, if any, with the stored animation
     * choice; the entry is removed before scrolling so it runs once.
     */
    public void goToPendingPage() {
        Point pendingPageSwitch = null;

        int currentArticle = getCurrentArticleIndex();
        AnimationMultipleListener listener = null;
        // the last matching entry wins
        for (Map.Entry<Point, AnimationMultipleListener> entry : pendingPageSwitches.entrySet()) {
            Point next = entry.getKey();
            if (currentArticle == next.x) {
                listener = entry.getValue();
                pendingPageSwitch = next;
            }
        }

        if (pendingPageSwitch != null) {
            pendingPageSwitches.remove(pendingPageSwitch);

            this.scrollLayoutToPage(pendingPageSwitch.y, pendingPageSwitch.x, listener, animateTransition);
        }
    }

    /**
     * Stops at the first entry whose article matches; an empty map gives false.
     */
    public boolean hasPendingForArticle(int articleIndex) {
        boolean found = false;
        for (Iterator<Map.Entry<Point, AnimationMultipleListener>> iterator = pendingPageSwitches.entrySet().iterator(); iterator.hasNext() && !found;) {
            Map.Entry<Point, AnimationMultipleListener> e = iterator.next();
            found |= articleIndex == e.getKey().x;
        }

        return found;
    }

    /**
     * Scene ids waiting for their article to load, one per article: a later scene for the same
     * article replaces the earlier one.
     */
    private final Map<Integer, String>                                               pendingScenes;

    /**
     * Queued spread scrolls keyed by (article, page in spread); each value is an end listener, and
     * every entry put in this class has null.
     */
    final Map<Point, AnimationMultipleListener>                                      pendingPageSwitches;

    /**
     * Applies the scene queued for the article once a page has loaded. On a spread the scene is
     * moved to only if the shown page meets it, and not in landscape without animation; otherwise
     * the spread scrolls and animationEndListener applies the scene later.
     */
    public void applyPendingScene(LayoutContainer container, int articleIndex) {
        if (pendingScenes.containsKey(articleIndex)) {
            final String scene = pendingScenes.get(articleIndex);

            Page pageModel = getCurrentLayoutContainer().getPageModel();
            if (pageModel instanceof Spread) {

                Spread model = (Spread) pageModel;
                int pageIndexInSpread = getCurrentLayoutContainer().getCurrentPageIndexInSpread();
                Constants.Rect pageRect = getCurrentLayoutContainer().getPageRect(pageIndexInSpread);

                if (pageRect.isIntersect((Constants.Rect) getAVEDocument().getSceneRect().get(scene))
                                && (animatedSpreadNavigation || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)) {
                    this.getReadingMotionNavigator().goToSceneRect(scene, (Constants.Rect) getAVEDocument().getSceneRect().get(scene));
                    pendingScenes.remove(articleIndex);
                } else {
                    pendingArticleIndex = articleIndex;
                    int j = model.getPages().size() - 1;
                    // Scrolls to the mirrored page of the spread: with 2 pages, from page 0 the
                    // target is 1 and from page 1 it is 0.
                    this.getCurrentLayoutContainer().scrollToPage(j - pageIndexInSpread, animationEndListener, false);
                }
            } else {
                this.getReadingMotionNavigator().goToSceneRect(scene, (Constants.Rect) getAVEDocument().getSceneRect().get(scene));

                pendingScenes.remove(articleIndex);
            }
        }
    }

    /**
     * Ends the scroll started by applyPendingScene: it detaches itself from the animator and, 350
     * ms after the scroll ends, moves to the scene queued for pendingArticleIndex and removes it.
     */
    AnimationMultipleListener animationEndListener = new AnimationMultipleListener() {

        @Override
        public void onAnimationMultipleChanged(Object source, float[] percents) {}

        @Override
        public void onAnimationMultipleEnded(Object source) {
            ((PageAnimator) source).setListener(null);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    String scene = pendingScenes.get(pendingArticleIndex);
                    getReadingMotionNavigator().goToSceneRect(scene, (Constants.Rect) getAVEDocument().getSceneRect().get(scene));
                    pendingScenes.remove(pendingArticleIndex);
                }
            };
            // The delay is measured from the end of the scroll animation, on this view's handler.
            handler.postDelayed(runnable, 350);
        }

        @Override
        public void onAnimationMultipleStarted(Object source) {}

        @Override
        public void onAnimationMultipleStopped(Object source) {}
    };

    /**
     * On each page change the orientation request follows the current orientation and any open
     * popup closes.
     */
    @Override
    public void onPageChanged(PagerLayout layout, int index, GestureReceiver receiver) {
        updateOrientation();
        dismissPopup();
    }

    /**
     * Once the page has settled, the document orientation applies again unless orientation is
     * locked.
     */
    @Override
    public void onPageSettled(PagerLayout layout, int index, GestureReceiver receiver) {
        unlockOrientation();
    }

    /**
     * Method to update the current screen orientation in reader use for all slides of this specific document.
     */
    public void updateOrientation() {
        // Keeps the current orientation while letting the sensor flip it: landscape asks for
        // landscape-sensor, portrait for portrait-sensor, anything else is unspecified; while
        // locked nothing changes.
        if (!orientationLocked) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Horizontal
                activity.setRequestedOrientation(AFMultiOSWrapper.getScreenOrientationLandscapeSensor());
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Vertical
                activity.setRequestedOrientation(AFMultiOSWrapper.getScreenOrientationPortraitSensor());
            } else {
                // Both
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    /**
     * Method called to lock the orientation instead of auto-rotating it. Calling this function will make the orientation the one in
     * current (it cannot change anymore).
     */
    public void lockOrientation() {
        // Unlike updateOrientation, the fixed landscape or portrait is requested, so the sensor
        // cannot flip it either.
        orientationLocked = true;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Horizontal
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Vertical
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // Both
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Method to unlock the orientation if it has been locked before.
     */
    public void unlockOrientation() {
        // Reapplies the document orientation only when not locked and leaves orientationLocked as
        // it is; onUnlockOrientation and animateBitmap handle the flag themselves.
        if (!orientationLocked) {
            ReaderEngineUtils.setOrientationForDocument(activity, this.getAVEDocument());
        }
    }

    /**
     * Method to animate the current visible LE to the specified desired rect.
     * 
     * @param targetRect
     *            Desired rect.
     * @param zoomFinal
     *            Desired zoom factor to apply to the final rect.
     */
    public void animateToFullscreenRect(Constants.Rect targetRect, double zoomFinal) {
        LayoutContainer container = this.getCurrentLayoutContainer();
        // This view becomes the listener, so onAnimationMultipleEnded turns gestures back on when
        // the move to the rect ends.
        container.getAnimationsManager().setAnimationListener(this);
        container.getAnimationsManager().animateToRect(targetRect, zoomFinal);
    }

    @Override
    public void onAnimationMultipleChanged(Object source, float[] percents) {}

    /**
     * Shared by rect animations and index jumps; the preload branch acts only after goToIndexEntry
     * has turned preloading off.
     */
    @Override
    public void onAnimationMultipleEnded(Object source) {
        ((PageAnimator) source).setListener(null);
        EventWellLayout.forContext(activity).enableGestures();

        if (!pagerArticles.isPreloadEnabled()) {
            pagerArticles.setPreloadEnabled(true);
            pagerArticles.loadCurrentLayout();
            pagerArticles.startCurrentLayout();
        }
    }

    @Override
    public void onAnimationMultipleStarted(Object source) {}

    @Override
    public void onAnimationMultipleStopped(Object source) {}

    /**
     * Preloading stays off during the animated jump. onAnimationMultipleEnded turns it back on and
     * loads and starts the current layout.
     */
    public void goToIndexEntry(final ContentIndexController controller, final String pageId) {
        // A page id that matches no page gives article 0 (see findArticleIndex); the controller
        // then hears of the index change as an index listener.
        int articleIndex = findArticleIndex(pageId);
        this.pagerArticles.addIndexListener(controller);
        this.pagerArticles.setPreloadEnabled(false);
        this.pagerArticles.goToPage(articleIndex, true);
    }

    /**
     * Searches every page of every article in the layout best suited to the activity and returns
     * the article of the last match; with no match it returns 0, the same as a match in the first
     * article.
     */
    public int findArticleIndex(final String pageId) {
        int articleIndex = 0;
        int index = 0;
        LayoutDescription layout = this.document.getBestLayout(this.activity);
        for (Article article : this.document.getArticles()) {
            for (Page page : article.getLayout(layout).getPages()) {
                if (page.getIndex().equals(pageId)) {
                    articleIndex = index;
                }
            }
            ++index;
        }
        return articleIndex;
    }

    /**
     * Once a container's elements exist, each gets the action controller; a queued spread scroll
     * runs if one waits for this container's article.
     */
    @Override
    public void onFinishedLECreated(LayoutContainer container, List<LayoutElement<? extends LayoutElementDescription>> layoutElements) {
        addLayoutElements((List) layoutElements);

        if (this.pendingScrollToPage
                        && hasPendingForArticle(container.getPageModel().getArticleIndex())) {
            goToPendingPage();
            pendingScrollToPage = false;
        }
    }

    /**
     * Loads of pages that are not current only get listeners attached, the orientation, pending
     * scenes and the visibility restore.
     */
    @Override
    public void onFinishedLELoading(LayoutContainer container, List<LayoutElement<? extends LayoutElementDescription>> layoutElements) {

        // Apply listeners in separate layouts
        for (LayoutElement<? extends LayoutElementDescription> layoutElement : layoutElements) {
            layoutElement.accept(mediaListener);
            layoutElement.accept(subLayoutListener);
        }

        // Outside swipe navigation and guided reading, the document orientation is reapplied after
        // each load.
        if (pagerArticles.getSwitchPageEventType() != AVEDocument.NavigationModeType.SWIPE && !readingMotionNavigator.isGuidedActive()) {
            unlockOrientation();
        }
        // Only a load of the current article and page runs markers and page-loaded listeners.
        if (container.getPageModel().getArticleIndex() == getCurrentArticleIndex()
                        && container.getPageModel().getIndexInArticle() == getCurrentPageIndex()) {
            if (ignoreNextLoad)
                ignoreNextLoad = false;

            // A marker registered for this page, as goToAnchor does, runs now that its page has
            // loaded.
            runPendingMarker();
            // During a frame jump the notification waits for the end of the animation; if the
            // animation already ended, it is sent now and the listener dropped.
            if (animationListener != null) {
                if (!animationListener.finished) {
                    animationListener.pendingReload = true;
                } else {
                    notifyPageLoaded(container);
                    animationListener = null;
                }
            } else {
                notifyPageLoaded(container);
            }
        }

        // spreadPending makes any load try the pending scene; applyPendingScene does nothing
        // unless a scene is queued for this container's article.
        if (spreadPending || pendingScenes.containsKey(container.getPageModel().getArticleIndex())) {
            this.applyPendingScene(container, container.getPageModel().getArticleIndex());
            spreadPending = false;
        }

        // Every load ends a fade transition, even a load of a page that is not current.
        restoreVisibility();
    }

    /**
     * Method called to add a list of layoutElements to the ReaderView. Add Gestures to them so that action performed on them are
     * handled by ReaderView.
     * 
     * @param layoutElements
     *            List of LayoutElements.
     */
    public void addLayoutElements(List<LayoutElement<?>> layoutElements) {
        for (LayoutElement<?> le : layoutElements) {
            this.addLayoutElement(le);
        }
    }

    /**
     * Method called to add a specific layoutElement to the ReaderView. Add Gestures to them so that action performed on them are
     * handled by ReaderView.
     * 
     * @param layoutElement
     *            LayoutElement.
     */
    public void addLayoutElement(LayoutElement<?> layoutElement) {
        // Taps and actions of the element are sent to this reader's action controller.
        ReaderEngineUtils.setElementActionListener(layoutElement, aveActionController);
    }

    /**
     * Takes out the listeners keyed on the current (article, page), a negative page counting as 0;
     * addPageLoadListener keys on page 0, so its listeners fire only when an article's first page
     * loads.
     */
    private List<PageLoadListener>   takePendingPageLoaders() {
        int currentArticle = getCurrentArticleIndex();
        int currentPage = getCurrentPageIndex();
        if (currentPage < 0) {
            currentPage = 0;
        }
        Point targetPage = new Point(currentArticle, currentPage);

        List<PageLoadListener> listener = readingMotionListeners.get(targetPage);
        if (listener != null) {
            readingMotionListeners.remove(targetPage);
        }

        return listener;
    }

    /**
     * Per-page listeners are called once and dropped; global listeners under (-1, -1) stay and
     * hear every current-page load. Both get the current article index.
     */
    private void notifyPageLoaded(LayoutContainer container) {
        if (this.readingMotionListeners != null && this.readingMotionListeners.size() > 0) {
            List<PageLoadListener> pendingListeners = takePendingPageLoaders();
            if (pendingListeners != null) {
                for (PageLoadListener listener : pendingListeners) {
                    listener.currentPageLoaded(container, getCurrentArticleIndex());
                }
            }

            List<PageLoadListener> globalListeners = this.readingMotionListeners.get(new Point(-1, -1));
            if (globalListeners != null) {
                for (PageLoadListener listener : globalListeners) {
                    listener.currentPageLoaded(container, getCurrentArticleIndex());
                }
            }
        }
    }

    /**
     * Page-load listeners keyed by (article, page); (-1, -1) holds the global ones.
     */
    private final Map<Point, List<PageLoadListener>> readingMotionListeners;

    /**
     * Method to enable/disable the scrollBar of this {@link ReaderView}.
     * 
     * @param enabled
     *            True to show the scrollBar, false otherwise.
     */
    public void setScrollBarEnabled(boolean enabled) {
        pagerArticles.setScrollBarEnabled(enabled);
    }

    /**
     * Method to get if the current LE has running Animation.
     * 
     * @return true if an animation is running
     */
    public boolean isAnimationRunning() {
        return this.getCurrentLayoutContainer().getAnimationsManager().isAnimationRunning();
    }

    public void reloadCurrentPage() {
        // The position is read before reloadPages and restored without animation through the
        // spread path, which falls back to goToArticlePage for plain pages.
        int articleIndex = getCurrentArticleIndex();
        int pageIndex = getCurrentPageIndex();
        int pageIndexInSpread = getCurrentLayoutContainer().getCurrentPageIndex();
        pagerArticles.reloadPages();
        this.goToPageInSpreadInArticle(articleIndex, pageIndex, pageIndexInSpread, null, false);
    }

    /**
     * Method for executing a refresh on the current layout container.
     */
    public void refreshLayout() {
        this.getCurrentLayoutContainer().refresh();
    }

    public void setBottomOffset(int offset) {
        this.getCurrentLayoutContainer().setBottomOffset(offset);
    }

    /**
     * Zooms the current page on the rect (shares of the page), centred, at the zoom.
     */
    public void zoomToRect(Constants.Rect rect, double zoom) {
        this.getCurrentLayoutContainer().getAnimationsManager().animateToRect(rect, zoom);
    }

    public void openWeb(View layout, AveActionGoToWeb action) {
        // The link opens first; only in-app, non-mailto links from a layout element are reported
        // to element action listeners.
        ReaderEngineUtils.openWebAction(activity, action);

        String url = action.getUrl();
        if (!action.isExternMode() && !MailTo.isMailTo(url) && layout instanceof LayoutElement) {
            globalListener.notifyElementAction((LayoutElement<?>) layout, action);
        }
    }

    /**
     * @param actionGoToWeb
     */
    public void openInBrowser(AveActionGoToWeb actionGoToWeb) {
        ReaderEngineUtils.openInBrowser(activity, actionGoToWeb);
    }

    @Override
    public void dialogCancelled(Object sender) {
        // Cancelling the error dialog closes the activity, just as answering it does.
        if (sender.equals(ACTION_DIALOG_ERROR)) {
            activity.finish();
        }
    }

    @Override
    public void dialogResponse(boolean positive, Object sender) {
        // Any answer to the error dialog closes the activity; a positive answer about a web action
        // opens its link in the browser.
        if (sender.equals(ACTION_DIALOG_ERROR)) {
            activity.finish();
        } else if (sender instanceof AveActionGoToWeb && positive) {
            this.openInBrowser((AveActionGoToWeb) sender);
        }
    }

    protected void showPopup(View view, AveActionShowPopup action) {
        // A new popup is made for a popup type other than 0, or when none is showing; a type-0
        // request while one is showing is dropped.
        if (action.getPopupType() != 0 || popup == null
                        || !popup.isShowing()) {
            popup = ReaderEngineUtils.createPopup(activity, view, action, this.getAVEDocument(), aveActionController, this
                            .getCurrentLayoutContainer()
                            .getPageModel().getSize());
        }
    }

    private void dismissPopup() {
        if (this.popup != null && this.popup.isShowing()) {
            this.popup.dismiss();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Guided reading stops before the base class handles the change.
        if (documentReady) {
            readingMotionNavigator.stopGuidedReading();
        }
        super.onConfigurationChanged(newConfig);

        if (documentReady) {
            LayoutContainer shown = getCurrentLayoutContainer();
            // The shown container is prepared and hidden before a page of the new layout may
            // replace it.
            shown.prepareConfigurationChange();
            shown.setVisibility(View.GONE);
            dismissPopup();
            // In another layout, the page of the same pageIndex (or the spread holding it) is
            // shown, else the page at the same index (at the same page in spread, within its pages).
            int article = getCurrentArticleIndex();
            List<Page> pages = document.getArticle(article).getLayout(document.getArticle(article).getBestLayout(activity)).getPages();
            // If the shown page belongs to the new best layout, nothing is moved.
            if (!pages.contains(shown.getPageModel())) {
                // Fallback target: the same page index clamped to the last page, with the page in
                // spread clamped to that page's pages, or 0 for a plain page.
                List<String> numbers = SpreadHelper.splitString(shown.getPageModel().getPageIndex());
                int inSpread = shown.getCurrentPageIndexInSpread();
                String number = inSpread < numbers.size() ? numbers.get(inSpread) : null;
                int page = Math.min(getCurrentPageIndex(), pages.size() - 1);
                inSpread = pages.get(page) instanceof Spread ? Math.min(inSpread, ((Spread) pages.get(page)).getPages().size() - 1) : 0;
                // Going backwards, the earliest page whose split page index holds the number shown
                // before wins, and the number's position in it becomes the page in spread.
                for (int i = pages.size() - 1; i >= 0; i--) {
                    int at = SpreadHelper.splitString(pages.get(i).getPageIndex()).indexOf(number);
                    if (at >= 0) {
                        page = i;
                        inSpread = at;
                    }
                }
                // A page in spread above 0 is entered from the right, else from the left.
                pagerArticles.showNestedPageWithDirection(article, page, inSpread > 0 ? PageDirection.RIGHT : PageDirection.LEFT);
                // The newly shown container is prepared for the change as well.
                getCurrentLayoutContainer().prepareConfigurationChange();
            }
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Video result: the position and playing state become a media go-to action for the
        // element, with fullscreen not allowed.
        if (requestCode == 5113) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Retrieve from Extras the video object description (LEVideoDescription)
                LEVideoDescription description = (LEVideoDescription) data
                                .getSerializableExtra("ExtraDescription");
                // getExtras is read directly; data was checked for null just above.
                int resultPosition = data.getExtras().getInt(
                                "resultPosition");
                boolean resultIsPlaying = data.getExtras().getBoolean(
                                "resultIsPlaying");

                if (description != null) {
                    // Build a Media go to action for START/STOP
                    AveActionMediaGoTo goToMediaAction = new AveActionMediaGoTo();
                    goToMediaAction.setContentId(description.getID());
                    goToMediaAction.setTargetPosition(resultPosition);
                    goToMediaAction.setPlaying(resultIsPlaying);
                    goToMediaAction.setAllowedFullScreen(false);

                    // Perform Action
                    getAveActionController().performAction(null,
                                    goToMediaAction);
                }
            }
        } else if (requestCode == 4900) {
            // Gallery result: the last shown index becomes a content-index action, 0 when the
            // extra is missing.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Retrieve from Extras the gallery object description (LEImageCollectionDescription)
                LEImageCollectionDescription description = (LEImageCollectionDescription) data
                                .getSerializableExtra("ExtraDescription");
                int lastClickedIndex = data.getIntExtra(
                                "ExtraDiaporamaIndex", 0);

                if (description != null) {
                    // Build a go to image action for the gallery
                    AveActionChangeContentIndex goToGalleryAction = new AveActionChangeContentIndex();
                    goToGalleryAction.setContentId(description.getID());
                    goToGalleryAction.setIndex(lastClickedIndex);

                    // Update image mosaic
                    getAveActionController().performAction(null,
                                    goToGalleryAction);
                }
            }
        } else if (requestCode == 6000) {
            // Map result: the camera position from the extras becomes a go-to-location action with
            // its latitude, longitude, zoom and map type.
            if (resultCode == Activity.RESULT_OK && data != null) {
                LEMapDescription description = (LEMapDescription) data
                                .getSerializableExtra("ExtraDescription");
                CameraPosition2 position = (CameraPosition2) data
                                .getSerializableExtra("ExtraCameraPosition");

                if (description != null) {
                    AveActionMapGoToLocation goToLocationAction = new AveActionMapGoToLocation();
                    goToLocationAction.setContentId(description.getID());
                    goToLocationAction.setLatitude(position.getLatitude());
                    goToLocationAction.setLongitude(position.getLongitude());
                    goToLocationAction.setZoom(position.getZoom());
                    goToLocationAction.setMapType(position.getMapType());

                    getAveActionController().performAction(null,
                                    goToLocationAction);
                }
            }
        } else if (requestCode == 1) {
            // The action returned by the called activity is performed again with this view as
            // sender.
            if (resultCode == Activity.RESULT_OK && data != null) {
                AveActionDescription aveActionResult = (AveActionDescription) data.getSerializableExtra("EXTRA_RESULT_AVEACTION");

                // Recall the AveAction
                aveActionController.performAction(this, aveActionResult);
            }
        }
    }

    public boolean handlesResultCode(int requestCode) {
        // Lists the same four request codes handleActivityResult acts on; a code added there must
        // be added here.
        return requestCode == 5113
                        || requestCode == 4900
                        || requestCode == 6000
                        || requestCode == 1;
    }

    private ReaderEventListener readingMotionDetectorListener;
    private ReaderLifecycleListener guidedNavigationListener;
    private ReaderLifecycleListener guidedNavigationListenerReflow;
    private final ReaderPreferences settingsCache;
    /**
     * Marker actions waiting for their page, keyed by (article, page); goToAnchor adds them and
     * runPendingMarker runs and removes them.
     */
    private final Map<Point, AveActionGoToMarker> markers;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onPageReferenceChanged(LayoutContainer container) {
        // While the pager moves to another article it has no current page yet: the pages it loads
        // meanwhile are not the reader's.
        if (pagerArticles.getCurrentLayoutPager() == null) {
            return;
        }
        // Container listeners hear only of real changes: the same reference twice is reported
        // once.
        if (!lastPageReference.equals(this.getCurrentPageReference())) {
            lastPageReference = this.getCurrentPageReference();
            globalListener.notifyContainerChanged(container);
        }
    }

    @Override
    protected void performGoTo(int articleIndex, int pageIndex, boolean animate, ReaderViewAbs.GoToListener listener) {
        super.performGoTo(articleIndex, pageIndex, animate, listener);
        // A go-to that still moves the pager is told by isAtIndex, once its page is the current one.
        if (articleIndex == getCurrentArticleIndex() && pageIndex == getCurrentPageIndex()) {
            globalListener.notifyGoToPage(getCurrentLayoutContainer(), articleIndex, pageIndex);
        }
    }

    public EventWellLayout getEventWellLayout() {
        return eventWellLayout;
    }

    public void registerMarker(int articleIndex, int pageIndex, final AveActionGoToMarker action) {
        // A negative page is stored as 0, matching runPendingMarker's lookup; a second marker for
        // the same page replaces the first.
        if (pageIndex < 0) {
            pageIndex = 0;
        }
        markers.put(new Point(articleIndex, pageIndex), action);
    }

    /**
     * Runs and removes the marker registered for the current (article, page), if any; a negative
     * current page counts as 0.
     */
    private void runPendingMarker() {
        Point pendingMarker = null;
        AveActionGoToMarker marker = null;

        int currentArticle = getCurrentArticleIndex();
        int currentPage = getCurrentPageIndex();
        if (currentPage < 0) {
            currentPage = 0;
        }
        // the last matching entry wins
        for (Map.Entry<Point, AveActionGoToMarker> entry : markers.entrySet()) {
            Point next = entry.getKey();
            if (currentArticle == next.x && currentPage == next.y) {
                marker = entry.getValue();
                pendingMarker = next;
            }
        }

        if (pendingMarker != null && marker != null) {
            markers.remove(pendingMarker);

            goToMarker(this, marker);
        }
    }

    public void goToMarker(View sender, AveActionGoToMarker action) {
        // The utility handles the marker first; if it does not, the anchor of the marker id is
        // looked up and the scene holding its element is shown without animation.
        boolean handled = ReaderEngineUtils.goToMarker(aveActionController, sender, getAVEDocument(), action);

        if (!handled) {
            String markerName = action.getMarkerId();
            Anchor anchor = (Anchor) getAVEDocument().getAnchors().get(markerName);
            this.goToScene(getAVEDocument().getSceneIdOfLayoutElement(anchor.getLayoutElementID()), false, false);
        }
    }

    public void goToAnchor(String anchorName, boolean animate) {
        Anchor anchor = getAVEDocument().getAnchor(anchorName);

        if (anchor != null) {
            int articleIndex = anchor.getArticleIndex();
            int pageIndex = anchor.getPageIndexInArticle();

            AveActionGoToMarker markerAction = null;

            // A sub-layout marker anchor registers a marker for its page, run when that page's
            // load finishes or at once when the reader is already there; moves to another page are
            // animated.
            if (anchor.getAnchorType() == Anchor.AnchorType.SublayoutMarker) {
                markerAction = new AveActionGoToMarker();
                markerAction.setTriggerType(AveActionDescription.TriggerType.FinishedGoToArticlePage);
                markerAction.setContentId(anchor.getLayoutElementID());
                markerAction.setMarkerId(anchor.getName());
            }

            if (markerAction != null) {
                registerMarker(articleIndex, pageIndex, markerAction);
            }

            if (articleIndex != getCurrentArticleIndex() || pageIndex != getCurrentPageIndex()) {
                if (pagerArticles.getLayoutAt(articleIndex) != null
                                && pagerArticles.getLayoutAt(articleIndex).getLayoutContainer().isLoaded()) {
                    goToArticlePage(articleIndex, pageIndex, true);
                    ignoreNextLoad = true;
                } else {
                    goToArticlePage(articleIndex, pageIndex, true);
                }
            } else {
                runPendingMarker();
            }
        }
    }

    public void addPageLoadListener(String pageId, PageLoadListener listener) {
        // Listeners are keyed to page 0 of the article holding pageId, so they fire when that
        // article's first page becomes current and loads; an unknown id files them under article
        // 0.
        int articleIndex = findArticleIndex(pageId);
        Point targetPage = new Point(articleIndex, 0);

        List<PageLoadListener> listeners = readingMotionListeners.get(targetPage);
        if (listeners != null) {
            listeners.add(listener);
        } else {
            listeners = new ArrayList<PageLoadListener>();
            listeners.add(listener);

            readingMotionListeners.put(targetPage, listeners);
        }
    }

    public void addGlobalPageLoadListener(PageLoadListener listener) {
        // Global listeners stay until removed and hear every current-page load.
        Point targetPage = new Point(-1, -1);

        List<PageLoadListener> listeners = readingMotionListeners.get(targetPage);
        if (listeners != null) {
            listeners.add(listener);
        } else {
            listeners = new ArrayList<PageLoadListener>();
            listeners.add(listener);

            readingMotionListeners.put(targetPage, listeners);
        }
    }

    public void removeGlobalPageLoadListener(PageLoadListener listener) {
        // One occurrence is removed; a listener added twice stays registered once.
        List<PageLoadListener> listeners = readingMotionListeners.get(new Point(-1, -1));
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public static void setProgressBarFactory(PageOverlayFactory factory) {
        // The factory is set on the page class itself, so it applies to every reader in the
        // process.
        LayoutPagerPage.setOverlayFactory(factory);
    }

    public int[] goToLocation(ReaderLocation loc) {
        return goToLocation(loc, false);
    }

    /**
     * Maps the location through the section list when there is one, then moves by its kind.
     * Returns {article, page, total pages of that article}, or null for an unknown anchor or scene
     * or another kind; an element placed on a page returns 0 as the third value.
     */
    public int[] goToLocation(ReaderLocation loc, boolean animate) {
        int[] res = null;

        if (getAVEDocument().getSectionList() != null) {
            loc = getAVEDocument().getSectionList().mapGoToLocation(loc);
        }

        if (loc instanceof AnchorLocation) {
            AnchorLocation anchorLocation = (AnchorLocation) loc;
            AVEDocument doc = getAVEDocument();

            Anchor anchor = doc.getAnchor(anchorLocation.getAnchorName());
            if (anchor != null) {
                this.goToAnchor(anchorLocation.getAnchorName(), animate);

                int article = anchor.getArticleIndex();
                int page = anchor.getPageIndexInArticle();

                res = new int[] { article, page, doc.getArticle(article).getNbrTotalPages() };
            }

        } else if (loc instanceof PagePositionLocation) {
            PagePositionLocation pageLocation = (PagePositionLocation) loc;
            AVEDocument doc = getAVEDocument();

            int section = pageLocation.getNumSection();
            int page = pageLocation.getNumPage();
            // A section past the last article falls back to the first: section 7 in a 5-article
            // document becomes 0.
            if (section >= getAVEDocument().getArticles().size()) {
                section = 0;
            }
            int count = doc.getArticle(section).getNbrTotalPages();
            // The spread number is used as the page in the article and the page number as the page
            // in the spread; the returned page is that page number.
            this.goToPageInSpreadInArticle(section, pageLocation.getNumSpread(), page, null, animate);
            res = new int[] { section, page, count };
        } else if (loc instanceof SceneLocation) {
            final SceneLocation sceneLocation = (SceneLocation) loc;

            Spread scene = (Spread) getAVEDocument().getScenes().get(sceneLocation.getSceneId());
            if (scene != null) {
                goToScene(sceneLocation.getSceneId(), animate, animate);

                AVEDocument doc = getAVEDocument();

                int article = scene.getArticleIndex();
                int page = scene.getIndexInArticle();

                res = new int[] { article, page, doc.getArticle(article).getNbrTotalPages() };
            }

        } else if (loc instanceof ElementLocation) {
            final ElementLocation elementLocation = (ElementLocation) loc;
            String sceneId = getAVEDocument().getSceneIdOfLayoutElement(elementLocation.getElementID());
            Spread scene = (Spread) getAVEDocument().getScenes().get(sceneId);
            Point position = (Point) getAVEDocument().getLayoutElementByPage().get(elementLocation.getElementID());

            if (scene != null) {
                goToScene(sceneId, animate, animate);

                AVEDocument doc = getAVEDocument();

                int article = scene.getArticleIndex();
                int page = scene.getIndexInArticle();

                res = new int[] { article, page, doc.getArticle(article).getNbrTotalPages() };
            } else if (position != null) {
                goToElement(elementLocation.getElementID(), animate);

                res = new int[] { position.x, position.y, 0 };
            }
        }

        return res;
    }

    public void goToElement(String elementId, boolean animate) {
        // An element placed on a page moves to its article and page with animation; otherwise the
        // scene holding it is shown, with animate applied to the article change only.
        Point location = (Point) getAVEDocument().getLayoutElementByPage().get(elementId);

        if (location != null) {
            this.goToArticlePage(location.x, location.y);
        } else {
            String sceneId = getAVEDocument().getSceneIdOfLayoutElement(elementId);

            this.goToScene(sceneId, false, animate);
        }
    }

    public void setPreviewsResolution(Point previewsResolution) {
        // Ignored while the engine cache is disabled.
        if (EngineSettings.cacheEnabled) {
            getAVEDocument().getReaderSettings().setPreviewsResolution(previewsResolution);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Each change of the document's reader settings is written back to the preferences when
        // guided navigation is present.
        if (this.hasGuidedNavigation()) {
            settingsCache.storeSettings(this.document.getReaderSettings());
        }
    }

    // Fullscreen functions

    @Override
    public void onLockOrientation() {
        this.lockOrientation();
    }

    @Override
    public void onUnlockOrientation() {
        // unlockOrientation runs before the flag is cleared, so after lockOrientation this only
        // clears the flag and the next settled page reapplies the document orientation.
        this.unlockOrientation();
        this.orientationLocked = false;
    }

    /**
     * Moves a bitmap copy from one screen rect to another over this view with gestures off;
     * nothing happens without a ViewGroup parent. onAnimationEnded runs at the end, and startDelay
     * ms later the copy goes, gestures return and orientation is unlocked.
     */
    public void animateBitmap(Bitmap bitmap, Rect from, Rect to, int duration, int startDelay, final Runnable onAnimationEnded) {
        if (getParent() instanceof ViewGroup) {
            this.updateOrientation();
            this.updateOrientation();

            // From (100,100,300,200) to (0,0,800,400) gives a translation of (-100,-100) and a
            // scale of (4,4), both linear over the duration.
            float translationX = to.left - from.left;
            float translationY = to.top - from.top;

            float scaleX = to.width() / (float) from.width();
            float scaleY = to.height() / (float) from.height();

            final ImageView view = new ImageView(getContext());
            view.setScaleType(ImageView.ScaleType.FIT_XY);

            // The copy has the size of from and sits at its corner through the left and top
            // margins.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(from.width(), from.height());
            view.setLayoutParams(params);
            ((FrameLayout.LayoutParams) view.getLayoutParams()).setMargins(from.left, from.top, 0, 0);

            view.setImageBitmap(bitmap);
            view.bringToFront();
            this.addView(view);

            ScaleAnimation scaleAnimator = new ScaleAnimation(1, scaleX, 1, scaleY);
            scaleAnimator.setDuration(duration);
            scaleAnimator.setInterpolator(new LinearInterpolator());

            TranslateAnimation translateAnimator = new TranslateAnimation(0, translationX, 0, translationY);
            translateAnimator.setDuration(duration);
            translateAnimator.setInterpolator(new LinearInterpolator());

            final AnimationSet set = new AnimationSet(true);
            set.addAnimation(scaleAnimator);
            set.addAnimation(translateAnimator);
            // Fill-after keeps the copy in its end state until it is removed after startDelay.
            set.setFillAfter(true);
            set.setFillEnabled(true);

            set.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only the end of the set itself counts.
                    if (animation == set) {
                        onAnimationEnded.run();
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.clearAnimation();
                                removeView(view);

                                EventWellLayout.forContext(getContext()).enableGestures();
                                // The flag is cleared before unlockOrientation so that the
                                // document orientation is reapplied.
                                orientationLocked = false;
                                unlockOrientation();
                                orientationLocked = false;
                                unlockOrientation();
                            }
                        }, startDelay);
                    }
                }
            });

            view.startAnimation(set);

            EventWellLayout.forContext(getContext()).disableGestures();
        }
    }

    /**
     * A snapshot grows from the element's place to a centred, aspect-fitted rect, then the
     * fullscreen activity starts; when that activity reports its state, the element takes it back
     * and a fresh snapshot shrinks back before the element shows again.
     */
    public void animateToFullscreen(final LayoutElement<?> layoutElement, final Intent intent, final int imageSize, final int duration) {
        if (getParent() instanceof ViewGroup) {
            Bitmap bitmap = null;
            try {
                bitmap = layoutElement.getSelfBitmap(com.github.jiboo.dwiinaar.bitmapmanager.a_2.b().a(layoutElement.getWidth(),
                                layoutElement.getHeight(), Bitmap.Config.ARGB_8888), imageSize);
            } catch (OutOfMemoryError e) {
                // A failed allocation leaves no bitmap: the element stays visible and no activity
                // is started.
                Log.e("ReaderView", "Error with animateToFullscreen.");
                e.printStackTrace();
            }

            if (bitmap != null) {

                // The fit scale is the smaller ratio to the display: a 400x300 element on 1600x900
                // gives 4 and 3, so 3, and a 1200x900 target centred in the view.
                float displayScaleX = getContext().getResources().getDisplayMetrics().widthPixels / (float) layoutElement.getWidth();
                float displayScaleY = getContext().getResources().getDisplayMetrics().heightPixels / (float) layoutElement.getHeight();
                float finalFitScale = displayScaleX < displayScaleY ? displayScaleX : displayScaleY;

                final int[] location = new int[2];
                layoutElement.getLocationOnScreen(location);

                // The element is hidden while its copy animates and shows again only after the
                // return animation.
                layoutElement.setVisibility(View.GONE);

                final Rect from = new Rect(location[0], location[1], location[0] + layoutElement.getWidth(), location[1]
                                + layoutElement.getHeight());
                final Rect to = new Rect();

                Rect screen = new Rect(0, 0, getWidth(), getHeight());
                Gravity.apply(Gravity.CENTER, (int) Math.floor(layoutElement.getWidth() * finalFitScale),
                                (int) Math.floor(layoutElement.getHeight() * finalFitScale), screen, to);

                final Bitmap fullBitmap = bitmap;

                // The activity starts when the growth ends; the copy is removed 750 ms later.
                animateBitmap(bitmap, from, to, duration, 750, new Runnable() {
                    @Override
                    public void run() {
                        getContext().startActivity(intent);
                    }
                });

                // A one-shot listener: it removes itself when the fullscreen activity reports, so
                // each fullscreen run has its own.
                DispatchListenersManager.getInstance().addListener(FullscreenLEActivity.FinishListener.class, new FullscreenLEActivity.FinishListener() {
                    @Override
                    public void onStateSaved(LayoutElementState state) {
                        if (state != null) {
                            layoutElement.restoreInstanceState(state);
                        }

                        DispatchListenersManager.getInstance().removeListener(FullscreenLEActivity.FinishListener.class, this);

                        // The return snapshot is drawn with the same bitmap passed for the growth,
                        // from the centred rect back to the element's place.
                        animateBitmap(layoutElement.getSelfBitmap(fullBitmap, imageSize), to, from, duration, 0, new Runnable() {
                            @Override
                            public void run() {
                                layoutElement.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                });
            }
        }
    }

    public void startFullscreen(final LayoutElement<?> layoutElement) {
        // The description carries the element's saved state into the fullscreen activity; the
        // snapshot uses an image size of 512 and the animation lasts 250 ms.
        Intent intent = new Intent(getContext(), FullscreenLEActivity.class);
        intent.putExtra("leDescription", layoutElement.getLayoutElementDescription());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The state is injected before the animation, which is what starts the activity.
        layoutElement.getLayoutElementDescription().injectState(layoutElement.saveInstanceState());

        animateToFullscreen(layoutElement, intent, 512, 250);
    }

    private void dispatchFullscreenStart() {
        // Every gesture listener in the current dispatch manager is told that fullscreen is
        // starting.
        DispatchEvent event = new DispatchEvent(GestureListener.class) {

            @Override
            public void dispatch(Object listener) {
                this.notifyStartFullscreen((GestureListener) listener);
            }

            public void notifyStartFullscreen(GestureListener listener) {
                listener.onLEStartFullscreen();
            }
        };
        DispatchListenersManager.getInstance().perform(event);
    }

    /**
     * Fullscreen with an intent the element built itself: listeners are told first, then the
     * animation runs.
     */
    @Override
    public void onActivityResult(final LayoutElement<?> layoutElement, final Intent intent, final int imageSize, final int duration) { // Fullscreen
        this.dispatchFullscreenStart();
        this.animateToFullscreen(layoutElement, intent, imageSize, duration);
    }

    @Override
    public void onLayoutElementReady(LayoutElement<?> layoutElement) {// Fullscreen
        this.dispatchFullscreenStart();
        this.startFullscreen(layoutElement);
    }

    @Override
    public void onSnapshot(final Rect from, String sceneId, final Bitmap bitmap, final Runnable onComplete) {// Clipping
        // The clipped bitmap flies from its screen rect to the element named by sceneId in the
        // current container; afterwards an image element shows that bitmap.
        LayoutElement element = ReaderEngineUtils.findElementById(sceneId,
                        this.getCurrentLayoutContainer().getLayoutElements());

        final int[] location = new int[2];
        element.getLocationOnScreen(location);

        final Rect to = new Rect(location[0], location[1], location[0]
                        + element.getWidth(), location[1] + element.getHeight());
        final LayoutElement<?> layoutElement = element;

        // A 1000 ms move; the copy stays another 1000 ms before it is removed.
        animateBitmap(bitmap, from, to, 1000, 1000, new Runnable() {

            @Override
            public void run() {
                if (onComplete != null) {
                    onComplete.run();
                }

                if (layoutElement instanceof LEImage) {
                    ((LEImage) layoutElement).setImageBitmap(bitmap);
                }
            }
        });
    }

    public void startClippingTool() {
        // Starts the clipping tool with no rect to match.
        startClippingTool((Rect) null);
    }

    public void startClippingTool(Rect likeRect) {
        ClippingToolActivity.start(getContext(), this, likeRect);
    }

    protected void initDiskCache() {
        // Uses a .cache folder inside the document's folder, created if missing; the constructor
        // calls this after releasing the earlier bitmap cache instance.
        if (document != null) {
            String path = document.getDocumentPath()
                            + File.separator + ".cache";
            File fileCache = new File(path);
            if (!fileCache.exists()) {
                fileCache.mkdir();
            }
            BitmapCache.getInstance(activity).initDiskCache(
                            path,
                            "issueCache",
                            52428800);
        }
    }
}

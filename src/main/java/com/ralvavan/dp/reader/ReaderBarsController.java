/*
 * Builds the reader's overlay views and keeps their visibility in line with a small state machine
 * of BarState objects. Requests arrive from the dispatch manager, from the guided navigation host
 * calls and from the activity's show and hide methods. Each is handed to the current barState,
 * whose transition calls setState, and setState calls updateBarViews to add, remove or slide views
 * in readerFrame according to the state's flags. Sliding-view listeners also write those flags on
 * the current state directly. A handler message sent 3 seconds after scheduleAutoHide hides the
 * bars once the StateCallback allows it.
 */
package com.ralvavan.dp.reader;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.EngineListenerRegistry;
import com.ralvavan.dp.reader.engine.GuidedNavigationHost;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.glasspane.DebugBar;
import com.ralvavan.dp.reader.glasspane.OnAnnotationRequest;
import com.ralvavan.dp.reader.glasspane.OnDebugRequest;
import com.ralvavan.dp.reader.glasspane.OnSearchRequest;
import com.ralvavan.dp.reader.glasspane.OnTocRequest;
import com.ralvavan.dp.reader.gui.browsebar.AnnotationBarOld;
import com.ralvavan.dp.reader.gui.browsebar.BrowseBar;
import com.ralvavan.dp.reader.gui.browsebar.DebugBarOld;
import com.ralvavan.dp.reader.gui.browsebar.SearchBarOld;
import com.ralvavan.dp.reader.gui.browsebar.SideToolbarBarOld;
import com.ralvavan.dp.reader.gui.browsebar.TocBarOld;
import com.ralvavan.dp.reader.gui.browsebar.stackbar.StackBar;
import com.ralvavan.dp.reader.gui.guidednavbar.RMDetectorBar;
import com.ralvavan.dp.reader.gui.guidednavbar.RMNavigationBar;
import com.ralvavan.dp.reader.gui.menubar.MenuBar;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.AVEDocumentStatus;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;
import com.ralvavan.dp.reader.reflow.ReflowButtonMenuBar;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DisplayStateType;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;
import com.ralvavan.utils.widgets.SlidingView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * This class  is used to manage the bars in the reader.
 *
 * The purpose of this class is to reduce the complexity of the UI logic in the reader. In order to do this, we use
 * a FSM to manage the bars (see {@link BarState}).
 */
@SuppressLint("HandlerLeak")
public class ReaderBarsController implements BarHosts.DetectorBarHost, BarHosts.NavigationBarHost, GuidedNavigationHost,
        EngineListenerRegistry.GoToPageListener, OnAnnotationRequest,
        OnDebugRequest, OnSearchRequest, OnTocRequest, ReflowButtonMenuBar.ReaderBarManager {


    private ReaderActivity readerActivity;
    private boolean pageChanging;

    /**
     * Views
     */
    private BarState barState;

    private BrowseBar browseBar;
    private StackBar stackBar;
    private MenuBar menuBar;
    private TocBarOld tocBar;
    private SideToolbarBarOld sideToolbar;

    SearchBarOld searchBar;
    AnnotationBarOld annotationBar;
    private DebugBarOld debugBar;
    private RemoveableLinearLayout barContainer;
    private RMDetectorBar detectorBar;
    private RMNavigationBar navigationBar;
    private FrameLayout readerFrame;
    private AVEDocument aveDocument;
    private LinearLayout progressContainer;
    private TextView progressText;
    private ProgressBar progressBar;

    private StateCallback stateCallback;
    /**
     * True when the layout describes a browse bar that is not a stack bar; it is set together with
     * browseBar in buildViews, and a stack bar description yields stackBar instead.
     */
    private boolean hasBrowseBar;

    /**
     * Handler created without a Looper, so it posts to the looper of the thread that builds the
     * controller; the only message sent to it is the auto-hide message, what 0.
     */
    private Handler hideHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Without a browse bar the message does nothing. Otherwise the browse bar listener
                // first gets the current display state, then the callback decides between hiding
                // now and retrying 3 seconds later, so a callback that keeps answering false keeps
                // the bars up.
                if (browseBar != null) {
                    browseBar.getBrowseBarListener().onBrowserBarStateTypeChanged(browseBar.getDisplayStateType());
                    // stateCallback is read without a null check, so setStateCallback must run
                    // before an auto-hide message is handled while a browse bar exists.
                    if(stateCallback.isReadyToHide()){
                        hideBars();
                    }else{
                        scheduleAutoHide();
                    }
                }
            }
        }
    };

    private Handler safeHandler;

    // ============================================================================================
    // GuidedNavigation interface implementation
    // ============================================================================================
    @Override
    public View getRMDetectorBar() {
        return getDetectorBar();
    }

    @Override
    public View getRMNavigationBar() {
        return getNavigationBar();
    }


    // ============================================================================================
    // LifeCycle
    // ============================================================================================
    public ReaderBarsController(ReaderActivity aveReaderActivity, FrameLayout aveReaderFrameLayout,
                                AVEDocument aveDocument) {

        this.readerActivity = aveReaderActivity;
        this.readerFrame = aveReaderFrameLayout;
        this.aveDocument = aveDocument;
        this.safeHandler = SafeHandler.getInstance().createHandler();

        // Views must exist before setState below, since updateBarViews reads every bar field.
        // buildViews leaves menuBar, browseBar, stackBar, tocBar, sideToolbar and debugBar null
        // when the document does not call for them.
        buildViews();

        // Initialize the view state
        setState(idleState);

        // Events allowing state transitions
        DispatchListenersManager.getInstance().addListener(OnTocRequest.class, this);
        // Registers this controller with the shared dispatch manager under each request interface
        // it implements, so requests sent through the manager reach the matching methods below.
        DispatchListenersManager.getInstance().addListener(OnSearchRequest.class, this);
        DispatchListenersManager.getInstance().addListener(GuidedNavigationHost.class, this);
        DispatchListenersManager.getInstance().addListener(OnDebugRequest.class, this);
        DispatchListenersManager.getInstance().addListener(OnAnnotationRequest.class, this);
    }

    /**
     * Creates all bar views once. The menu bar is built before the stack, search, annotation, toc
     * and debug views because they take their top margin or padding from its height. The browse
     * bar is built before the search and annotation bars, which use its height for their bottom
     * margin.
     */
    @SuppressLint("NewApi")
    protected void buildViews() {

        // browseBar
        hasBrowseBar = aveDocument.getBestLayout(readerActivity).getBrowseBar() != null
                && !(aveDocument.getBestLayout(readerActivity).getBrowseBar() instanceof StackBarDescription);

        /**
         * LayoutParams for partial views
         */
        FrameLayout.LayoutParams barHeightParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Pixels.convertDipsToPixels(readerActivity, 55));
        // This one params object, 55 dp tall and bottom aligned, is later given to both the
        // navigation bar and the detector bar.
        barHeightParams.gravity = Gravity.BOTTOM;

        FrameLayout.LayoutParams barContainerFrameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // Vertical container pinned to the frame bottom; the progress row is added first, so it
        // sits above the browse bar.
        barContainer = new RemoveableLinearLayout(readerActivity);
        barContainer.setLayoutParams(barContainerFrameParams);
        barContainer.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams progressBarContainerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBarContainerParams.gravity = Gravity.RIGHT;
        // setMargins takes pixels, so these margins are not scaled by density, unlike the 80 by 8
        // dp progress bar size.
        progressBarContainerParams.setMargins(0, 0, 10, 10);
        LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(
                Pixels.convertDipsToPixels(readerActivity, 80), Pixels.convertDipsToPixels(readerActivity, 8));
        progressBarParams.gravity = Gravity.CENTER;
        progressContainer = new LinearLayout(readerActivity);
        progressBarParams.setMargins(15, 7, 5, 7);
        progressContainer.setBackgroundResource(AppResources.DrawableResources.afdpreader_background_progress_bar);
        progressContainer.setLayoutParams(progressBarContainerParams);
        progressContainer.setOrientation(LinearLayout.HORIZONTAL);
        progressBar = new ProgressBar(readerActivity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgressDrawable(readerActivity.getResources().getDrawable(
                AppResources.DrawableResources.afdpreader_progressbar));
        progressBar.setLayoutParams(progressBarParams);
        LinearLayout.LayoutParams progressTxtParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressText = new TextView(readerActivity);
        progressText.setLayoutParams(progressTxtParam);
        progressText.setTypeface(null, Typeface.BOLD);
        progressText.setTextColor(Color.WHITE);
        progressTxtParam.setMargins(15, 7, 15, 7);
        progressTxtParam.gravity = Gravity.CENTER;

        // The progress row starts hidden when resources are already available; the
        // RESOURCESAVAILABLE listener below keeps it in step afterwards.
        progressContainer.setVisibility(aveDocument.getDocumentStatus().isResourcesAvailable() ? View.GONE
                : View.VISIBLE);

        progressContainer.addView(progressBar);
        progressContainer.addView(progressText);
        aveDocument.getDocumentStatus().addPropertyChangeListener(
                AVEDocumentStatus.Properties.RESOURCESPROGRESS.toString(), new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent event) {
                        // The event value is an Integer percentage: 42 shows as 42% and fills 42
                        // of the bar's maximum of 100.
                        progressText.setText(((Integer) event.getNewValue()) + "%");
                        progressBar.setProgress(((Integer) event.getNewValue()));
                    }
                });

        aveDocument.getDocumentStatus().addPropertyChangeListener(
                AVEDocumentStatus.Properties.RESOURCESAVAILABLE.toString(), new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent event) {
                        if ((Boolean) event.getNewValue()) {
                            progressContainer.setVisibility(View.GONE);
                        } else {
                            progressContainer.setVisibility(View.VISIBLE);
                        }
                    }
                });

        barContainer.addView(progressContainer, progressBarContainerParams);

        MenuBar.MenuLayout menuLayout = MenuBar.MenuLayout.DEFAULT_LAYOUT;
        // A document without a menu bar description gets the default PDF menu bar below.
        int numberOfButtonsMenuBar = menuBarDescription().getItems().size();
        // The item count of the menu description, whether default or from the document, picks the
        // layout through chooseMenuLayout.
        menuLayout = chooseMenuLayout(numberOfButtonsMenuBar);

        // A menu bar exists only when the document describes no side toolbar, which is why later
        // code treats menuBar as possibly null.
        if (aveDocument.getSideToolbarDescription() == null) {
            menuBar = new MenuBar(readerActivity, menuLayout, menuBarDescription(), readerActivity, readerActivity,
                    aveDocument.isRightToLeftMode());
            menuBar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                }
            });
            menuBar.setOnActivityListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every touch on the menu bar restarts the 3 second auto-hide countdown;
                    // returning false leaves the touch to the bar's own handling.
                    hideHandler.removeMessages(0);
                    hideHandler.sendEmptyMessageDelayed(0, 3000);
                    return false;
                }
            });
            menuBar.setLayoutParams(menuBar.createLayoutParams());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM;
        }

        if (hasBrowseBar) {
            // Created only when hasBrowseBar is set, so browseBar is non-null exactly when that
            // flag is true.
            browseBar = BrowseBar.createBrowseBarFromDescription(readerActivity, aveDocument, aveDocument.isRightToLeftMode());
            browseBar.setLayoutParams(browseBar.createLayoutParams());
            browseBar.setBrowseBarListener(readerActivity);
            barContainer.addView(browseBar);
        }

        // stackBar: the layout's browse bar as a stack of its articles' pages, under the menu bar
        if (aveDocument.getBestLayout(readerActivity).getBrowseBar() instanceof StackBarDescription) {
            stackBar = new StackBar(readerActivity);
            stackBar.setStackBarDescription(aveDocument.getBestLayout(readerActivity), aveDocument.getArticles(), false);
            stackBar.setOnClickStackBarListener(new StackBar.ItemClickListener() {
                @Override
                public void onPagedItemClick(View view, int articleIndex, int pageIndex) {
                    readerActivity.getReaderView().goToArticlePage(articleIndex, pageIndex, true);
                }
            });
            // Places the stack bar under the menu bar, or at the top edge when there is no menu
            // bar.
            stackBar.setTopMargin(menuBar != null ? menuBar.getLayoutParams().height : 0);
            // Added with zero height; updateBarViews calls expand or hide on it according to the
            // state's browse flag.
            readerFrame.addView(stackBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.TOP));
        }

        // SearchBar
        searchBar = new SearchBarOld(readerActivity, aveDocument, this.readerActivity){
            {
                // Runs as an instance initializer of the anonymous subclass, during its
                // construction; phones get a 0.7 content ratio, other devices 0.5.
                setContentSizeRatio(DeviceUtils.isPhone(getContext()) ? .7f : .5f, 1);

                setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                FrameLayout.LayoutParams searchViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The margins keep the panel between the menu bar at the top and the browse bar at
                // the bottom, using 0 for whichever bar is absent.
                searchViewLayoutParams.setMargins(0, menuBar !=null ? menuBar.getLayoutParams().height:0, 0, browseBar != null? browseBar.getLayoutParams().height : 0);
                setLayoutParams(searchViewLayoutParams);

                addStateChangedListener(new SlidingView.Listener() {
                    @Override
                    public void onSlidingViewStateChanged(boolean isAppearing) {
                        // The flag is written on whichever state object is current. States are
                        // reused objects, so the value stays on that state until something resets
                        // it.
                        barState.searchVisible = isAppearing;

                        // Opening search clears the annotation and toc flags, so only one of these
                        // panels is shown after updateBarViews.
                        if(barState.searchVisible) {
                            barState.annotationVisible = false;
                            barState.tocVisible = false;
                        }

                        updateBarViews();
                    }
                });
            }
        };

        // Annotation bar
        annotationBar = new AnnotationBarOld(readerActivity, aveDocument, this.readerActivity){
            {
                setOnContentTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Touching the annotation content stops the auto-hide timer; returning
                        // false does not consume the touch.
                        cancelAutoHide();
                        return false;
                    }
                });

                // Phones get a 0.8 content ratio, other devices 0.6.
                setContentSizeRatio(DeviceUtils.isPhone(getContext()) ? .8f : .6f, 1);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(0, menuBar != null ? menuBar.getLayoutParams().height: 0, 0, browseBar != null? browseBar.getLayoutParams().height : 0);
                setLayoutParams(layoutParams);

                addStateChangedListener(new SlidingView.Listener() {
                    @Override
                    public void onSlidingViewStateChanged(boolean isAppearing) {
                        // Mirrors the search bar listener: showing annotation clears the search
                        // and toc flags on the current state.
                        barState.annotationVisible = isAppearing;

                        if(barState.annotationVisible) {
                            barState.searchVisible = false;
                            barState.tocVisible = false;
                        }

                        updateBarViews();
                    }
                });

            }
        };

        // tocBar
        if(aveDocument.getTocContent() != null && aveDocument.getTocContent().getChildren().size() > 0) {
            // Built only when the document has a table of contents with at least one entry, so
            // tocBar can be null.
            tocBar = new TocBarOld(readerActivity, aveDocument, this.readerActivity) {
                {
                    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    setPadding(0, menuBar != null ? menuBar.getLayoutParams().height : 0, 0, 0);
                    setBackgroundFromDescription(aveDocument.getMenuBar());
                    addStateChangedListener(new SlidingView.Listener() {
                        @Override
                        public void onSlidingViewStateChanged(boolean isAppearing) {
                            // The guard skips the flag write and updateBarViews when the reported
                            // state already matches the flag.
                            if(isAppearing != barState.tocVisible) {
                                barState.tocVisible = isAppearing;

                                if(barState.tocVisible) {
                                    barState.searchVisible = false;
                                    barState.annotationVisible = false;
                                }

                                updateBarViews();
                            }
                        }
                    });
                }
            };

            readerFrame.addView(tocBar);
        }

        // sideToolbar
        if (aveDocument.getSideToolbarDescription() != null) {
            // Built only when the document describes a side toolbar, the same case in which no
            // menu bar is created.
            sideToolbar = new SideToolbarBarOld(readerActivity, aveDocument, readerActivity.getReaderView()) {
                {

                    addStateChangedListener(new SlidingView.Listener() {
                        @Override
                        public void onSlidingViewStateChanged(boolean isAppearing) {
                            if (!isAppearing) {
                                // Qualified with ReaderBarsController.this because the sliding
                                // view's own setState method would otherwise hide the
                                // controller's. Going straight to idle with setState records no
                                // previous state.
                                ReaderBarsController.this.setState(idleState);
                            }
                        }
                    });
                }
            };

            readerFrame.addView(sideToolbar);
            sideToolbar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // The debug bar exists only when the debug flag is on, and it is padded below the menu bar
        // when there is one.
        if (ReaderFlags.debugEnabled) {
            DebugBar.DebugView.initAdapter(readerActivity, aveDocument.getIssueId(), aveDocument, readerActivity.getReaderView());
            debugBar = new DebugBarOld(readerActivity);
            readerFrame.addView(debugBar);
            debugBar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            if (menuBar != null) {
                debugBar.setPadding(0, menuBar.getLayoutParams().height, 0, 0);
            }
        }

        // The navigation and detector bars are always created, which is why isAnimating and
        // isAnyBarAdded read them without null checks.
        navigationBar = new RMNavigationBar(readerActivity);
        navigationBar.setLayoutParams(barHeightParams);
        navigationBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            }
        });
        detectorBar = new RMDetectorBar(readerActivity);
        detectorBar.setLayoutParams(barHeightParams);
    }

    // Chose which menu to display depending what kind of phone
    private MenuBar.MenuLayout chooseMenuLayout(int numberOfButtonsMenuBar) {
        // Non-phones always use the default layout. Example: a phone with 5 menu items and an
        // available vertical layout gets PHONE_DROPDOWN, while with 4 items, or without the
        // vertical layout, it gets PHONE_LAYOUT.
        MenuBar.MenuLayout menuLayout = MenuBar.MenuLayout.DEFAULT_LAYOUT;
        if (DeviceUtils.getDeviceType(readerActivity) == DeviceUtils.DeviceType.PHONE) {
            menuLayout = MenuBar.MenuLayout.PHONE_LAYOUT;
            if (aveDocument.isAvailableVLayout() && numberOfButtonsMenuBar > 4) {
                menuLayout = MenuBar.MenuLayout.PHONE_DROPDOWN;
            }
        }
        return menuLayout;
    }

    @Override
    public void setNavigationBarListener(RMNavigationBar.NavigationBarListener onRMNavigationBarListener) {
        // The listener is attached only when guided navigation is activated in the document's
        // reader settings; otherwise the call has no effect.
        if (aveDocument.getReaderSettings().isGuidedNavigationActivated()) {
            navigationBar.setOnRMNavigationBarListener(onRMNavigationBarListener);
        }
    }

    @Override
    public void setDetectorBarListener(RMDetectorBar.OnRMDetectorBarListener onRMDetectorBarListener) {
        if (aveDocument.getReaderSettings().isGuidedNavigationActivated()) {
            detectorBar.setOnRMDetectorBarListener(onRMDetectorBarListener);
        }
    }

    public void setStateCallback(StateCallback stateCallback){
        this.stateCallback = stateCallback;
    }


    public void clearPreviousState() {
        // With previousState cleared, the next tap in the menu state ends in idle instead of
        // reopening a guided navigation bar.
        barState.previousState = null;
    }


    // ============================================================================================
    // Update
    // ============================================================================================

    public void onArticleChanged(int index) {
        // hasBrowseBar being true guarantees that browseBar was created in buildViews.
        if (hasBrowseBar) {
            browseBar.isAtArticle(index);
        }
        if (menuBar != null) {
            menuBar.isAtArticle(index);
        }
    }

    @Override
    public void setPreviousRMButtonEnabled(boolean enable) {
        navigationBar.enableGoToPreviousRMButton(enable);
    }

    @Override
    public void setNextRMButtonEnabled(boolean enable) {
        navigationBar.enableGoToNextRMButton(enable);
    }

    @Override
    public void setDecreaseZoomRMButtonEnabled(boolean enable) {
        navigationBar.enableDecreaseZoomRMButton(enable);
    }

    @Override
    public void setIncreaseZoomRMButtonEnabled(boolean enable) {
        navigationBar.enableIncreaseZoomRMButton(enable);
    }


    public RMDetectorBar getDetectorBar() {
        return detectorBar;
    }

    public RMNavigationBar getNavigationBar() {
        return navigationBar;
    }

    public int computeMenuBarHeight() {
        // Converts the description height from dp to pixels, using the default PDF menu
        // description when the document has none.
        return Pixels.convertDipsToPixels(readerActivity, menuBarDescription().getHeight());
    }

    /**
     * @return the document's menu bar, or the default one when it describes none
     */
    private MenuBarDescription menuBarDescription() {
        return aveDocument.getMenuBar() == null ? MenuBarDescription.getDefaultPDFMenubar(aveDocument)
                : aveDocument.getMenuBar();
    }

    // ============================================================================================
    // Delagation of reponsibility between this class and its parent View
    // ============================================================================================

    // =======================================
    // Intermediary methods between the parent
    // =======================================
    public void applyBarsVisibility(boolean paActivateGuidedReadingNavigationBarIfNecessary) {

        // State changes are skipped while any bar is adding or removing, but the browse bar
        // listener is notified either way. true sends onSearchRequested, which opens the menu from
        // the idle, pinned, navigation or detector states and does nothing in the menu state.
        // false sends returnToDefault, which only the menu state acts on.
        if (!isAnimating()) {
            if (paActivateGuidedReadingNavigationBarIfNecessary) {
                barState.onSearchRequested();
            } else {
                barState.returnToDefault();
            }
        }
        if (browseBar != null) {
            browseBar.getBrowseBarListener().onBrowserBarStateTypeChanged(browseBar.getDisplayStateType());
        }
    }

    public void showDefaultBars() {
        if (!isAnimating()) {
            // A tap opens the menu from any other state and, in the menu state, returns to its
            // previous guided state or to idle.
            barState.onTapped();
        }

        if (browseBar != null) {
            browseBar.getBrowseBarListener().onBrowserBarStateTypeChanged(browseBar.getDisplayStateType());
        }
    }

    public void hideBars() {

        if (!isAnimating()) {
            // Only the menu state reacts to returnToDefault, so from other states this just
            // refreshes the browse bar listener and closes its popup.
            barState.returnToDefault();
        }

        if (browseBar != null) {
            browseBar.getBrowseBarListener().onBrowserBarStateTypeChanged(browseBar.getDisplayStateType());
            browseBar.dismissPopup();
        }
    }

    protected boolean isAnimating() {
        // A bar that doesn't exist counts as removed.
        DisplayStateType detectorBarState = detectorBar.getDisplayStateType();
        DisplayStateType navigationBarState = navigationBar.getDisplayStateType();
        DisplayStateType menuBarState = menuBar != null ? menuBar.getDisplayStateType() : DisplayStateType.REMOVED;
        DisplayStateType browseBarState = browseBar != null ? browseBar.getDisplayStateType() : DisplayStateType.REMOVED;

        // Example: a menu bar reporting ADDING makes the result true, and callers then skip the
        // state change. With hasBrowseBar set, a missing browse bar also counts as animating.
        return detectorBarState == DisplayStateType.REMOVING
                || detectorBarState == DisplayStateType.ADDING
                || navigationBarState == DisplayStateType.REMOVING
                || navigationBarState == DisplayStateType.ADDING
                || menuBarState == DisplayStateType.REMOVING
                || menuBarState == DisplayStateType.ADDING
                || (hasBrowseBar && (browseBar == null || browseBarState == DisplayStateType.REMOVING))
                || (hasBrowseBar && (browseBar == null || browseBarState == DisplayStateType.ADDING));
    }

    public boolean isBrowseBarRemoved() {
        // True when there is no browse bar, so callers treat an absent bar as removed.
        return browseBar == null ? true : (hasBrowseBar ? browseBar.getDisplayStateType() == DisplayStateType.REMOVED
                : true);
    }

    public boolean isBrowseBarAdded() {
        // False when there is no browse bar; otherwise true only in the ADDED display state, since
        // hasBrowseBar is set whenever browseBar exists.
        return browseBar != null ? (hasBrowseBar ? browseBar.getDisplayStateType() == DisplayStateType.ADDED : true)
                : false;
    }

    public DisplayStateType getMenuBarState() {
        // Needs a menu bar, which does not exist when the document describes a side toolbar.
        return menuBar.getDisplayStateType();
    }

    // =============================================================
    // Guided Navigation interface implementation
    // =============================================================

    @Override
    public void showGuidedNavBar(boolean status) {
        if (!isAnimating()) {
            // Ignored while any bar is animating, so a request made mid-animation is dropped, not
            // queued.
            setNavBarVisible(status);
        }
    }

    @Override
    public void showDetectorGuidedNavBar(boolean status) {
        if (!isAnimating()) {
            setDetectorBarVisible(status);
        }
    }

    protected void setNavBarVisible(boolean isVisible) {
        // Showing the navigation bar sends onAnnotationRequested, which every state other than
        // searchState answers by moving to searchState, the state with secondaryVisible set.
        if (isVisible) {
            barState.onAnnotationRequested();
        } else {
            barState.onAnnotationClosed();
        }
    }

    protected void setDetectorBarVisible(boolean isVisible) {
        // The detector bar maps to the side toolbar events: the idle, menu and navigation states
        // move to sideToolbarState, and closing it from sideToolbarState or pinnedState returns to
        // idle.
        if (isVisible) {
            barState.onSideToolbarRequested();
        } else {
            barState.onSideToolbarClosed();
        }
    }

    public boolean isAnyBarAdded() {
        // browseBar is dereferenced only when hasBrowseBar is set, and a missing menuBar counts as
        // not added.
        return navigationBar.getDisplayStateType() == DisplayStateType.ADDED
                || detectorBar.getDisplayStateType() == DisplayStateType.ADDED
                || (hasBrowseBar && browseBar.getDisplayStateType() == DisplayStateType.ADDED)
                || (menuBar != null && menuBar.getDisplayStateType() == DisplayStateType.ADDED);
    }

    public void triggerHideBars() {
        // The menu, navigation, detector and pinned states go to idle. In idle the base
        // dismissBars calls an empty hideToc, so nothing changes.
        barState.dismissBars();
    }


    // ============================================================================================
    // Bar visibility state machine
    // ============================================================================================

    protected void setState(BarState newState) {
        // Unlike BarState.transitionTo, this does not record a previous state on the new state.
        this.barState = newState;
        updateBarViews();
    }

    /**
     * Brings every existing view in line with the current state's flags. shouldAutoHide is
     * overwritten by later blocks: the browse block sets it, the menu block sets it whenever a
     * menu bar exists, and any shown panel clears it. Example: in the menu state with search open,
     * the menu block sets true and the search block sets false, so no auto-hide is scheduled.
     */
    private void updateBarViews() {

        boolean shouldAutoHide = false;

        if (browseBar != null) {
            if (barState.isBrowseBarVisible() || browseBar.getBrowseBarDescription().isAlwaysVisible()) {
                if (isBrowseBarRemoved() && hasBrowseBar) {
                    // Removing before adding avoids the exception addView throws for a view that
                    // already has a parent. It also puts the view last, so it is drawn above the
                    // frame's other children.
                    readerFrame.removeView(barContainer);
                    readerFrame.addView(barContainer);
                }

                shouldAutoHide = true;
            } else if(browseBar.getBrowseBarDescription().isAlwaysVisible() == false) {
                if (isBrowseBarAdded() && hasBrowseBar) {
                    barContainer.removeFromParentView();
                }
                shouldAutoHide = false;
            }
        }

        if (stackBar != null) {
            if (barState.isBrowseBarVisible()) {
                stackBar.expand();
            } else {
                stackBar.hide();
            }
        }

        if (menuBar != null) {
            if (barState.isPrimaryVisible()) {
                if (menuBar.getDisplayStateType() == DisplayStateType.REMOVED) {

                    readerFrame.removeView(menuBar);
                    readerFrame.addView(menuBar);

                    // Without a browse bar the container holds only the progress row, and it is
                    // shown and hidden together with the menu bar.
                    if (browseBar == null) {
                        readerFrame.removeView(barContainer);
                        readerFrame.addView(barContainer);
                    }
                }
            } else {
                if (menuBar.getDisplayStateType() == DisplayStateType.ADDED) {
                    menuBar.removeFromParentView();

                    if (browseBar == null) {
                        barContainer.removeFromParentView();
                    }
                }
            }
            shouldAutoHide = true;
        }

        // UIHost
        if (searchBar != null) {
            if (barState.isSearchShown()) {
                // The search bar joins the frame the first time it is shown and is only slid in or
                // out afterwards; it is never removed here.
                if (readerFrame.indexOfChild(searchBar) == -1) {
                    readerFrame.addView(searchBar);
                    searchBar.setState(true, true);
                }
                else if (readerFrame.indexOfChild(searchBar) != -1 && searchBar.isShown() == false) {
                    searchBar.setState(true, true);
                }
                shouldAutoHide = false;
            } else if (readerFrame.indexOfChild(searchBar) != -1 && searchBar.isShown() == true) {
                searchBar.setState(false, true);
            }
        }

        if (annotationBar != null) {
            if (barState.isAnnotationShown()) {
                if (readerFrame.indexOfChild(annotationBar) == -1) {
                    // Inserted at index 0, below every other child of the frame.
                    readerFrame.addView(annotationBar, 0);
                    annotationBar.setState(true, true);
                }
                else if (readerFrame.indexOfChild(annotationBar) != -1 && annotationBar.isShown() == false) {
                    annotationBar.setState(true, true);
                }
                shouldAutoHide = false;
            } else if (readerFrame.indexOfChild(annotationBar) != -1 && annotationBar.isShown() == true) {
                annotationBar.setState(false, true);
            }
        }

        if (tocBar != null) {
            if (barState.isTocShown()) {
                tocBar.setState(true, true);
                shouldAutoHide = false;
            }
            else if (tocBar.isShown()) {
                tocBar.setState(false, true);
            }
        }

        if (sideToolbar != null) {
            if(barState.isSideToolbarShown()) {
                sideToolbar.setState(true, true);
                shouldAutoHide = false;
            } else if (sideToolbar.isShown()) {
                sideToolbar.setState(false, true);
            }
        }

        if(debugBar != null) {
            // The debug bar follows menuVisible, which setDebugVisibility sets through showMenu.
            if(barState.isMenuShown()) {
                debugBar.setState(true, true);
                shouldAutoHide = false;
            } else if (debugBar.isShown()) {
                debugBar.setState(false, true);
            }
        }

        // Scheduling comes after all panels so that any open panel has cleared the flag first.
        if(shouldAutoHide) {
            scheduleAutoHide();
        }

        if (detectorBar != null) {
            // The detector bar follows sideToolbarVisible, and the navigation bar below follows
            // secondaryVisible.
            if (barState.isSideToolbarVisible()) {
                if (detectorBar.getDisplayStateType() == DisplayStateType.REMOVED) {
                    readerFrame.removeView(detectorBar);
                    readerFrame.addView(detectorBar);
                }
            } else {
                if (detectorBar.getDisplayStateType() == DisplayStateType.ADDED) {
                    detectorBar.removeFromParentView();
                }
            }
        }

        if (navigationBar != null) {
            if (barState.isSecondaryVisible()) {
                if (navigationBar.getDisplayStateType() == DisplayStateType.REMOVED) {
                    readerFrame.removeView(navigationBar);
                    readerFrame.addView(navigationBar);
                }
            } else {
                if (navigationBar.getDisplayStateType() == DisplayStateType.ADDED) {
                    navigationBar.removeFromParentView();
                }
            }
        }
    }

    public void scheduleAutoHide() {
        // Removing pending messages first keeps at most one hide message queued, so each call
        // restarts the countdown: calls at 0 s and 2 s lead to one hide check at 5 s.
        hideHandler.removeMessages(0);
        hideHandler.sendEmptyMessageDelayed(0, 3000);
    }

    public void cancelAutoHide() {
        hideHandler.removeMessages(0);
    }

    public BrowseBar getBrowseBar() {
        return browseBar;
    }

    /**
     * Base class for all the possible states of the bars
     */
    public abstract class BarState {
        /**
         * Equal to the controller for every state built in this class, since each is created with
         * this as both arguments; transitionTo calls setState on it.
         */
        protected ReaderBarsController owner;
        /**
         * Set by transitionTo on the state being entered. Each state is a single shared object, so
         * this is overwritten every time the state is entered.
         */
        protected BarState previousState;

        // Menu bar
        protected boolean primaryVisible = false;
        // Browse bar
        protected boolean browseVisible = false;
        // Guided navigation bar
        protected boolean secondaryVisible = false;
        // Guided navigation detector bar
        protected boolean sideToolbarVisible = false;

        protected boolean tocVisible = false;
        protected boolean searchVisible = false;
        // Side toolbar panel
        protected boolean sideToolbarPinned = false;

        // Debug bar
        protected boolean menuVisible = false;
        protected boolean annotationVisible = false;

        BarState(ReaderBarsController owner) {
            this.owner = owner;
        }

        protected void transitionTo(BarState newState) {
            // The previous state is recorded before setState, so it is already in place when
            // updateBarViews runs. Example: moving from sideToolbarState to menuState stores
            // sideToolbarState, and the menu's returnToDefault later goes back there.
            newState.previousState = this;
            owner.setState(newState);
        }

        public void returnToDefault() {
        }

        public void dismissBars() {
            // hideToc is empty in the base class, so a state that overrides neither method does
            // nothing here.
            hideToc();
        }

        public boolean isMenuShown() {
            return menuVisible;
        }

        public void onTapped() {
        }

        public void onSearchRequested() {
        }

        public void onAnnotationRequested() { }

        public void onSideToolbarRequested() {
        }

        public void onAnnotationClosed() {
        }

        public void onSideToolbarClosed() {
        }

        public void showToc() {
        }

        public void hideToc() {
        }

        public void showAnnotation() {}

        public void hideAnnotation() {}

        public void showSearch() {
        }

        public void hideSearch() {
        }

        public void showMenu() {}

        public void hideMenu() {}

        public boolean isPrimaryVisible() {
            return primaryVisible;
        }

        public boolean isBrowseBarVisible() {
            return browseVisible;
        }

        public boolean isSecondaryVisible() {
            return secondaryVisible;
        }

        public boolean isSideToolbarVisible() {
            return sideToolbarVisible;
        }

        public boolean isTocShown() {
            return tocVisible;
        }

        public boolean isSearchShown() {
            return searchVisible;
        }

        public boolean isAnnotationShown() {
            return annotationVisible;
        }

        public boolean isSideToolbarShown() {
            // Reports the pinned side toolbar panel, whereas isSideToolbarVisible reports the
            // detector bar flag.
            return sideToolbarPinned;
        }
    }

    // === Events allowing state transitions ====================================

    @Override
    public void setTocVisibility(boolean visible, boolean animated) {
        if(visible) {
            // Only the menu state implements these hooks; in other states the flag stays unchanged
            // and updateBarViews just re-syncs the views.
            barState.showToc();
        } else {
            barState.hideToc();
        }
        updateBarViews();
    }

    @Override
    public void toggleToc() {
        setTocVisibility(!barState.isTocShown(), true);
    }

    @Override
    public void setSearchVisibility(boolean visible, boolean animated) {
        if(visible) {
            barState.showSearch();
        } else {
            barState.hideSearch();
        }
        updateBarViews();
    }

    @Override
    public void setAnnotationVisibility(boolean visible, boolean animated) {
        if(visible) {
            barState.showAnnotation();
        } else {
            barState.hideAnnotation();
        }
        updateBarViews();
    }

    @Override
    public void toggleSearch() {
        setSearchVisibility(!barState.isSearchShown(), true);
    }

    @Override
    public void toggleAnnotation() {
        setAnnotationVisibility(!barState.isAnnotationShown(), true);
    }

    @Override
    public void setSideToolbarVisibility(boolean visible, boolean animated) {
        if(visible) {
            // setState is used directly, so no previous state is recorded, and updateBarViews runs
            // once inside setState and again below.
            setState(pinnedState);
        }
        else {
            setState(idleState);
        }
        updateBarViews();
    }

    @Override
    public void toggleSideToolbar() {
        // Only pinnedState has the pinned flag set, so this opens the panel from every other state
        // and goes to idle from pinnedState.
        setSideToolbarVisibility(!barState.isSideToolbarShown(), true);
    }

    @Override
    public int getMenuBarHeight() {
        return computeMenuBarHeight();
    }


    @Override
    public void setReaderUIVisibility(boolean visible) {
        // true opens the menu state through onSearchRequested; false falls back through
        // returnToDefault.
        applyBarsVisibility(visible);
    }

    @Override
    public void setDebugVisibility(boolean visible, boolean animated) {
        // Only the menu state acts on these hooks, setting menuVisible, which drives the debug
        // bar.
        if(visible) {
            barState.showMenu();
        } else {
            barState.hideMenu();
        }
        updateBarViews();
    }

    @Override
    public void toggleDebug() {
        setDebugVisibility(!barState.isMenuShown(), true);
    }

    /**
     * Initial state: hidden bars
     */
    final BarState idleState = new IdleBarState(this, this);
    /**
     * Field initializers run before the constructor body wherever they appear, so these states
     * exist when the constructor calls setState with idleState, the starting state.
     */
    final BarState menuState = new MenuBarState(this, this);
    final BarState searchState = new SearchBarState(this, this);
    final BarState sideToolbarState = new SideToolbarBarState(this, this);
    /**
     * pinnedState is entered only through setSideToolbarVisibility, never through a transition
     * from another state.
     */
    private final BarState pinnedState = new PinnedBarState(this, this);


    @Override
    public void onGoToPageInArticle(LayoutContainer container, int articleIndex, int pageIndex) {
        // Clears the page-changing flag and moves the stack bar, if there is one, to the article
        // and page reached.
        this.pageChanging = false;
        if (stackBar != null) {
            stackBar.setPosition(articleIndex, pageIndex);
        }
    }

    public void setPageChanging(boolean pageChanging) {
        this.pageChanging = pageChanging;
    }

    /**
     * Asked by the auto-hide handler; returning false postpones hiding by another 3 seconds.
     */
    public interface StateCallback{
        boolean isReadyToHide();
    }
}

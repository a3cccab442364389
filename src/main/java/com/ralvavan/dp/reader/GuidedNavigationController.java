/*
 * Connects the reader view's reading-motion hit detection to two bars: a detector bar offered when
 * a hit lands on a reading motion, and a navigation bar that drives zone-by-zone guided reading
 * through the view's GuidedReadingNavigator. Hit callbacks store the latest MotionHitResult in
 * currentMotion, and navigateRM, navigateToCurrent and goToFirstRM start the navigator from it.
 * The result-less onEvent clears it and hides the detector bar. Bar callbacks are told apart by
 * comparing origin with the hosts' bar views, and the moves are skipped while the layout container
 * is animating. onHide publishes motion changes to BeforeSelectionListener subscribers and
 * refreshes the navigation buttons.
 */
package com.ralvavan.dp.reader;

import android.util.Log;
import android.view.View;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.events.GuidedReadingNavigator;
import com.ralvavan.dp.reader.events.MotionHitResult;
import com.ralvavan.dp.reader.events.ReaderEventListener;
import com.ralvavan.dp.reader.events.ReaderLifecycleListener;
import com.ralvavan.dp.reader.gui.guidednavbar.RMDetectorBar;
import com.ralvavan.dp.reader.gui.guidednavbar.RMNavigationBar;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.dp.reader.reflow.ReflowController;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.Debug;

/**
 * One instance receives the view's hit and lifecycle callbacks as well as the button callbacks of
 * both bars, so it alone decides when each bar is shown.
 */
public class GuidedNavigationController implements ReaderEventListener, ReaderLifecycleListener, RMDetectorBar.OnRMDetectorBarListener, RMNavigationBar.NavigationBarListener {

    private ReaderView readerView;
    private GuidedReadingNavigator readingMotionNavigator;
    /**
     * Last hit reported by the view: null until the first hit and again after onEvent. The
     * navigation entry points read it to know which container, point and motion index to start
     * from.
     */
    private MotionHitResult currentMotion;
    private NavigationBarHost navigationBarHost;
    private DetectorBarHost detectorBarHost;
    /**
     * Decides whether hit events, navigateRM, navigateToCurrent and onHide show a bar. Explicit
     * bar calls such as resetNavigation and closeBar do not read it.
     */
    private boolean guidedNavEnabled;
    private ReflowController reflowController;
    /**
     * Motion last published by readingMotionDispatcher. It is compared by reference so that an
     * unchanged motion is not reported again.
     */
    private ReadingMotion lastReadingMotion;

    public GuidedNavigationController(ReaderView readerView,
                                      DetectorBarHost detectorBarHost,
                                      NavigationBarHost navigationBarHost,
                                      ReflowController reflowController) {
        this.readerView = readerView;
        this.reflowController = reflowController;

        // The view reports hits through both listener slots, and both lead to onEventWithResult or
        // onEvent here.
        this.readerView.setOnReadingMotionDetectorListener(this);
        this.readerView.setOnReadingMotionNavigationListener(this);

        // Detector bar
        this.detectorBarHost = detectorBarHost;
        this.detectorBarHost.setDetectorBarListener(this);

        // Navigation bar
        this.navigationBarHost = navigationBarHost;
        this.navigationBarHost.setNavigationBarListener(this);

        // Navigation instance
        this.readingMotionNavigator = this.readerView.getReadingMotionNavigator();
        this.readingMotionNavigator.setBottomOffset(55);

        this.currentMotion = null;

        // Reflow
        this.readerView.setOnReadingMotionNavigationListenerReflow(this.reflowController);

        // Guided navigation starts enabled. setGuidedNavEnabled or setReflowMode turns it off.
        this.guidedNavEnabled = true;
    }

    public MotionHitResult getCurrentMotion() {
        return currentMotion;
    }

    @Override
    public void goToPreviousRM(final Object origin) {
        if (readerView.getCurrentLayoutContainer().getAnimationsManager().isAnimating()) {
            return;
        }
        // Origins are matched by reference, so the hosts must pass the same View objects their
        // getters return.
        if (origin == detectorBarHost.getRMDetectorBar()) {
            navigateRM(true, GuidedReadingNavigator.ReadingDirection.BACKWARD);
        } else if (origin == navigationBarHost.getRMNavigationBar()) {
            if (readingMotionNavigator.isGuidedActive() && !readingMotionNavigator.isAnimating()) {
                readingMotionNavigator.goToPreviousZone();
            }
        }
    }

    /**
     * Does nothing when there is no stored hit. With setInitialScale, the container's current
     * scale is copied into the navigator so guided reading begins at the zoom the user is already
     * at.
     */
    public void navigateRM(boolean setInitialScale, GuidedReadingNavigator.ReadingDirection direction) {
        if (getCurrentMotion() != null) {
            if (guidedNavEnabled) {
                //show RM navigation bar
                navigationBarHost.showGuidedNavBar(true);
            }

            if (setInitialScale) {
                readingMotionNavigator.setCurrentZoom(readerView.getCurrentLayoutContainer().getScale());
            }

            readingMotionNavigator.startAtPointWithDirection(getCurrentMotion().getContainer(), getCurrentMotion().getPoint(), getCurrentMotion().getMotionIndex(), direction);
        }
    }

    /**
     * Same start as navigateRM but without a direction. It does not raise the navigation bar for
     * motions of type "730".
     */
    public void navigateToCurrent(boolean setInitialScale) {
        MotionHitResult currentMotion = getCurrentMotion();
        if (currentMotion != null) {
            // The local variable shadows the field but holds the same object that getCurrentMotion
            // returns.
            if (guidedNavEnabled && !currentMotion.getMotion().getType().equals("730")) {
                //show RM navigation bar
                navigationBarHost.showGuidedNavBar(true);
            }

            if (setInitialScale) {
                readingMotionNavigator.setCurrentZoom(readerView.getCurrentLayoutContainer().getScale());
            }

            readingMotionNavigator.startAtPoint(getCurrentMotion().getContainer(), getCurrentMotion().getPoint(), getCurrentMotion().getMotionIndex());
        }
    }

    @Override
    public void goToNextRM(final Object origin) {
        if (readerView.getCurrentLayoutContainer().getAnimationsManager().isAnimating()) {
            return;
        }
        if (origin == detectorBarHost.getRMDetectorBar()) {
            navigateRM(true, GuidedReadingNavigator.ReadingDirection.FORWARD);
        } else if (origin == navigationBarHost.getRMNavigationBar()) {
            if (readingMotionNavigator.isGuidedActive() && !readingMotionNavigator.isAnimating()) {
                readingMotionNavigator.goToNextZone();
            }
        }
    }

    @Override
    public void onEventWithResult(Object origin, MotionHitResult result) {
        currentMotion = result;

        if (result.isFlagged()) {
            return;
        }
        if (readerView.getAVEDocument().getReaderSettings().isRMDetectorActivated() == false) {
            return;
        }

        // The same type test is applied in navigateToCurrent to the navigation bar.
        boolean isPageSubstacle = result.getMotion().getType().equals("730");

        if (guidedNavEnabled && !isPageSubstacle) {
            //show RM detector bar
            detectorBarHost.showDetectorGuidedNavBar(true);
        }
    }

    @Override
    public void onEvent(Object origin) {
        currentMotion = null;

        //hide RM detector bar
        detectorBarHost.showDetectorGuidedNavBar(false);
    }

    @Override
    public void goToFirstRM(final Object origin) {
        if (readerView.getCurrentLayoutContainer().getAnimationsManager().isAnimating()) {
            return;
        }
        if (origin == navigationBarHost.getRMNavigationBar()) {
            if (readingMotionNavigator.isGuidedActive()) {
                readingMotionNavigator.rewindToStart();
            }
        }
        else if (origin == detectorBarHost.getRMDetectorBar()) {
            //show RM navigation bar
            navigationBarHost.showGuidedNavBar(true);
            readingMotionNavigator.startAtMotion(readerView.getCurrentLayoutContainer(), getCurrentMotion().getMotionIndex());
            // startAtMotion comes first so that the rewind applies to the tapped motion rather
            // than any earlier one.
            readingMotionNavigator.rewindToStart();
        }
    }

    @Override
    public void decreaseZoom() {
        if (readingMotionNavigator.isGuidedActive()) {
            readingMotionNavigator.zoomOut();
        }
    }

    @Override
    public void increaseZoom() {
        if (readingMotionNavigator.isGuidedActive()) {
            readingMotionNavigator.zoomIn();
        }
    }

    @Override
    public void goToInitialRM() {
        boolean hasMask = readingMotionNavigator.resume();
        if (hasMask) {
            navigationBarHost.showGuidedNavBar(true);
        }
    }

    @Override
    public void closeBar(Object origin) {
        if (origin == navigationBarHost.getRMNavigationBar()) {
            //hide RM navigation bar
            navigationBarHost.showGuidedNavBar(false);
            //stop RM navigation
            readingMotionNavigator.stopGuidedReading();
        } else {
            //hide RM detector bar
            detectorBarHost.showDetectorGuidedNavBar(false);
        }

        readerView.getCurrentLayoutContainer().reset();
        Constants.Rect r = readerView.getCurrentLayoutContainer().getRelativeCurrentPageBoundsInSpread();
        readerView.zoomToRect(r, 1.0);
    }

    @Override
    public void onReflowTapped() {
        // reflow
        if (!readingMotionNavigator.isGuidedActive() || reflowController == null || reflowController.getNavigator() == null) {
            return;
        }
        if (Debug.LOGENABLED) {
            // The debug log reads zone 0, so it assumes the reflow navigator's current motion has
            // at least one reading zone.
            Log.d("guided navigation ctrl", ((ReadingZone) reflowController.getNavigator().getCurrentMotion().getReadingZones().get(0)).getSceneID());
        }
        reflowController.openReflowActivity();
    }

    @Override
    public void onShow() {
        resetNavigation();
    }

    /**
     * Stops guided reading, refreshes the layout and hides both bars whatever guidedNavEnabled
     * says. onShow uses this to start from a clean state.
     */
    public void resetNavigation() {
        readingMotionNavigator.stopGuidedReading();
        readerView.refreshLayout();
        navigationBarHost.showGuidedNavBar(false);
        detectorBarHost.showDetectorGuidedNavBar(false);
    }

    @Override
    public void onHide() {
        // Runs readingMotionDispatcher over the BeforeSelectionListener subscribers first.
        // StatsTracker registers as one of them in its constructor.
        DispatchListenersManager.getInstance().perform(readingMotionDispatcher);

        // Buttons are refreshed before the bar may reappear, so it shows with enabled states that
        // match the navigator.
        updateNavigationButtons();

        ReadingMotion currentMotion = readingMotionNavigator.getCurrentMotion();
        boolean isNavigating;
        if (currentMotion != null) {
            // Only a navigator motion of type "711" brings the navigation bar back. A null motion
            // counts as not navigating.
            isNavigating = currentMotion.getType().equals("711");
        } else {
            isNavigating = false;
        }
        if (isNavigating && guidedNavEnabled) {
            //show RM navigation bar
            navigationBarHost.showGuidedNavBar(true);
        }
    }

    /**
     * Implemented by the screen that owns the detector bar. getRMDetectorBar must return the very
     * view that is passed as origin to the callbacks here.
     */
    public interface DetectorBarHost {
        void setDetectorBarListener(RMDetectorBar.OnRMDetectorBarListener listener);

        View getRMDetectorBar();

        void showDetectorGuidedNavBar(boolean show);
    }

    /**
     * Implemented by the screen that owns the navigation bar. Its button setters are driven by
     * updateNavigationButtons.
     */
    public interface NavigationBarHost {
        void setNavigationBarListener(RMNavigationBar.NavigationBarListener listener);

        View getRMNavigationBar();

        void showGuidedNavBar(boolean show);

        void setNextRMButtonEnabled(boolean enable);

        void setPreviousRMButtonEnabled(boolean enable);

        void setIncreaseZoomRMButtonEnabled(boolean enable);

        void setDecreaseZoomRMButtonEnabled(boolean enable);
    }

    /**
     * Publishes the navigator's current motion to each BeforeSelectionListener handed to dispatch,
     * but only when that motion differs by reference from lastReadingMotion.
     */
    DispatchEvent<BeforeSelectionListener> readingMotionDispatcher = new DispatchEvent<BeforeSelectionListener>(BeforeSelectionListener.class) {
        @Override
        public void dispatch(BeforeSelectionListener listener) {
            notifyMotionChanged(listener);
        }

        public void notifyMotionChanged(BeforeSelectionListener listener) {
            ReadingMotion currentMotion = readingMotionNavigator.getCurrentMotion();
            // A change to null is also delivered, as null. Two consecutive nulls are not.
            if (currentMotion != lastReadingMotion) {
                listener.onReadingMotionChanged(currentMotion);
                lastReadingMotion = currentMotion;
            }
        }
    };

    public void updateNavigationButtons() {
        // Each button mirrors a navigator query: previous/next zone availability and whether
        // zooming out or in is still possible.
        navigationBarHost.setPreviousRMButtonEnabled(readingMotionNavigator.hasPreviousZone());
        navigationBarHost.setNextRMButtonEnabled(readingMotionNavigator.hasNextZone());
        navigationBarHost.setDecreaseZoomRMButtonEnabled(readingMotionNavigator.canZoomOut());
        navigationBarHost.setIncreaseZoomRMButtonEnabled(readingMotionNavigator.canZoomIn());
    }

    /**
     * Only affects bars shown from now on. Bars that are already visible stay until hidden.
     */
    public void setGuidedNavEnabled(boolean guidedNavEnabled) {
        this.guidedNavEnabled = guidedNavEnabled;
    }

    /**
     * In reflow mode a tapped zone opens its text in reflow, so the guided navigation bars stay
     * hidden; leaving reflow brings them back.
     */
    public void setReflowMode(boolean reflowMode) {
        setGuidedNavEnabled(!reflowMode);
    }

    /**
     * @return the ReadingMotion of the current hit result if there is one, else null
     */
    public ReadingMotion getCurrentReadingMotion() {
        MotionHitResult currentMotion = getCurrentMotion();
        return currentMotion != null ? currentMotion.getMotion() : null;
    }

    /**
     * Navigate to a particular point and with a particular LayoutContainer.
     */
    public void navigateToPoint(Constants.Point scaleCenter, LayoutContainer container) {
        // The navigator's zoom is set to the container's maximum before smartZoom, so the zoom
        // toward scaleCenter in the given container works from that maximum rather than from the
        // current scale.
        this.readingMotionNavigator.setCurrentZoom(this.readerView.getCurrentLayoutContainer().getZoomMax());
        this.readingMotionNavigator.smartZoom(scaleCenter, container);
    }
}

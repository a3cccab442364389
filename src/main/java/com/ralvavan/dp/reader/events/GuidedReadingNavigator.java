/*
 * A process-wide singleton drives guided reading. A start call passes through begin, which copies
 * the page's reading motions, records the container and disables gestures. step, zoomIn, zoomOut
 * and rewindToStart then change motionIndex, zoneIndex or zoomFactor and call showZone, which
 * animates the container to that zone. setReaderView must come first, because goToScene,
 * goToSceneRect, resume and onAnimationEnded read readerView; it also resets the state and
 * subscribes to animation-end events.
 */
package com.ralvavan.dp.reader.events;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.Pixels;

import java.util.ArrayList;
import java.util.List;

/**
 * Guided reading: it shows a page's reading zones one after the other, each zoomed to fill the
 * reader above the guided navigation bar, in the order of the page's reading motions. While it
 * runs the page's gestures are off; the bars step, zoom and stop it. Its lifecycle listeners hear
 * onHide when a zone is shown (the rest of the page is out of sight) and onShow when the page is
 * shown whole again. When the reader's page stops moving outside guided reading, the page's
 * reading motion detector looks for the motion most in view (its listener offers to read it).
 */
public class GuidedReadingNavigator implements LayoutContainer.AnimationEndListener {

    public enum ReadingDirection {
        FORWARD,
        BACKWARD
    }

    /**
     * Each zoomIn multiplies zoomFactor by this and each zoomOut divides by it; two zoomIns give
     * 1.25 × 1.25 = 1.5625.
     */
    private static final double ZOOM_STEP = 1.25;

    /**
     * Created on the first getInstance call and shared after that.
     */
    private static GuidedReadingNavigator instance;

    private ReaderView readerView;
    private ReaderLifecycleListener lifecycleListener;
    private ReaderLifecycleListener lifecycleListenerReflow;

    private LayoutContainer container;
    /**
     * The navigator's own list of the page's or scene's motions; motionIndex indexes into it, not
     * into the page model.
     */
    private final List<ReadingMotion> motions = new ArrayList<ReadingMotion>();
    /**
     * motionIndex and zoneIndex stay set after stopGuidedReading, which lets resume show the same
     * zone again.
     */
    private int motionIndex;
    private int zoneIndex;
    /**
     * Gestures are disabled exactly while this is true: begin, resume and goToScene disable them
     * on the false-to-true change, and stopGuidedReading and setReaderView enable them again.
     */
    private boolean guidedActive;
    /** Each zone is shown at its fitting zoom times this factor (zoomIn, zoomOut). */
    private double zoomFactor = 1.0;
    /**
     * Read only by smartZoom; neither guided reading nor fitZoom uses it.
     */
    private double currentZoom = 1.0;
    /** Height in dp kept free at the bottom, under the zones, for the guided navigation bar. */
    private int bottomOffset;

    public static GuidedReadingNavigator getInstance() {
        if (instance == null) {
            instance = new GuidedReadingNavigator();
        }
        return instance;
    }

    public void setReaderView(ReaderView readerView) {
        this.readerView = readerView;
        // Gestures are enabled again before container is cleared, because the call needs the
        // container's context.
        if (guidedActive) {
            EventWellLayout.forContext(container.getContext()).enableGestures();
        }
        guidedActive = false;
        container = null;
        motions.clear();
        // The listener is added on every call, not only the first.
        DispatchListenersManager.getInstance().addListener(LayoutContainer.AnimationEndListener.class, this);
    }

    @Override
    public void onAnimationEnded(LayoutContainer animated) {
        // Only outside guided reading, and only for the current page when it has reading motions.
        if (guidedActive || readerView == null || animated != readerView.getCurrentLayoutContainer() || animated.getPageModel() == null
                || animated.getPageModel().getReadingMotions().isEmpty()) {
            return;
        }
        int[] location = new int[2];
        animated.getLocationOnScreen(location);
        Constants.Rect visible = new Constants.Rect(location[0], location[1], animated.getWidth(), animated.getHeight());
        // Both rects are in screen pixels: the page content's rect and the container's on-screen
        // rect.
        animated.getReadingMotionDetector().findBestMotion(animated, contentRectInScreen(animated), visible, new Constants.Size());
    }

    public void setLifecycleListener(ReaderLifecycleListener listener) {
        this.lifecycleListener = listener;
    }

    public void setLifecycleListenerReflow(ReaderLifecycleListener listener) {
        this.lifecycleListenerReflow = listener;
    }

    public void setBottomOffset(int bottomOffset) {
        this.bottomOffset = bottomOffset;
    }

    /**
     * The zoom a smart zoom goes up to, and the one guided reading starts from.
     */
    public void setCurrentZoom(double currentZoom) {
        this.currentZoom = currentZoom;
    }

    // ============================================================================================
    // State
    // ============================================================================================

    public boolean isGuidedActive() {
        return guidedActive;
    }

    public boolean isAnimating() {
        return container != null && container.getAnimationsManager().isAnimating();
    }

    /**
     * @return the motion of the zone shown, or null when guided reading doesn't run
     */
    public ReadingMotion getCurrentMotion() {
        // Relies on motionIndex being in range, which begin and goToScene ensure before
        // guidedActive becomes true.
        return guidedActive ? motions.get(motionIndex) : null;
    }

    public boolean hasNextZone() {
        // Looks for a later zone in this motion or a later motion with zones; empty motions are
        // skipped. With zone counts [2, 0, 1] and the view at motion 0, zone 1, the search reaches
        // motion 2, so the result is true.
        return guidedActive && (zoneIndex < zones(motionIndex).size() - 1 || nextMotionWithZones(motionIndex, 1) != -1);
    }

    public boolean hasPreviousZone() {
        return guidedActive && (zoneIndex > 0 || nextMotionWithZones(motionIndex, -1) != -1);
    }

    public boolean canZoomIn() {
        // zoneZoom is clamped to getZoomMax, so once the clamp holds this is false and zoomFactor
        // stops growing.
        return guidedActive && zoneZoom() < container.getZoomMax();
    }

    public boolean canZoomOut() {
        // Compares with 1.0 because zoneZoom never goes below 1.0.
        return guidedActive && zoneZoom() > 1.0;
    }

    // ============================================================================================
    // Starting and stopping
    // ============================================================================================

    /**
     * Starts at the zone of the motion under the point (its first zone when none is).
     */
    public void startAtPoint(LayoutContainer layoutContainer, Constants.Point point, int motion) {
        // When begin fails (no container, no page, an index out of range or a motion without
        // zones), nothing changes.
        if (begin(layoutContainer, motion)) {
            // zoneAt reads the container that begin has just set.
            zoneIndex = zoneAt(point);
            showZone();
        }
    }

    /**
     * Starts from the zone of the motion under the point and moves one zone in the direction.
     */
    public void startAtPointWithDirection(LayoutContainer layoutContainer, Constants.Point point, int motion, ReadingDirection direction) {
        if (begin(layoutContainer, motion)) {
            zoneIndex = zoneAt(point);
            // step fails at either end of the page; the zone under the point is then shown, so the
            // reader still moves to it.
            if (!step(direction == ReadingDirection.FORWARD ? 1 : -1)) {
                showZone();
            }
        }
    }

    /**
     * Starts at the first zone of the motion.
     */
    public void startAtMotion(LayoutContainer layoutContainer, int motion) {
        if (begin(layoutContainer, motion)) {
            zoneIndex = 0;
            showZone();
        }
    }

    /**
     * Back to the first zone of the page.
     */
    public void rewindToStart() {
        if (guidedActive) {
            // Starting from -1 with delta 1 makes the search begin at motion 0.
            int first = nextMotionWithZones(-1, 1);
            if (first != -1) {
                motionIndex = first;
                zoneIndex = 0;
                showZone();
            }
        }
    }

    /**
     * Shows again the zone guided reading was stopped at, when the reader still shows its page.
     *
     * @return whether guided reading runs again
     */
    public boolean resume() {
        if (guidedActive) {
            return true;
        }
        // container is null after setReaderView, and the current container must still be the one
        // guided reading used. The indices are rechecked because the page's zones may have
        // changed. zoomFactor is kept, so the zone comes back at the same extra zoom.
        if (container == null || readerView == null || container != readerView.getCurrentLayoutContainer()
                || motionIndex >= motions.size() || zoneIndex >= zones(motionIndex).size()) {
            return false;
        }
        guidedActive = true;
        EventWellLayout.forContext(container.getContext()).disableGestures();
        showZone();
        return true;
    }

    /**
     * Stops guided reading; the page's gestures come back and the listeners hear the page is shown.
     * The place stays known for {@link #resume()}.
     */
    public void stopGuidedReading() {
        if (!guidedActive) {
            return;
        }
        guidedActive = false;
        // Gestures are enabled before the listeners hear onShow, so a listener already sees them
        // enabled.
        EventWellLayout.forContext(container.getContext()).enableGestures();
        if (lifecycleListener != null) {
            lifecycleListener.onShow();
        }
        if (lifecycleListenerReflow != null) {
            lifecycleListenerReflow.onShow();
        }
    }

    /**
     * Leaves zoneIndex alone; every caller sets it before calling showZone.
     */
    private boolean begin(LayoutContainer layoutContainer, int motion) {
        if (layoutContainer == null || layoutContainer.getPageModel() == null) {
            return false;
        }
        List<ReadingMotion> pageMotions = layoutContainer.getPageModel().getReadingMotions();
        // The chosen motion must have a zone so that showZone's zones(motionIndex).get(zoneIndex)
        // is in range.
        if (motion < 0 || motion >= pageMotions.size() || pageMotions.get(motion).getReadingZones().isEmpty()) {
            return false;
        }
        container = layoutContainer;
        motions.clear();
        motions.addAll(pageMotions);
        motionIndex = motion;
        // Each start drops any extra zoom from zoomIn or zoomOut.
        zoomFactor = 1.0;
        // A restart while already running does not disable gestures a second time, which matches
        // the single enable in stopGuidedReading.
        if (!guidedActive) {
            guidedActive = true;
            EventWellLayout.forContext(container.getContext()).disableGestures();
        }
        return true;
    }

    // ============================================================================================
    // Moving
    // ============================================================================================

    public void goToNextZone() {
        step(1);
    }

    public void goToPreviousZone() {
        step(-1);
    }

    public void zoomIn() {
        if (canZoomIn()) {
            zoomFactor *= ZOOM_STEP;
            showZone();
        }
    }

    public void zoomOut() {
        if (canZoomOut()) {
            zoomFactor /= ZOOM_STEP;
            showZone();
        }
    }

    /**
     * Moves to the next (1) or previous (-1) zone, across motions.
     *
     * @return whether it moved
     */
    private boolean step(int delta) {
        if (!guidedActive) {
            return false;
        }
        // Example: a motion with 3 zones at zoneIndex 2 and delta 1 gives 3, which is out of
        // range. The code then moves to the next motion with zones and lands on its zone 0. Going
        // back from zone 0, it lands on the previous motion's last zone.
        int zone = zoneIndex + delta;
        if (zone >= 0 && zone < zones(motionIndex).size()) {
            zoneIndex = zone;
        } else {
            int motion = nextMotionWithZones(motionIndex, delta);
            if (motion == -1) {
                return false;
            }
            motionIndex = motion;
            zoneIndex = delta > 0 ? 0 : zones(motion).size() - 1;
        }
        showZone();
        return true;
    }

    /**
     * Zooms on the zone under the point, up to the current zoom, or on the point itself when no
     * zone is there.
     */
    public void smartZoom(Constants.Point point, LayoutContainer layoutContainer) {
        // Works whether or not guided reading runs, and leaves its state unchanged.
        Constants.Rect target = null;
        if (layoutContainer.getPageModel() != null) {
            Constants.Rect content = contentRectInScreen(layoutContainer);
            for (ReadingMotion motion : layoutContainer.getPageModel().getReadingMotions()) {
                for (ReadingZone zone : motion.getReadingZones()) {
                    // The loop does not break, so where zones overlap, the last one in motion
                    // order wins.
                    if (toScreen(zone.getZone(), content).contains(point)) {
                        target = zone.getZone();
                    }
                }
            }
        }
        if (target != null) {
            // The zoom is the smaller of the zoom that fits the zone and currentZoom, so a smart
            // zoom never goes past currentZoom.
            layoutContainer.getAnimationsManager().animateToRect(target, Math.min(fitZoom(layoutContainer, target), currentZoom));
        } else {
            Constants.Rect content = contentRectInScreen(layoutContainer);
            // Turns the point into shares of the page as a zero-size rect. With content at x =
            // 100, width 800, a point at x = 500 gives (500 − 100) / 800 = 0.5.
            Constants.Rect around = new Constants.Rect((point.x - content.origin.x) / content.size.width,
                    (point.y - content.origin.y) / content.size.height, 0, 0);
            layoutContainer.getAnimationsManager().animateToRect(around, currentZoom);
        }
    }

    /**
     * Guided reading through the given motions of the page the reader shows (a scene's).
     */
    public void goToScene(String sceneId, List<ReadingMotion> sceneMotions) {
        LayoutContainer current = readerView.getCurrentLayoutContainer();
        if (current == null || sceneMotions == null || sceneMotions.isEmpty()) {
            return;
        }
        // The old list is kept so that a scene with no zones leaves guided reading as it was.
        List<ReadingMotion> previous = new ArrayList<ReadingMotion>(motions);
        motions.clear();
        motions.addAll(sceneMotions);
        int first = nextMotionWithZones(-1, 1);
        if (first == -1) {
            motions.clear();
            motions.addAll(previous);
            return;
        }
        container = current;
        motionIndex = first;
        zoneIndex = 0;
        zoomFactor = 1.0;
        if (!guidedActive) {
            guidedActive = true;
            EventWellLayout.forContext(container.getContext()).disableGestures();
        }
        showZone();
    }

    /**
     * Zooms the page the reader shows on a scene's rect (shares of the page).
     */
    public void goToSceneRect(String sceneId, Constants.Rect rect) {
        LayoutContainer current = readerView.getCurrentLayoutContainer();
        if (current != null && rect != null) {
            // Leaves guided reading's state untouched and zooms to fit the rect, not to
            // currentZoom.
            current.getAnimationsManager().animateToRect(rect, fitZoom(current, rect));
        }
    }

    private void showZone() {
        double zoom = zoneZoom();
        // the zone is centred in the part of the reader above the guided navigation bar: it is
        // made taller by the bar's height (as a share of the page at that zoom)
        Constants.Rect target = new Constants.Rect(zones(motionIndex).get(zoneIndex).getZone());
        // The whole page's height in pixels at the zone's zoom turns the bar's pixels into a share
        // of the page. With a 96 px bar and a 2000 px page, the zone grows by 0.048. Only the
        // height grows, not the origin. The guard skips the change when the height is zero.
        double pageHeight = container.computeZoomRect(new Constants.Rect(0, 0, 1, 1), zoom).size.height;
        if (pageHeight > 0) {
            target.size.height += Pixels.convertDipsToPixels(container.getContext(), bottomOffset) / pageHeight;
        }
        container.getAnimationsManager().animateToRect(target, zoom);
        // Listeners hear onHide on every zone shown, not only the first.
        if (lifecycleListener != null) {
            lifecycleListener.onHide();
        }
        if (lifecycleListenerReflow != null) {
            lifecycleListenerReflow.onHide();
        }
    }

    // ============================================================================================
    // Geometry
    // ============================================================================================

    private List<ReadingZone> zones(int motion) {
        return motions.get(motion).getReadingZones();
    }

    /**
     * @return the next motion with zones from the one given, in that direction, or -1
     */
    private int nextMotionWithZones(int from, int delta) {
        // Starts one motion past from and returns -1 on leaving either end of the list.
        for (int motion = from + delta; motion >= 0 && motion < motions.size(); motion += delta) {
            if (!zones(motion).isEmpty()) {
                return motion;
            }
        }
        return -1;
    }

    private double zoneZoom() {
        // Example: a fit zoom of 2.0 with zoomFactor 1.5625 gives 3.125; with a zoom max of 3.0
        // the result is clamped to 3.0.
        double zoom = fitZoom(container, zones(motionIndex).get(zoneIndex).getZone()) * zoomFactor;
        return Math.max(1.0, Math.min(container.getZoomMax(), zoom));
    }

    /**
     * @return the zoom at which the rect (shares of the page) fills the reader above the bar
     */
    private double fitZoom(LayoutContainer layoutContainer, Constants.Rect rect) {
        // The rect as computeZoomRect gives it at zoom 1.0, compared with the parent's size less
        // the bar's height in pixels.
        Constants.Rect atOne = layoutContainer.computeZoomRect(rect, 1.0);
        Constants.Size parent = layoutContainer.getParentBounds().size;
        double height = parent.height - Pixels.convertDipsToPixels(layoutContainer.getContext(), bottomOffset);
        double zoom = Double.MAX_VALUE;
        // Example: a 1080 × 1920 parent with a 96 px bar leaves 1824 px of height. A 540 × 300
        // rect gives 1080 / 540 = 2.0 by width and 1824 / 300 = 6.08 by height, so the zoom is 2.0
        // before the clamp.
        if (atOne.size.width > 0) {
            zoom = parent.width / atOne.size.width;
        }
        if (atOne.size.height > 0) {
            zoom = Math.min(zoom, height / atOne.size.height);
        }
        // A rect with no width or height leaves the zoom at MAX_VALUE and gets 1.0; otherwise the
        // result is clamped between 1.0 and the container's max.
        return zoom == Double.MAX_VALUE ? 1.0 : Math.max(1.0, Math.min(layoutContainer.getZoomMax(), zoom));
    }

    /**
     * @return the index of the current motion's zone under the point, or 0
     */
    private int zoneAt(Constants.Point point) {
        // Returns the first zone that matches, unlike smartZoom, which keeps the last; with a null
        // point or no match it returns 0.
        if (point != null) {
            Constants.Rect content = contentRectInScreen(container);
            List<ReadingZone> zones = zones(motionIndex);
            for (int i = 0; i < zones.size(); i++) {
                if (toScreen(zones.get(i).getZone(), content).contains(point)) {
                    return i;
                }
            }
        }
        return 0;
    }

    private static Constants.Rect contentRectInScreen(LayoutContainer layoutContainer) {
        int[] location = new int[2];
        layoutContainer.getLocationOnScreen(location);
        Constants.Rect bounds = layoutContainer.getBounds();
        // The container's bounds are shifted by its position on screen, giving the page content's
        // rect in screen pixels.
        return new Constants.Rect(location[0] + bounds.origin.x, location[1] + bounds.origin.y, bounds.size.width, bounds.size.height);
    }

    private static Constants.Rect toScreen(Constants.Rect zone, Constants.Rect content) {
        // Maps shares of the page to screen pixels: with content at (100, 200) and width 800, a
        // zone at x = 0.25 starts at 100 + 0.25 × 800 = 300.
        return new Constants.Rect(content.origin.x + zone.origin.x * content.size.width, content.origin.y + zone.origin.y * content.size.height,
                zone.size.width * content.size.width, zone.size.height * content.size.height);
    }
}

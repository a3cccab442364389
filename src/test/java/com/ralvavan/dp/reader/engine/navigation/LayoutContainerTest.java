/*
 * Checks a single page's LayoutContainer in a portrait Robolectric activity. The checks cover four
 * things: elements sit at their fitted frames; double tap and pinch zoom stay between the fitted
 * scale and the page's zoom limit; scrolls and flings stop at the page edges; and on a spread the
 * current page index follows horizontal scrolling. Each test builds its container through show,
 * which runs the pager's load-and-layout order, then drives it through its GestureReceiver or
 * scroll methods and reads back scale, bounds and child geometry. Animated gestures are followed
 * by animate so assertions see settled values.
 */
package com.ralvavan.dp.reader.engine.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.events.DispatchListenersManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "port")
public class LayoutContainerTest {

    /**
     * Both fields are rebuilt before every test, so zoom or scroll state never carries from one
     * test to the next.
     */
    private Activity activity;
    private AVEDocument document;

    @Before
    public void setUp() throws Exception {
        // A plain started Activity is enough to give the container a context and a window to live
        // in.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        document = SampleIssue.parse(activity);
    }

    /** A container of 384x512 showing the page, loaded and started as a pager does. */
    private LayoutContainer show(Page page) {
        LayoutContainer container = new LayoutContainer(activity);
        // The view is fixed at 384x512 to match the rect given to layoutInRect below, so the
        // screen fit and the view agree.
        activity.setContentView(container, new FrameLayout.LayoutParams(384, 512));
        // The page goes in before layoutInRect and load, the same order a pager uses.
        container.setPage(page);
        container.layoutInRect(new Constants.Rect(0, 0, 384, 512));
        container.setEntryDirection(PageDirection.LEFT);
        container.load();
        container.stopLoading();
        container.start();
        // Measure and layout at exactly the laid-out size give the container real view bounds,
        // which the child positions below are read from.
        container.measure(View.MeasureSpec.makeMeasureSpec(384, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 384, 512);
        // Running the posted work leaves the container Loaded before any test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return container;
    }

    /**
     * Two seconds of looper time is long enough for the zoom and fling animations these tests
     * start to finish.
     */
    private static void animate() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void laysThePageElementsOutAtTheirFramesForTheScreen() {
        LayoutContainer container = show(document.getPage(activity, 1, 0));

        assertEquals(LayoutPagerControl.ComponentStateType.Loaded, container.getComponentStateType());
        // The 768x1024 page fits 384x512 at half size: the lighthouse's frame 0.05 0.05 0.9 0.35
        // is 19.2,25.6 345.6x179.2, laid out on whole pixels.
        assertEquals(0.5, container.getScreenFitScale(), 1e-9);
        // Children are looked up by their description id.
        LayoutElement<?> lighthouse = container.getChildrenCollection().get("lighthouse");
        assertSame(container, lighthouse.getParent());
        // Whole pixels come from rounding to the nearest: 19.2 gives 19, 25.6 gives 26, 345.6
        // gives 346 and 179.2 gives 179.
        assertEquals(19, lighthouse.getLeft());
        assertEquals(26, lighthouse.getTop());
        assertEquals(346, lighthouse.getWidth());
        assertEquals(179, lighthouse.getHeight());
    }

    @Test
    public void pinchAndDoubleTapZoomWithinTheLimitsAndBack() {
        LayoutContainer container = show(document.getPage(activity, 1, 0));
        LayoutElement<?> lighthouse = container.getChildrenCollection().get("lighthouse");
        // Every gesture in this test goes through this receiver, just as the pager would pass it
        // on.
        GestureReceiver gestures = container.getEventWellListener();
        // Left of the page's reading zones, so a double tap zooms instead of following the reading.
        Constants.Point middle = new Constants.Point(4, 256);

        // The sample's zoom max is 2.
        assertTrue(gestures.beginGesture(GestureReceiver.GestureType.DoubleTap, GestureReceiver.Direction.None, middle));
        animate();
        // getScale is measured from the fitted size, so at 2 the lighthouse's 345.6 px width
        // becomes 691.2, checked to within half a pixel.
        assertEquals(2.0, container.getScale(), 1e-6);
        assertEquals(345.6 * 2, lighthouse.getBounds().size.width, 0.5);
        // A second double tap at the limit returns to the fitted scale of 1.
        assertTrue(gestures.beginGesture(GestureReceiver.GestureType.DoubleTap, GestureReceiver.Direction.None, middle));
        animate();
        assertEquals(1.0, container.getScale(), 1e-6);
        assertEquals(345.6, lighthouse.getBounds().size.width, 0.5);

        assertTrue(gestures.beginGesture(GestureReceiver.GestureType.Scale, GestureReceiver.Direction.None, middle));
        // A pinch factor of 10 would give 10 but is held at the limit of 2.
        assertEquals(GestureReceiver.GestureResult.Handled, gestures.scale(10f, 192, 256));
        assertEquals(2.0, container.getScale(), 1e-6);
        // At the limit, a further enlarging pinch changes nothing and reports NotHandled.
        assertEquals(GestureReceiver.GestureResult.NotHandled, gestures.scale(2f, 192, 256));
        // Shrinking by 0.01 is held at the fitted scale of 1.
        assertEquals(GestureReceiver.GestureResult.Handled, gestures.scale(0.01f, 192, 256));
        assertEquals(1.0, container.getScale(), 1e-6);
        gestures.endGesture(GestureReceiver.GestureType.Scale, GestureReceiver.Direction.None);
        // Ending the pinch at scale 1 leaves the page flush with the view's left edge.
        assertEquals(0, container.getBounds().origin.x, 1e-6);
    }

    @Test
    public void scrollingStopsAtThePageEdges() {
        LayoutContainer container = show(document.getPage(activity, 1, 0));
        GestureReceiver gestures = container.getEventWellListener();
        // Fitted, the page cannot scroll: the pager gets the drag.
        assertFalse(gestures.beginGesture(GestureReceiver.GestureType.ScrollHorizontal, GestureReceiver.Direction.Left, new Constants.Point(10, 10)));

        // Zooming about the top-left corner makes the page 768x1024 inside the 384x512 view, with
        // its origin still at 0,0.
        container.setScale(2.0, 0, 0);
        assertTrue(gestures.beginGesture(GestureReceiver.GestureType.ScrollHorizontal, GestureReceiver.Direction.Left, new Constants.Point(10, 10)));
        // A 300 px drag moves the origin by exactly -300.
        assertEquals(GestureReceiver.GestureResult.Handled, gestures.scrollHorizontal(null, 300));
        assertEquals(-300, container.getBounds().origin.x, 1e-6);
        // 768 wide in a 384 view: the right edge is reached at -384.
        assertEquals(GestureReceiver.GestureResult.Handled, gestures.scrollHorizontal(null, 300));
        // -300 - 300 = -600 is held at 384 - 768 = -384.
        assertEquals(-384, container.getBounds().origin.x, 1e-6);
        // At the edge, a further drag returns DispatchNotHandled rather than Handled.
        assertEquals(GestureReceiver.GestureResult.DispatchNotHandled, gestures.scrollHorizontal(null, 50));
        assertFalse(container.canScroll(GestureReceiver.Direction.Left));
        assertTrue(container.canScroll(GestureReceiver.Direction.Right));

        // A fling stops at the edges too.
        gestures.fling(-20000, -20000);
        animate();
        assertEquals(-384, container.getBounds().origin.x, 1e-6);
        // Vertically the limit is the view height minus the zoomed page height, 512 - 1024 = -512.
        assertEquals(512 - 1024, container.getBounds().origin.y, 1e-6);
    }

    @Test
    public void onASpreadThePageIndexFollowsTheScroll() {
        // A one-element array lets the anonymous listener count calls.
        final int[] changes = { 0 };
        LayoutContainer.PageReferenceListener listener = new LayoutContainer.PageReferenceListener() {
            @Override
            public void onPageReferenceChanged(LayoutContainer container) {
                changes[0]++;
            }
        };
        // The manager is shared by every test, so the listener is removed in the finally block
        // whatever the assertions do.
        DispatchListenersManager.getInstance().addListener(LayoutContainer.PageReferenceListener.class, listener);
        try {
            // Each 768x1024 page of the spread fits the view; the spread is two views wide.
            LayoutContainer container = show(document.getPage(activity, 1, 1));
            assertEquals(0, container.getCurrentPageIndexInSpread());
            int before = changes[0];

            // A 250 px scroll already counts as the second page, and the listener fires exactly
            // once for the change.
            assertTrue(container.scrollHorizontallyBy(250));
            assertEquals(1, container.getCurrentPageIndexInSpread());
            assertEquals(before + 1, changes[0]);
            // The end of the spread stops the scroll.
            assertTrue(container.scrollHorizontallyBy(500));
            assertFalse(container.scrollHorizontallyBy(1));
            // Going back 200 from 384 leaves the scroll at 184, which counts as the first page
            // again.
            assertTrue(container.scrollHorizontallyBy(-200));
            assertEquals(0, container.getCurrentPageIndexInSpread());
        } finally {
            DispatchListenersManager.getInstance().removeListener(LayoutContainer.PageReferenceListener.class, listener);
        }
    }
}

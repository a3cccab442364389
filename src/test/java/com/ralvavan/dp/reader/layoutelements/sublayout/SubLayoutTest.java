/*
 * Robolectric tests that parse a one-page issue holding a sub-layout element, show that page and
 * then drive the sub-layout directly. Each test idles the main looper for a second after showing
 * the page, so the sub-layout's container is loaded before it is read. The first test puts a
 * RecordedActions listener on each element of the shown container and feeds a vertical drag
 * through the sub-layout's gesture handler. It then checks that the container scrolled and that
 * the marker actions fired in order. The second test takes the sub-layout through pause, unload
 * and destroy, and checks that the container it was showing ends in the Destroyed state.
 */
package com.ralvavan.dp.reader.layoutelements.sublayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.engine.navigation.LayoutPagerControl;
import com.ralvavan.dp.reader.engine.navigation.SubLayoutContainer;
import com.ralvavan.dp.reader.layoutelements.RecordedActions;
import com.ralvavan.dp.reader.layoutelements.Pages;
import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

/**
 * A sub-layout of one page taller than its frame: dragged, it scrolls its page, and the markers of
 * its channel run their actions as each comes into view and leaves it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "port")
public class SubLayoutTest {

    /**
     * The sub-layout fills the top half of its parent, while its one page is 768 by 2048, so there
     * is content to scroll. Both markers share channel 1. "top" covers the first quarter of the
     * page and has an entry action and a leave action. "bottom" covers the last quarter and has
     * only an entry action. That gives three distinct URLs, and the test checks their order.
     */
    private static final String ELEMENTS = "<subLayout id=\"story\" relativeFrame=\"0 0 1 0.5\" scrollDirection=\"1\" vertical=\"true\"><pages>"
            + "<page id=\"sp\" size=\"768 2048\" vertical=\"true\">"
            + "<marker id=\"top\" relativeFrame=\"0 0 1 0.25\" markerName=\"top\" channelID=\"1\">"
            + "<action name=\"goToWeb\"><actionData url=\"http://grupovox.example/top\"/></action>"
            + "<onLeaveMarkerActions><action name=\"goToWeb\"><actionData url=\"http://grupovox.example/left-top\"/></action></onLeaveMarkerActions>"
            + "</marker>"
            + "<marker id=\"bottom\" relativeFrame=\"0 0.75 1 0.25\" markerName=\"bottom\" channelID=\"1\">"
            + "<action name=\"goToWeb\"><actionData url=\"http://grupovox.example/bottom\"/></action>"
            + "</marker>"
            + "</page></pages></subLayout>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Collects what the sub-layout's elements fire. JUnit builds a new test instance for each
     * method, so the recorder starts empty in every test.
     */
    private final RecordedActions recorded = new RecordedActions();

    @Test
    public void scrollsItsPageAndFiresItsMarkers() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AVEDocument document = SampleIssue.parseOnePage(activity, folder.getRoot(), ELEMENTS);
        LESubLayout subLayout = (LESubLayout) Pages.show(activity, document.getPage(activity, 0, 0)).getChildrenCollection().get("story");
        // Robolectric's main looper runs posted work only when idled; a second of idling lets the
        // shown page and the sub-layout's container finish loading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // what ReaderEngineUtils does for each element of a page
        for (LayoutElement<?> element : subLayout.getCurrentLayoutContainer().getLayoutElements()) {
            // Without a listener on each element, the markers' actions would reach nothing the
            // test can read.
            element.setOnActionListener(recorded);
        }

        LayoutElementGestureHandler<?> gestures = subLayout.getEventWellListener();
        // The container's y origin before the drag; scrolling the page up moves it to smaller
        // values, which the assertion after the drag compares against.
        double top = subLayout.getCurrentLayoutContainer().getBounds().origin.y;
        // The handler must claim the vertical gesture, or the scroll steps that follow would not
        // be taken as part of a drag.
        assertTrue(gestures.beginGesture(GestureReceiver.GestureType.ScrollVertical, GestureReceiver.Direction.Top, new Constants.Point(100, 100)));
        for (int i = 0; i < 20; i++) {
            // Twenty steps of 100 make 2000, close to the page's 2048 height, enough to bring the
            // bottom marker into view after the top one.
            gestures.scrollVertical(null, 100);
        }
        gestures.endGesture(GestureReceiver.GestureType.ScrollVertical, GestureReceiver.Direction.Top);
        // Lets the scroll settle and runs the marker callbacks posted during the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(subLayout.getCurrentLayoutContainer().getBounds().origin.y < top);
        // the top marker is entered as the drag starts, left, then the bottom one entered
        assertEquals(Arrays.asList("http://grupovox.example/top", "http://grupovox.example/left-top", "http://grupovox.example/bottom"), recorded.urls());
    }

    @Test
    public void aSubLayoutOfTwoPagesDestroyedWithItsPageDestroysThePageItShows() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AVEDocument document = SampleIssue.parseOnePage(activity, folder.getRoot(), "<subLayout id=\"story\" relativeFrame=\"0 0 1 0.5\"><pages>"
                + "<page id=\"sp1\" size=\"768 1024\"/><page id=\"sp2\" size=\"768 1024\"/></pages></subLayout>");
        LESubLayout subLayout = (LESubLayout) Pages.show(activity, document.getPage(activity, 0, 0)).getChildrenCollection().get("story");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SubLayoutContainer shown = subLayout.getCurrentLayoutContainer();
        // Checks that the container was loaded first, so the final assertion shows that destroy
        // changed its state.
        assertEquals(LayoutPagerControl.ComponentStateType.Loaded, shown.getComponentStateType());

        // The calls go in lifecycle order, as when the sub-layout's own page is destroyed.
        subLayout.pause();
        subLayout.unload();
        subLayout.destroy();
        assertEquals(LayoutPagerControl.ComponentStateType.Destroyed, shown.getComponentStateType());
    }
}

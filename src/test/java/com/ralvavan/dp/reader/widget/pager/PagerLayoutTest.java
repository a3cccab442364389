/*
 * Exercises PagerLayout's paging by calling gesture handlers directly, without touch events going
 * through the view. One helper builds a three-screen pager in a plain activity and measures and
 * lays it out at 384 by 512 pixels. Another feeds a handler a begin, a run of horizontal moves and
 * an end. It then advances the main looper and calls computeScroll in turns, so the settle
 * animation finishes. One test checks the listener events for a swipe forward and back. The other
 * checks that a bounce handler lets a pull go past the last screen and springs back.
 */
package com.ralvavan.dp.reader.widget.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.widget.pager.gesture.BaseGestureHandler;
import com.ralvavan.dp.reader.widget.pager.gesture.BounceGestureHandler;
import com.ralvavan.dp.reader.widget.pager.gesture.PagerEventWellFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-mdpi")
public class PagerLayoutTest {

    /**
     * W and H match the qualifiers' 384dp by 512dp at mdpi, where one dp is one pixel.
     */
    private static final int W = 384;
    private static final int H = 512;

    /** A pager of three screens, laid out on the whole screen. */
    private PagerLayout pager() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PagerLayout pager = new PagerLayout(activity);
        for (int i = 0; i < 3; i++) {
            pager.addView(new View(activity));
        }
        activity.setContentView(pager);
        // Measuring and laying out by hand gives the pager its size at once, without waiting for a
        // layout pass.
        pager.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, W, H);
        return pager;
    }

    /** A horizontal drag by the finger's moves (positive: to the left), released, then settled. */
    private void drag(PagerLayout pager, BaseGestureHandler handler, int... moves) {
        // The sign of the first move picks the direction: 80 gives Left, -80 gives Right.
        GestureReceiver.Direction direction = moves[0] > 0 ? GestureReceiver.Direction.Left : GestureReceiver.Direction.Right;
        handler.beginGesture(GestureReceiver.GestureType.ScrollHorizontal, direction, new Constants.Point(W / 2, H / 2));
        long down = SystemClock.uptimeMillis();
        // Starts at the centre, 192; moves of 80, 80 and 80 take x to 192 - 240 = -48.
        float x = W / 2;
        for (int i = 0; i < moves.length; i++) {
            x -= moves[i];
            // Events are 200 ms apart, at down+200, down+400 and down+600, and each move's delta
            // is passed alongside its event.
            handler.scrollHorizontal(MotionEvent.obtain(down, down + 200 * (i + 1), MotionEvent.ACTION_MOVE, x, H / 2, 0), moves[i]);
        }
        handler.endGesture(GestureReceiver.GestureType.ScrollHorizontal, direction);
        // Four rounds of 500 ms, two seconds in all; computeScroll after each round applies the
        // scroller's new position.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            pager.computeScroll();
        }
    }

    @Test
    public void aSwipeTellsTheListenersWhenThePageChangesAndWhenItSettles() {
        PagerLayout pager = pager();
        BaseGestureHandler handler = PagerEventWellFactory.create(pager, AVEDocument.NavigationModeType.SWIPE);
        assertEquals(AVEDocument.NavigationModeType.SWIPE, handler.getNavigationMode());
        final List<String> events = new ArrayList<String>();
        pager.addArticleListener(new PagerLayout.ArticleListener() {
            @Override
            public void onPageChanged(PagerLayout view, int whichScreen, GestureReceiver origin) {
                events.add("changed " + whichScreen);
            }

            @Override
            public void onPageSettled(PagerLayout view, int whichScreen, GestureReceiver origin) {
                events.add("settled " + whichScreen);
            }
        });

        // A 240-pixel drag to the left, of a 384-pixel screen, must bring screen 1 in.
        drag(pager, handler, 80, 80, 80);
        assertEquals(1, pager.getCurrentScreen());
        // Screen 1 sits one width along, so its scroll is exactly W.
        assertEquals(W, pager.getScrollX());
        drag(pager, handler, -80, -80, -80);
        assertEquals(0, pager.getCurrentScreen());
        // Each swipe reports its page change before its settle, and the second swipe's pair
        // follows the first.
        assertEquals("[changed 1, settled 1, changed 0, settled 0]", events.toString());
    }

    @Test
    public void aPullPastTheLastPageSpringsBack() {
        PagerLayout pager = pager();
        // The bounce handler wraps a SCROLL-mode handler from the factory.
        BaseGestureHandler handler = new BounceGestureHandler(PagerEventWellFactory.create(pager, AVEDocument.NavigationModeType.SCROLL));
        pager.setCurrentScreen(2, false);
        int last = pager.getScrollX();

        handler.beginGesture(GestureReceiver.GestureType.ScrollHorizontal, GestureReceiver.Direction.Left, new Constants.Point(W / 2, H / 2));
        // A 60-pixel move to the left while on the last screen pulls the pager past its end.
        handler.scrollHorizontal(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, W / 2, H / 2, 0), 60);
        assertTrue(pager.getScrollX() > last);
        handler.endGesture(GestureReceiver.GestureType.ScrollHorizontal, GestureReceiver.Direction.Left);
        // Two seconds of the looper's clock, then two computeScroll calls, let the spring-back run
        // out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pager.computeScroll();
        pager.computeScroll();
        assertEquals(last, pager.getScrollX());
        // The pull does not change the current screen.
        assertEquals(2, pager.getCurrentScreen());
    }
}

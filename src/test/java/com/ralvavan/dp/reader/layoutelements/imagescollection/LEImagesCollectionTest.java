/*
 * Checks that the sample's slideshow on page 1, 1 turns both by its timer and by a swipe. Time is
 * advanced by idling Robolectric's main looper for set durations. The swipe is fed through the
 * element's gesture receiver rather than as touches. Because nothing draws frames, the pager's
 * scroller is stepped by hand after the gesture ends.
 */
package com.ralvavan.dp.reader.layoutelements.imagescollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.Pages;
import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class LEImagesCollectionTest {

    private static void wait(int millis) {
        // idleFor moves the looper's clock forward and runs every task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theSlideshowAdvancesByItsTimerAndBySwipe() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AVEDocument document = SampleIssue.parse(activity);
        // The sample's slideshow turns by itself; this one may also be swiped.
        ((LEImageCollectionDescription) document.findLayoutElementDescriptionByID("slideshow")).setCanScroll(true);
        LayoutContainer container = Pages.show(activity, document.getPage(activity, 1, 1));
        LEImagesCollection slideshow = (LEImagesCollection) container.getChildrenCollection().get("slideshow");
        assertEquals(0, slideshow.getContentIndex());

        // 3 s a picture, then a fade of half a second to the next.
        wait(2000);
        // At 2 s the slideshow is still within the first picture's 3 s.
        assertEquals(0, slideshow.getContentIndex());
        wait(1500);
        // At 3.5 s both the 3 s display and the 0.5 s fade are over, so the index is 1.
        assertEquals(1, slideshow.getContentIndex());

        // A drag to the left past half the slideshow's width turns to the third picture.
        GestureReceiver gestures = slideshow.getEventWellListener();
        Constants.Point start = Pages.middleOf(slideshow);
        assertTrue(gestures.beginGesture(GestureReceiver.GestureType.ScrollHorizontal, GestureReceiver.Direction.Left, start));
        long down = SystemClock.uptimeMillis();
        float x = (float) start.x;
        // Three moves of a fifth of the width each add up to three fifths, more than half.
        for (int i = 1; i <= 3; i++) {
            x -= slideshow.getWidth() / 5;
            gestures.scrollHorizontal(MotionEvent.obtain(down, down + 100 * i, MotionEvent.ACTION_MOVE, x, (float) start.y, 0), slideshow.getWidth() / 5);
        }
        gestures.endGesture(GestureReceiver.GestureType.ScrollHorizontal, GestureReceiver.Direction.Left);
        // The host draws no frames: the pager's scroller is stepped as drawing would.
        for (int i = 0; i < 5; i++) {
            // Five steps of 200 ms give the settle animation a full second.
            wait(200);
            slideshow.getPager().computeScroll();
        }
        assertEquals(2, slideshow.getContentIndex());
    }
}

/*
 * Opens PlayerScreenActivity on the sample-screen comic and drives it with synthetic touches, keys
 * and menu clicks. found() looks up the main frame by its layout id and reads the player view from
 * a private field; it must run again after every recreate, because the old views are thrown away.
 * idle() moves the main looper's clock forward, which lets delayed callbacks such as tap and
 * long-press timeouts fire. position() gives the current place as "pageId/sceneId", and each test
 * compares it with what it expects.
 */
package com.ralvavan.playerscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.ralvavan.playerscreen.pagesview.AFViewerPages;
import com.ralvavan.playerscreen.screenview.AFPlayerView;

import net.grupovox.cbo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenActivityTest {

    /**
     * Resolved against the working directory, like the other player tests.
     */
    static final String SAMPLE = new File("stubs/server/data/comics/sample-screen").getAbsolutePath();

    ActivityController<PlayerScreenActivity> controller;
    AFPlayerMainFrame frame;
    AFPlayerView playerView;

    @Before
    public void open() {
        Intent intent = new Intent().putExtra("AvePath", SAMPLE).putExtra("UserID", "reader@publisher.example");
        controller = Robolectric.buildActivity(PlayerScreenActivity.class, intent).setup();
        // The views exist only once setup() has run create and resume.
        found();
    }

    void found() {
        frame = controller.get().findViewById(R.id.playerscreen_main_frame);
        playerView = ReflectionHelpers.getField(frame, "playerView");
    }

    void idle(long millis) {
        // idleFor moves the looper clock forward and runs every callback due in that time, so
        // gesture timeouts pass without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Every event is at y = 100, and its down time equals its event time.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
    }

    void tap(float x) {
        touch(playerView, MotionEvent.ACTION_DOWN, x);
        touch(playerView, MotionEvent.ACTION_UP, x);
        // Waits past the double-tap timeout so that each tap is handled on its own before the next
        // one comes.
        idle(ViewConfiguration.getDoubleTapTimeout() + 50);
    }

    String position() {
        return frame.getCurrentPageID() + "/" + frame.getCurrentSceneID();
    }

    @Test
    public void opensOnTheFirstPageUnderTheInformationThatATapHides() {
        assertEquals("p1/p1s1", position());
        assertEquals(PlayerState.NavigationMode.GuidedNavigation, frame.getPlayerState());
        assertTrue(frame.isPlayerActive());
        View information = ReflectionHelpers.getField(frame, "informationView");
        assertSame(frame, information.getParent());
        assertEquals(View.VISIBLE, information.getVisibility());
        information.performClick();
        assertEquals(View.GONE, information.getVisibility());
    }

    @Test
    public void tapsStepThroughShotsScenesAndPages() {
        // 10 pixels in from the right edge steps forward; tap(10), near the left edge, steps back.
        float right = playerView.getWidth() - 10;
        tap(right);
        // The first tap moves only to the second shot of the same scene.
        assertEquals("p1/p1s1", position()); // its second shot
        tap(right);
        assertEquals("p1/p1s2", position());
        tap(right);
        assertEquals("p2/p2s1", position());
        tap(10);
        assertEquals("p1/p1s2", position());
    }

    @Test
    public void aLongPressShowsThePagesWhereOneIsPicked() {
        touch(playerView, MotionEvent.ACTION_DOWN, 50);
        // The press is held past the long-press timeout before the finger lifts.
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        touch(playerView, MotionEvent.ACTION_UP, 50);
        assertEquals(PlayerState.NavigationMode.Pages, frame.getPlayerState());
        AFViewerPages pages = ReflectionHelpers.getField(frame, "pagesView");
        assertSame(frame, pages.getParent());
        // In pages mode the player view is detached, and it comes back once a page is picked.
        assertNull(playerView.getParent());

        // The thumbnails are two levels down: the first child of the pages view's first child.
        ViewGroup strip = (ViewGroup) ((ViewGroup) pages.getChildAt(0)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        // The third thumbnail is p3, which opens on its first scene.
        strip.getChildAt(2).performClick();
        assertEquals("p3/p3s1", position());
        assertFalse(frame.isInPagesMode());
        assertSame(frame, playerView.getParent());
        // The pages view leaves its parent only after a delay, so the clock is moved 500 ms
        // forward.
        idle(500);
        assertNull(pages.getParent());
    }

    /** Counts the rectangles drawn: the mask around the scene is four of them. */
    int rectanglesDrawn() {
        // A one-element array lets the anonymous Canvas change the count.
        final int[] count = new int[1];
        // Only the float drawRect overload is counted; rectangles drawn through other overloads
        // are missed.
        Canvas canvas = new Canvas(Bitmap.createBitmap(playerView.getWidth(), playerView.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                count[0]++;
            }
        };
        playerView.draw(canvas);
        return count[0];
    }

    @Test
    public void theSettingsChangeTheDisplayAndTheKeys() {
        // With the mask on, four rectangles surround the scene; menu item 2 turns the mask off.
        assertEquals(4, rectanglesDrawn());
        shadowOf(controller.get()).clickMenuItem(2); // mask
        assertEquals(0, rectanglesDrawn());

        // Before menu item 3 is clicked, DPAD right does not move the position.
        playerView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("p1/p1s1", position());
        shadowOf(controller.get()).clickMenuItem(3); // keypad
        playerView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Two presses: the first goes to the second shot of p1s1 and the second goes to p1s2.
        playerView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("p1/p1s2", position());
    }

    @Test
    public void thePositionSurvivesARotation() {
        frame.onPageSelected("p2", "p2s2");
        // "+land" adds the landscape qualifier to the current ones, and recreate() then rebuilds
        // the activity under it.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        // The views must be looked up again after recreate().
        found();
        assertEquals("p2/p2s2", position());
    }
}

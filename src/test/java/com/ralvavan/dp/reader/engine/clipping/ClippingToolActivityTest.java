/*
 * Robolectric test that opens a reader the way the kiosk does, through ReaderFactory, with an
 * issue id, a clipping activity and the clipping gesture switched on as extras. A two-finger hold
 * on a page starts the clipping activity; the test builds that activity from the recorded intent
 * and presses its save button. It then checks the saved JPEG's size against the held rectangle and
 * the issue and page location stored with it. Finally it checks that the reader, paused and
 * resumed, answers taps again. openReader must run first, since it sets the controller used at the
 * end, and settle waits for each page to load.
 */
package com.ralvavan.dp.reader.engine.clipping;

import com.ralvavan.dp.reader.services.search.DocumentsIndexManagerService;
import android.content.ComponentName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralvavan.dp.kioskwidgets.clippings.ClippingClip;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.gui.menubar.MenuBar;
import com.ralvavan.dp.template.kiosk.component.clipping.KioskClippingActivity;

import net.grupovox.cbo.R;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The reader's clipping tool, started by the clipping gesture (two fingers held still) in a reader
 * the kiosk opened on the sample issue, with its issue id and clipping screen as extras.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class ClippingToolActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept so the test can pause and resume the reader after the clipping activity has been shown.
     */
    private ActivityController<ReaderPrivateActivity> readerController;

    private ReaderActivity openReader() throws Exception {
        File issue = folder.newFolder("atlas-3");
        FileUtils.copyDirectory(new File("stubs/server/data/issues/atlas-3"), issue);
        // Room for the single intent the factory reports, possibly from another thread.
        final BlockingQueue<Intent> intents = new ArrayBlockingQueue<Intent>(1);
        ReaderFactory factory = new ReaderFactory(RuntimeEnvironment.getApplication(), issue.getAbsolutePath());
        factory.putExtra(IReaderFactory.READER_EXTRA_ISSUE_ID, "atlas-3");
        factory.putExtra(IReaderFactory.READER_EXTRA_OPTION_CLIPPING_ACTIVITY, KioskClippingActivity.class.getName());
        factory.putExtra(IReaderFactory.READER_EXTRA_OPTION_CLIPPING_GESTURE_ENABLE, true);
        factory.start(new IReaderFactory.EventsListener<Intent>() {
            @Override
            public void onDocTypeDetermined(Intent intent) {
                intents.add(intent);
            }

            @Override
            public void onDocTypeDeterminationException(Exception e) {
            }
        });
        // poll waits up to 10 s; if no intent arrives it returns null and setClass throws, failing
        // the test. setClass points the intent, extras kept, at ReaderPrivateActivity.
        Intent intent = intents.poll(10, TimeUnit.SECONDS).setClass(RuntimeEnvironment.getApplication(), ReaderPrivateActivity.class);
        // the search index service the reader binds runs in a process of its own: not here
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), DocumentsIndexManagerService.class));
        // setup() takes the reader through create, start and resume.
        readerController = Robolectric.buildActivity(ReaderPrivateActivity.class, intent).setup();
        ReaderActivity reader = readerController.get();
        settle(reader);
        return reader;
    }

    private static void settle(ReaderActivity reader) throws InterruptedException {
        // Up to 300 rounds of 10 ms; the reader view may still be null early on, and the loop ends
        // once its current container has loaded.
        for (int i = 0; i < 300 && (reader.getReaderView() == null || !reader.getReaderView().getCurrentLayoutContainer().isLoaded()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more second lets layout and animations settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Two fingers put down on the view at the two points and held still for a long press. */
    private static void holdTwoFingers(View view, float x0, float y0, float x1, float y1) {
        // Both events share one down time; the second finger lands 10 ms after the first.
        long time = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] points = { { x0, y0 }, { x1, y1 } };
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // The pointer index 1 is shifted into the action's index bits, so this event puts down the
        // second finger, with both pointers' coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Idling 100 ms past the long-press timeout, with no move or up event, makes the two
        // fingers a held press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
    }

    private static boolean find(View view, Class<?> type) {
        // Depth-first over the view tree; true at the first view of the type.
        if (type.isInstance(view)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), type)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Button findButton(View view, String text) {
        // Depth-first, the first Button whose text matches exactly; null when none does.
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = findButton(((ViewGroup) view).getChildAt(i), text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    @Test
    public void theClippingGestureClipsTheRectangleOfThePageShownWithItsLocation() throws Exception {
        ReaderActivity reader = openReader();
        ReaderView readerView = reader.getReaderView();
        // Article 1, page 1, without animation, then settled so the page is loaded before the
        // gesture.
        readerView.goToArticlePage(1, 1, false);
        settle(reader);

        // The fingers at (40, 60) and (140, 110) span 100 by 50; under the mdpi qualifier that is
        // also the clip's size in pixels.
        holdTwoFingers(readerView, 40, 60, 140, 110);

        Intent toolIntent = shadowOf(reader).getNextStartedActivity();
        assertEquals(KioskClippingActivity.class.getName(), toolIntent.getComponent().getClassName());
        KioskClippingActivity tool = Robolectric.buildActivity(KioskClippingActivity.class, toolIntent).setup().get();
        // The save button is found by its string; if it is missing, findButton returns null and
        // the click throws.
        findButton(tool.getWindow().getDecorView(), tool.getString(R.string.afdpreaderengine_clipping_save)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tool.isFinishing());
        assertEquals(reader.getString(R.string.afau_clipping_saved), ShadowToast.getTextOfLatestToast());

        // Only JPEG files in the clipping output folder count, and exactly one must have been
        // written.
        File[] images = ClippingToolActivity.getOutputClippingMediaFile(reader).getParentFile().listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, images.length);
        Bitmap image = BitmapFactory.decodeFile(images[0].getPath());
        // 100 by 50 matches the rectangle the two fingers held.
        assertEquals(100, image.getWidth());
        assertEquals(50, image.getHeight());
        ClippingClip clip = new ClippingClip(images[0]);
        assertEquals("atlas-3", clip.getIssueId());
        assertEquals(1, clip.getLocationMap().get("clippingArticleIndex"));
        assertEquals(1, clip.getLocationMap().get("clippingPageInex"));
        // The spread index must match the one the reader's container reports for the page shown.
        assertEquals(readerView.getCurrentLayoutContainer().getCurrentPageIndexInSpread(), clip.getLocationMap().get("clippingSpreadIndex"));

        // back in the reader (paused while the tool was shown), a tap shows its bars
        readerController.pause().resume();
        long time = SystemClock.uptimeMillis();
        // A down and up at (200, 200) 50 ms apart make a tap; 600 ms of idling lets the bars
        // appear.
        readerView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200, 200, 0));
        readerView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 200, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(find(reader.getWindow().getDecorView(), MenuBar.class));
    }
}

/*
 * Two tests follow a video element between the page and the full-screen player. The first shows
 * the sample spread directly, taps the video to play it in place, then double-taps it and checks
 * the intent that starts the full-screen activity and its position extras. It then applies a go-to
 * action of the kind the full-screen result carries. The second runs the whole reader with real
 * touches, delivers an activity result with a position and a playing flag between a pause and a
 * resume, and checks that the page video carries on from there.
 */
package com.ralvavan.dp.reader.layoutelements.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.ReaderTesting;
import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.Pages;
import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class LEVideoPageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aTapPlaysTheVideoInPlaceADoubleTapOpensItFullScreenFromThereAndItsResultMovesIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SampleIssue.registerMedia(activity);
        AVEDocument document = SampleIssue.parse(activity);
        // The spread at (1, 1) holds harbour-video; its container spans two pages, and the right
        // one is reached by scrolling one page width.
        LayoutContainer container = Pages.show(activity, document.getPage(activity, 1, 1));
        LEVideo video = (LEVideo) container.getChildrenCollection().get("harbour-video");
        // The video is on the right page of the spread.
        container.scrollHorizontallyBy(Pages.WIDTH);
        shadowOf(Looper.getMainLooper()).idle();

        // Both tap events are sent, as a gesture detector would send them; only the confirmed tap
        // is required to be handled.
        Pages.gesture(video, GestureReceiver.GestureType.SingleTapUp);
        assertTrue(Pages.gesture(video, GestureReceiver.GestureType.SingleTapUpConfirmed));
        shadowOf(Looper.getMainLooper()).idle();
        // showVideo gives the element's texture view a surface, as a window would, before playback
        // is checked.
        assertTrue(LEVideoTest.showVideo(video) != null);
        // 600 ms of looper time advances playback, so the seek position handed on below is at
        // least 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(video.isMediaPlaying());

        assertTrue(Pages.gesture(video, GestureReceiver.GestureType.DoubleTap));
        // Robolectric records the started intent instead of launching the activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LEVideoFullScreenActitvity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("ExtraAutoPlay", false));
        int from = intent.getIntExtra("ExtraSeekTo", 0);
        // ExtraSeekTo is the in-place position at the double tap: at least 400 after the playback
        // above, and no later than the current position, which has only moved forward since.
        assertTrue(String.valueOf(from), from >= 400 && from <= video.getMediaCurrentPosition());

        // The full screen video came back paused at 800 ms: the reader replays that on the page.
        AveActionMediaGoTo result = new AveActionMediaGoTo();
        result.setTargetPosition(800);
        result.setPlaying(false);
        // The go-to action carries the full-screen result: seek to 800 and stay paused.
        video.applyGoToAction(result);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.isMediaPlaying());
        assertEquals(800, video.getMediaCurrentPosition());
    }

    @Test
    public void backFromFullScreenTheVideoGoesOnWhereTheFullScreenPlayerStopped() throws Exception {
        // the kiosk's reader on the spread's right page, whose video a tap plays and a double tap opens full screen
        File issue = ReaderTesting.copySample(folder.getRoot());
        SampleIssue.registerMedia(RuntimeEnvironment.getApplication(), issue.getAbsolutePath());
        ActivityController<ReaderPrivateActivity> controller = ReaderTesting.open(issue, false);
        ReaderActivity reader = controller.get();
        // Moves the reader to the spread holding the video; settle waits for it to load before the
        // element is looked up.
        reader.getReaderView().goToPageInSpreadInArticle(1, 1, 1, null, false);
        ReaderTesting.settle(reader);
        LEVideo video = (LEVideo) reader.getReaderView().getCurrentLayoutContainer().getChildrenCollection().get("harbour-video");
        Constants.Point middle = Pages.middleOf(video);
        // A touch at the video's centre in screen coordinates reaches it through the reader's own
        // gesture handling.
        ReaderTesting.touch(reader, (float) middle.x, (float) middle.y);
        // 500 ms is long enough for a single tap to be confirmed as not being the first half of a
        // double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(LEVideoTest.showVideo(video) != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.isMediaPlaying());
        // Two touches with no idle between them form a double tap.
        ReaderTesting.touch(reader, (float) middle.x, (float) middle.y);
        ReaderTesting.touch(reader, (float) middle.x, (float) middle.y);
        ShadowActivity.IntentForResult fullScreen = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(LEVideoFullScreenActitvity.class.getName(), fullScreen.intent.getComponent().getClassName());

        // the reader pauses under the full-screen player, which comes back playing at 100 ms
        controller.pause();
        // The result arrives while the reader is paused, as it would with the player on top. It
        // carries the ExtraDescription copied from the launching intent, position 100 and playing
        // true.
        shadowOf(reader).receiveResult(fullScreen.intent, Activity.RESULT_OK, new Intent()
                .putExtra("ExtraDescription", fullScreen.intent.getSerializableExtra("ExtraDescription"))
                .putExtra("resultPosition", 100).putExtra("resultIsPlaying", true));
        // Read before resume, so the upper bound below covers all the time the video could have
        // played since.
        long resumed = SystemClock.uptimeMillis();
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        int position = video.getMediaCurrentPosition();
        // At least 100 and at most 100 plus the milliseconds since resume: playback restarted from
        // the returned position, not from 0 or the old in-place position.
        assertTrue(String.valueOf(position), position >= 100 && position <= 100 + SystemClock.uptimeMillis() - resumed);
        assertTrue(video.isMediaPlaying());
        ReaderTesting.close(controller);
    }
}

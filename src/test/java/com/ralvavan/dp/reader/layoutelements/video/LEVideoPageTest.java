package com.ralvavan.dp.reader.layoutelements.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.Pages;
import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class LEVideoPageTest {

    @Test
    public void aTapPlaysTheVideoInPlaceADoubleTapOpensItFullScreenFromThereAndItsResultMovesIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SampleIssue.registerMedia(activity);
        AVEDocument document = SampleIssue.parse(activity);
        LayoutContainer container = Pages.show(activity, document.getPage(activity, 1, 1));
        LEVideo video = (LEVideo) container.getChildrenCollection().get("harbour-video");
        // The video is on the right page of the spread.
        container.scrollHorizontallyBy(Pages.WIDTH);
        shadowOf(Looper.getMainLooper()).idle();

        Pages.gesture(video, GestureReceiver.GestureType.SingleTapUp);
        assertTrue(Pages.gesture(video, GestureReceiver.GestureType.SingleTapUpConfirmed));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LEVideoTest.showVideo(video) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(video.isMediaPlaying());

        assertTrue(Pages.gesture(video, GestureReceiver.GestureType.DoubleTap));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LEVideoFullScreenActitvity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("ExtraAutoPlay", false));
        int from = intent.getIntExtra("ExtraSeekTo", 0);
        assertTrue(String.valueOf(from), from >= 400 && from <= video.getMediaCurrentPosition());

        // The full screen video came back paused at 800 ms: the reader replays that on the page.
        AveActionMediaGoTo result = new AveActionMediaGoTo();
        result.setTargetPosition(800);
        result.setPlaying(false);
        video.applyGoToAction(result);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.isMediaPlaying());
        assertEquals(800, video.getMediaCurrentPosition());
    }
}

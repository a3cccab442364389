/*
 * Checks that a sound element of the sample issue follows its generic actions. Start plays it and
 * registers it on media channel 1, pause freezes the playback position, and resetSelection stops
 * it, rewinds it to zero and releases the channel. A listener added before any action records the
 * callbacks, so the final check proves their order and shows that no finished callback fired.
 */
package com.ralvavan.dp.reader.layoutelements.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.Pages;
import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LESoundDescription;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The fixed 384x512 dp portrait mdpi screen gives the sample pages a known size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class LESoundTest {

    @Test
    public void theSoundStartsPausesAndStopsByItsActions() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SampleIssue.registerMedia(activity);
        AVEDocument document = SampleIssue.parse(activity);
        // The page at (1, 0) of the sample issue is the one whose children include the element
        // with id waves.
        LayoutContainer container = Pages.show(activity, document.getPage(activity, 1, 0));
        LESound waves = (LESound) container.getChildrenCollection().get("waves");
        final List<String> events = new ArrayList<String>();
        waves.addMediaListener(new LayoutElementMedia.MediaListener() {
            public void onStarted(LayoutElementMedia<?> media, LESoundDescription description) {
                events.add("started");
            }

            public void onFinished(LayoutElementMedia<?> media, LESoundDescription description) {
                events.add("finished");
            }

            public void onPaused(LayoutElementMedia<?> media, LESoundDescription description) {
                events.add("paused");
            }

            public void onReset(LayoutElementMedia<?> media, LESoundDescription description) {
                events.add("reset");
            }
        });

        waves.onGenAction(null, new AveGenAction("start"));
        // 300 ms of looper time lets playback actually advance, which the later paused > 0 check
        // depends on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(waves.isMediaPlaying());
        assertTrue(LayoutElementMedia.isRegisteredChannel(1, waves));

        waves.onGenAction(null, new AveGenAction("pause"));
        // The position is read right after pause and read again after another 300 ms; equal values
        // show the player stopped advancing.
        int paused = waves.getMediaCurrentPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(waves.isMediaPlaying());
        assertEquals(paused, waves.getMediaCurrentPosition());
        assertTrue(paused > 0);

        // No stop action is sent: resetSelection alone stops playback, rewinds to 0 and frees
        // channel 1.
        waves.onGenAction(null, new AveGenAction("resetSelection"));
        assertFalse(waves.isMediaPlaying());
        assertEquals(0, waves.getMediaCurrentPosition());
        assertFalse(LayoutElementMedia.isRegisteredChannel(1, waves));
        // No "finished" entry: a reset is reported as reset, not as the sound running to its end.
        assertEquals("[started, paused, reset]", events.toString());
    }
}

/*
 * Plays a one-page karaoke document on a simulated clock and checks which highlight zone is lit at
 * each point of the song. Robolectric plays no audio, so the song file is registered with
 * ShadowMediaPlayer as lasting 1000 ms. playTo then advances the main looper in 20 ms steps and
 * draws the whole window after each step, since the highlight's animations advance only when
 * drawn. The highlight times 0 and 500 ms map to the two zones in order.
 */
package com.ralvavan.dp.reader.layoutelements.karaoke;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.Pages;
import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.reader.model.AVEDocument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** A karaoke's song plays by itself, and its highlight moves from zone to zone at their time codes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class LEKaraokeTest {

    /**
     * The karaoke takes the top half of the page. The entries under highlights are the zones lit
     * in turn at highlightTimes 0 and 500 ms.
     */
    private static final String KARAOKE = "<karaoke id=\"song\" relativeFrame=\"0 0 1 0.5\" autoPlay=\"true\" audioTracks=\"media/song.mp3\" highlightTimes=\"0;500\">"
            + "<pages><page id=\"lyrics\" size=\"768 512\"><highlight id=\"marks\" relativeFrame=\"0 0 1 1\">"
            + "<highlightDetails fadeDuration=\"100\" mainColor=\"#FFFF00\" secondColor=\"#FFAA00\"/>"
            + "<highlights><entry zones=\"0 0 300 50\"/><entry zones=\"0 100 300 50\"/></highlights>"
            + "</highlight></page></pages></karaoke>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Time goes on until the song is at that position (or over), the screen drawn as it does
     * (animations move as they are drawn).
     */
    private static void playTo(Activity activity, LEKaraoke karaoke, int position) {
        View root = activity.getWindow().getDecorView();
        // One off-screen canvas the size of the window is reused for every frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Stops once the player reaches the position, or after 100 steps (2 s of clock), whichever
        // comes first.
        for (int i = 0; i < 100 && karaoke.getMediaPlayerCurrentPosition() < position; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(canvas);
        }
    }

    /** Which zones are lit, as "01" for the second. */
    private static String lit(LEHighlight highlight) {
        StringBuilder lit = new StringBuilder();
        for (int i = 0; i < highlight.getChildCount(); i++) {
            // An empty string means the highlight has no zones left.
            lit.append(highlight.getChildAt(i).getVisibility() == View.VISIBLE ? '1' : '0');
        }
        return lit.toString();
    }

    @Test
    public void theHighlightFollowsTheSong() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AVEDocument document = SampleIssue.parseOnePage(activity, folder.getRoot(), KARAOKE);
        // the host plays no media: the song lasts a second
        String song = new File(folder.getRoot(), "media/song.mp3").getAbsolutePath();
        // This MediaInfo gives a duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(song)), new ShadowMediaPlayer.MediaInfo(1000, 0));

        LEKaraoke karaoke = (LEKaraoke) Pages.show(activity, document.getPage(activity, 0, 0)).getChildrenCollection().get("song");
        LEHighlight highlight = (LEHighlight) karaoke.getCurrentLayoutContainer().getChildrenCollection().get("marks");
        playTo(activity, karaoke, 300);
        // At 300 ms only the zone timed at 0 ms is lit.
        assertEquals("10", lit(highlight));
        playTo(activity, karaoke, 800);
        // Past 500 ms the second zone replaces the first.
        assertEquals("01", lit(highlight));
        // the song over, the zones go
        playTo(activity, karaoke, 2000);
        // The target lies beyond the end of the 1000 ms song, so playTo's 100-step limit bounds
        // the wait.
        assertEquals("", lit(highlight));
    }
}

/*
 * Runs the full reader on a copy of the sample issue with markers added to its cover, and watches
 * what they do as pages are shown and left. The first test adds two markers of the same channel.
 * Through the web links their actions launch, it checks that only the first marker on screen runs
 * its actions when the cover opens, and its leave actions when the reader moves on. The second
 * test checks that a marker which unhides an image does so both when the reader opens on its page
 * and when the reader returns to it.
 */
package com.ralvavan.dp.reader.layoutelements.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.ReaderTesting;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebViewFullScreenActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class LEMarkerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theChannelsMarkerRunsItsActionsWhenItsPageIsShownAndItsLeaveActionsWhenLeft() throws Exception {
        // Two markers of channel "story" on the cover; the first one on screen is the channel's.
        String marker = "<marker id=\"%s\" channelID=\"story\" relativeFrame=\"0 %s 1 0.1\">"
                + "<action name=\"goToWeb\"><actionData url=\"http://grupovox.example/%1$s\"/></action>"
                + "<onLeaveMarkerActions><action name=\"goToWeb\"><actionData url=\"http://grupovox.example/left-%1$s\"/></action></onLeaveMarkerActions></marker>";
        File issue = ReaderTesting.copySample(folder.getRoot());
        File info = new File(issue, "documentInfo.xml");
        // Both markers go just before the cover title text, the first 0.2 down the page and the
        // second 0.6.
        FileUtils.writeStringToFile(info, FileUtils.readFileToString(info, StandardCharsets.UTF_8).replace("<text id=\"cover-title\"",
                String.format(marker, "first", "0.2") + String.format(marker, "second", "0.6") + "<text id=\"cover-title\""), StandardCharsets.UTF_8);

        ActivityController<ReaderPrivateActivity> reader = ReaderTesting.open(issue, false);
        ShadowActivity started = shadowOf(reader.get());
        // Opening the reader starts the web view with the first marker's own link.
        assertEquals("http://grupovox.example/first", started.getNextStartedActivity().getStringExtra(LEWebViewFullScreenActivity.EXTRA_WEB_LINK));
        // Nothing else was started, so the second marker of the channel ran no action.
        assertNull(started.getNextStartedActivity());
        reader.get().getReaderView().goToArticlePage(1, 0, false);
        // Waits for the page change to finish before checking what was launched.
        ReaderTesting.settle(reader.get());
        // Leaving the cover runs the first marker's leave actions.
        assertEquals("http://grupovox.example/left-first", started.getNextStartedActivity().getStringExtra(LEWebViewFullScreenActivity.EXTRA_WEB_LINK));
        ReaderTesting.close(reader);
    }

    @Test
    public void theMarkerOfThePageTheReaderOpensOrGoesAtShowsWhatItsActionShows() throws Exception {
        // The stamp starts hidden, and the marker's action sets hidden to 0 on it.
        File issue = ReaderTesting.copySample(folder.getRoot(), "<image id=\"stamp\" hidden=\"true\" relativeFrame=\"0.1 0.5 0.2 0.1\" fileSource=\"images/map.png\"/>"
                + "<marker id=\"show\" channelID=\"story\" relativeFrame=\"0 0.2 1 0.1\"><action name=\"hideElement\" targetId=\"stamp\"><actionData hidden=\"0\"/></action></marker>");

        ActivityController<ReaderPrivateActivity> reader = ReaderTesting.open(issue, false);
        assertEquals(View.VISIBLE, stamp(reader));
        reader.get().getReaderView().goToArticlePage(1, 0, false);
        ReaderTesting.settle(reader.get());
        reader.get().getReaderView().goToArticlePage(0, 0, false);
        ReaderTesting.settle(reader.get());
        // The stamp is visible again after returning to the page the reader opened on.
        assertEquals(View.VISIBLE, stamp(reader));
        ReaderTesting.close(reader);
    }

    private static int stamp(ActivityController<ReaderPrivateActivity> reader) {
        for (LayoutElement<?> element : reader.get().getReaderView().getCurrentLayoutContainer().getLayoutElements()) {
            if (element.getLayoutElementDescription().getID().equals("stamp")) {
                return element.getVisibility();
            }
        }
        // -1 matches none of the View visibility constants, so a missing stamp fails the
        // assertions.
        return -1;
    }
}

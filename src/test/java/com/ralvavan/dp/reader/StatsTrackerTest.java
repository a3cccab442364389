/*
 * Runs the reader on copies of the sample issue whose documentInfo.xml is edited to declare
 * statistics backends and a statTag on every page. It checks which page reads reach the test
 * server of KioskServerTestCase, or stay queued in statistics.stat. Each test opens the reader
 * through ReaderTesting's intent, changes page or closes the reader, then polls with idleUntil,
 * because stats are sent in the background. The before and after hooks release the StatsTracker
 * and StatsController singletons, so no test inherits another's.
 */
package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import com.ralvavan.dp.kioskwidgets.KioskServerTestCase;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.actions.AveActionReadModalAVE;
import com.ralvavan.dp.reader.persistence.ReaderPersistenceStore;
import com.ralvavan.stats.StatEventType;
import com.ralvavan.stats.StatsController;
import com.ralvavan.stats.StatsControllerTest;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The reader's statistics go to the backend its document names: here the publisher's own server
 * (the kiosk server stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class StatsTrackerTest extends KioskServerTestCase {

    @Before
    public void noTrackerLeft() {
        StatsTracker.release();
    }

    @After
    public void noControllerLeft() {
        StatsController.releaseInstance();
    }

    /** A copy of the sample issue whose document asks for the own server's statistics, each page tagged with its id. */
    private String sampleWithOwnStats() throws Exception {
        return sampleWithStats("<statSettings type=\"RALVAVAN\"/>", "$1");
    }

    /** A copy of the sample issue whose document asks for the statistics of the settings, each page tagged so ($1 its id). */
    private String sampleWithStats(String statSettings, String statTag) throws Exception {
        File issue = folder.newFolder("atlas-3");
        FileUtils.copyDirectory(new File("stubs/server/data/issues/atlas-3"), issue);
        File info = new File(issue, "documentInfo.xml");
        String xml = FileUtils.readFileToString(info, StandardCharsets.UTF_8);
        // The statSettings go in front of readerSettings. The regex adds a statTag after each
        // page's id attribute: $0 keeps the matched text, and a $1 inside the tag becomes the id.
        // Under the own settings, the page with id cover-v gets statTag="cover-v".
        FileUtils.writeStringToFile(info, xml.replace("<readerSettings ", statSettings + "\n  <readerSettings ")
                .replaceAll("<page id=\"([^\"]+)\"", "$0 statTag=\"" + statTag + "\""),
                StandardCharsets.UTF_8);
        return issue.getAbsolutePath();
    }

    /** Opens the issue as the kiosk does, and waits for its first page. */
    private ActivityController<ReaderPrivateActivity> open(String path) throws Exception {
        ActivityController<ReaderPrivateActivity> controller = Robolectric.buildActivity(ReaderPrivateActivity.class, ReaderTesting.readerIntent(new File(path))).setup();
        final ReaderActivity reader = controller.get();
        // Waits only until the first page is loaded; unlike ReaderTesting.settle it runs no
        // animations or background work.
        idleUntil(() -> reader.getReaderView() != null && reader.getReaderView().getCurrentLayoutContainer().isLoaded());
        return controller;
    }

    /** The first page read the server got with the label, or null. */
    private Map<?, ?> sent(String pageId) {
        // Returns the earliest match, so for a page sent twice only its first stat is seen.
        for (Object stat : server.getStats()) {
            if (pageId.equals(((Map<?, ?>) stat).get("pageId"))) {
                return (Map<?, ?>) stat;
            }
        }
        return null;
    }

    @Test
    public void aPageReadReachesTheServerWithItsDurationWhenTheNextPageOpens() throws Exception {
        ActivityController<ReaderPrivateActivity> controller = open(sampleWithOwnStats());

        // Staying 50 ms on the cover gives the sent duration a floor to check against.
        Thread.sleep(50);
        controller.get().getReaderView().goToArticlePage(1, 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving the cover for article 1 ends its read, which makes it the first and only stat
        // the server holds at this point.
        idleUntil(() -> server.getStats().size() == 1);
        Map<?, ?> cover = (Map<?, ?>) server.getStats().get(0);
        assertEquals("atlas-3", cover.get("issueId"));
        assertEquals("1-1-v", cover.get("pageId"));
        assertEquals("Coasts", cover.get("title"));
        assertEquals(StatEventType.READ.toString(), cover.get("type"));
        assertTrue(((Number) cover.get("dur")).longValue() >= 50);
        controller.pause().stop().destroy();
    }

    @Test
    public void aPageReachedByAGoToIsSentWithItsOwnTag() throws Exception {
        ActivityController<ReaderPrivateActivity> controller = open(sampleWithOwnStats());
        ReaderView reader = controller.get().getReaderView();

        // as buttons that go to the next page do
        reader.goToPage(1, 0, true);
        // settle between the moves lets each page load, and the previous page's read be recorded,
        // before the next move.
        ReaderTesting.settle(controller.get());
        reader.goToPage(2, 0, true);
        ReaderTesting.settle(controller.get());
        idleUntil(() -> sent("2-1-v") != null);
        // With the $1 tag, this page's statTag is its own id, coasts-1, and it arrives as
        // statsInfo.
        assertEquals("coasts-1", sent("2-1-v").get("statsInfo"));
        idleUntil(() -> !context.getFileStreamPath("statistics.stat").exists()); // no stat left to retry
        controller.pause().stop().destroy();
        // the first page may come last: sent with no session yet, the connection helper sends it
        // once it has one
        idleUntil(() -> sent("3-1-v") != null && sent("1-1-v") != null);
        // Three reads in all: the cover, the page left by the second move, and the page being read
        // when the reader was destroyed.
        assertEquals(3, server.getStats().size());
    }

    /** The article the reader of the issue's folder was left at, as its state file holds it. */
    private static String lastArticle(String issue) {
        // Reads the articleIndex saved for the issue folder, built with a null context; "none" is
        // what comes back when nothing was saved.
        return new ReaderPersistenceStore(null, issue).getValue("com.ralvavan.dp.reader.persistance.ReaderPersistance", "articleIndex", "none");
    }

    /**
     * A magazine, its cover holding a drawing, opens an annex in a reader of its own, whose Library
     * opens the magazine again; each reader starts before the one it replaces is destroyed, as on a
     * device.
     */
    @Test
    public void aReaderReplacedByAnotherKeepsItsStateAndLeavesTheOtherItsOwn() throws Exception {
        String magazine = sampleWithOwnStats();
        // The persistent drawing is put on the cover before the reader opens. When the magazine is
        // reopened later, its cover has the drawing to load.
        ReaderTesting.addToCover(new File(magazine), "<draw id=\"sketch\" relativeFrame=\"0 0 1 1\" colorChannel=\"7\" persistent=\"true\" tool=\"BRUSH\"><brush size=\"10\" opacity=\"1\" step=\"5\"/></draw>");
        FileSource annex = new FileSource();
        annex.setAbsoluteFilePath(ReaderTesting.copySample(folder.newFolder("annex")).getAbsolutePath());
        ActivityController<ReaderPrivateActivity> first = open(magazine);
        first.get().getReaderView().goToArticlePage(1, 0, false);
        ReaderTesting.settle(first.get());
        // Opening the annex as a modal makes the reader start another activity. The test waits for
        // that start request, then hands over with ReaderTesting.replace.
        first.get().getReaderView().getAveActionController().performAction(null, new AveActionReadModalAVE(annex));
        idleUntil(() -> shadowOf(first.get()).peekNextStartedActivity() != null);
        ActivityController<ReaderPrivateActivity> modal = ReaderTesting.replace(first);
        // The magazine saved article 1, the one it was on when it was replaced.
        assertEquals("1", lastArticle(magazine));

        ReaderTesting.tap(modal.get());
        // The tap shows the bars, and the Library button on them opens the magazine again in a
        // further reader.
        ReaderTesting.find(modal.get().getWindow().getDecorView(), Button.class, "Library").performClick();
        ActivityController<ReaderPrivateActivity> back = ReaderTesting.replace(modal);
        // The annex saved its own article, 0, under its own folder, apart from the magazine's
        // state.
        assertEquals("0", lastArticle(annex.getAbsoluteFilePath()));
        // the magazine's drawing page loads
        ReaderView reader = back.get().getReaderView();
        reader.goToArticlePage(0, 0, false);
        ReaderTesting.settle(back.get());
        assertTrue(reader.getCurrentLayoutContainer().isLoaded());

        // the annex opened again is at its own page; the magazine's cover, read since, is sent
        reader.getAveActionController().performAction(null, new AveActionReadModalAVE(annex));
        idleUntil(() -> shadowOf(back.get()).peekNextStartedActivity() != null);
        ActivityController<ReaderPrivateActivity> again = ReaderTesting.replace(back);
        assertEquals(0, again.get().getReaderView().getCurrentArticleIndex());
        // Two READ stats for the cover: one from the first reader leaving it for article 1, one
        // from the reopened magazine leaving it to open the annex.
        idleUntil(() -> server.getStats().stream().filter(stat -> "1-1-v".equals(((Map<?, ?>) stat).get("pageId"))
                && StatEventType.READ.toString().equals(((Map<?, ?>) stat).get("type"))).count() == 2);
        ReaderTesting.close(again);
    }

    @Test
    public void closingTheReaderSendsThePageBeingReadWithItsDuration() throws Exception {
        ActivityController<ReaderPrivateActivity> controller = open(sampleWithOwnStats());

        Thread.sleep(50);
        controller.pause().stop().destroy();
        idleUntil(() -> sent("1-1-v") != null);
        assertEquals("cover-v", sent("1-1-v").get("statsInfo"));
        assertTrue(((Number) sent("1-1-v").get("dur")).longValue() >= 50);
    }

    @Test
    public void closingTheReaderWithAStatsBackendDownSendsThePageToTheOthersAndQueuesItForTheDownOne() throws Exception {
        int xitiPort;
        // Port 0 gives a free port, and the socket is closed at once. Nothing then listens there,
        // and every hit to the first backend fails.
        try (ServerSocket free = new ServerSocket(0)) {
            xitiPort = free.getLocalPort(); // Xiti's server, down
        }
        // The first backend's tag is a URL on the closed port with the page id put in by $1; the
        // second backend is the own server.
        ActivityController<ReaderPrivateActivity> controller = open(sampleWithStats("<statSettings type=\"XITI\"/><statSettings type=\"RALVAVAN\"/>",
                "http://localhost:" + xitiPort + "/hit?page=$1"));

        controller.pause().stop().destroy();
        idleUntil(() -> sent("1-1-v") != null);
        // The own server still receives the page, while the hit the first backend could not take
        // is kept as exactly one entry in statistics.stat.
        idleUntil(() -> StatsControllerTest.queuedInFile(context.getFileStreamPath("statistics.stat")) == 1);
    }
}

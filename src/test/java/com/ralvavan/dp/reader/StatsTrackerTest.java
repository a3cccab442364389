package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvavan.dp.kioskwidgets.KioskServerTestCase;
import com.ralvavan.dp.reader.engine.ReaderView;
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
        FileUtils.writeStringToFile(info, xml.replace("<readerSettings ", statSettings + "\n  <readerSettings ")
                .replaceAll("<page id=\"([^\"]+)\"", "$0 statTag=\"" + statTag + "\""),
                StandardCharsets.UTF_8);
        return issue.getAbsolutePath();
    }

    /** Opens the issue as the kiosk does, and waits for its first page. */
    private ActivityController<ReaderPrivateActivity> open(String path) throws Exception {
        ActivityController<ReaderPrivateActivity> controller = Robolectric.buildActivity(ReaderPrivateActivity.class, ReaderTesting.readerIntent(new File(path))).setup();
        final ReaderActivity reader = controller.get();
        idleUntil(() -> reader.getReaderView() != null && reader.getReaderView().getCurrentLayoutContainer().isLoaded());
        return controller;
    }

    /** The first page read the server got with the label, or null. */
    private Map<?, ?> sent(String pageId) {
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

        Thread.sleep(50);
        controller.get().getReaderView().goToArticlePage(1, 0, false);
        shadowOf(Looper.getMainLooper()).idle();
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
        ReaderTesting.settle(controller.get());
        reader.goToPage(2, 0, true);
        ReaderTesting.settle(controller.get());
        idleUntil(() -> sent("2-1-v") != null);
        assertEquals("coasts-1", sent("2-1-v").get("statsInfo"));
        idleUntil(() -> !context.getFileStreamPath("statistics.stat").exists()); // no stat left to retry
        controller.pause().stop().destroy();
        // the first page may come last: sent with no session yet, the connection helper sends it
        // once it has one
        idleUntil(() -> sent("3-1-v") != null && sent("1-1-v") != null);
        assertEquals(3, server.getStats().size());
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
        try (ServerSocket free = new ServerSocket(0)) {
            xitiPort = free.getLocalPort(); // Xiti's server, down
        }
        ActivityController<ReaderPrivateActivity> controller = open(sampleWithStats("<statSettings type=\"XITI\"/><statSettings type=\"RALVAVAN\"/>",
                "http://localhost:" + xitiPort + "/hit?page=$1"));

        controller.pause().stop().destroy();
        idleUntil(() -> sent("1-1-v") != null);
        idleUntil(() -> StatsControllerTest.queuedInFile(context.getFileStreamPath("statistics.stat")) == 1);
    }
}

/*
 * Checks which backend the kiosk's statistics reach. Each test starts with the StatsController
 * singleton released and the hits sent through g's tracker cleared, and releases the controller
 * again afterwards. One test launches the app through the launcher and splash screens and reads
 * the first two hits. The other registers a document's settings as the reader does, releases them,
 * and checks a kiosk page view goes to the tracker and not to the server's stats.
 */
package com.ralvavan.dp.template.kiosk.support;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.a.g;
import com.ralvavan.dp.reader.StatsTracker;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;
import com.ralvavan.dp.template.kiosk.KioskAppTestCase;
import com.ralvavan.dp.template.kiosk.activities.LauncherActivity;
import com.ralvavan.dp.template.kiosk.activities.SplashscreenActivity;
import com.ralvavan.stats.StatsController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/**
 * The kiosk's statistics, sent to the backend its resources name (AT Internet, strings_stats.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class KioskStatsTrackerTest extends KioskAppTestCase {

    @Before
    public void newController() {
        StatsController.releaseInstance();
        // g.getTracker() is null-checked before clearing, as the waits below also do.
        if (g.getTracker() != null) {
            g.getTracker().getSentHits().clear();
        }
    }

    @After
    public void noControllerLeft() {
        StatsController.releaseInstance();
    }

    @Test
    public void launchingTheAppSendsTheLaunchTagAndTheSplashToTheKiosksSite() {
        start(LauncherActivity.class, new Intent(context, LauncherActivity.class));
        // The launcher starts the splash itself; its intent is taken and started next.
        start(SplashscreenActivity.class, nextStarted(SplashscreenActivity.class));

        // At least two hits, since more may follow the first two.
        idleUntil(() -> g.getTracker() != null && g.getTracker().getSentHits().size() >= 2);
        List<Map<String, String>> hits = g.getTracker().getSentHits();
        assertEquals("launch", hits.get(0).get("page"));
        assertEquals("splashScreen", hits.get(1).get("page"));
        assertEquals("000000", hits.get(1).get("siteId"));
        assertEquals("logc", hits.get(1).get("subDomain"));
    }

    /**
     * The reader's registration replaces the kiosk's, and its close releases the controller: the
     * kiosk's next events go to the kiosk's backend again, not to the document's.
     */
    @Test
    public void afterTheReaderClosesTheKiosksEventsGoToTheKiosksBackendAgain() {
        // The kiosk tracker is created first, so the reader's registration replaces an existing
        // one.
        KioskStatsTracker.getInstance(context);
        // as the reader's StatsTracker does with its document's settings, then at its close
        StatsController.getInstance(context).register("atlas-3", new StatSettings(StatsType.RALVAVAN));
        // The reader's release on close; after it the kiosk's events must route to its own backend
        // again.
        StatsTracker.release();

        KioskStatsTracker.getInstance(context).pageViewed(context, "Library");
        idleUntil(() -> g.getTracker() != null && g.getTracker().getSentHits().size() == 1);
        assertEquals("Library", g.getTracker().getSentHits().get(0).get("page"));
        // The server's stats stay empty, so the page view went only to the kiosk's tracker.
        assertEquals(0, server.getStats().size());
    }
}

/*
 * Sends events through StatsController and checks that each backend registered for an issue key
 * gets them. The SDK classes used here record what they were given: a kiosk server (KioskServer)
 * collects what arrives from the app, and a local HttpServer records URL tags. Sending is
 * asynchronous, so every check first polls with awaitTrue, which runs the main looper in between.
 * Each test sets the user identifier and gets a fresh StatsController instance, and tearDown
 * releases it. Stats that cannot be sent are queued in statistics.stat, and the queue test reads
 * that file back.
 */
package com.ralvavan.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.a.g;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MobileAppTracker;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.reader.model.stats.ATXitiStatSettings;
import com.ralvavan.dp.reader.model.stats.FlurryStatSettings;
import com.ralvavan.dp.reader.model.stats.GoogleStatSettings;
import com.ralvavan.dp.reader.model.stats.MatStatSettings;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import kioskserver.KioskServer;

/**
 * Events given to StatsController reach the backends registered for them: the analytics SDKs'
 * stand-ins, a stats URL's server, and the kiosk server stand-in (stubs/server), with the queue
 * of what could not be sent kept in statistics.stat.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsControllerTest {

    /**
     * Holds the certificate file that startServer writes, so every test gets a new one.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private StatsController controller;
    private KioskServer server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Set before any event is sent; the userId checks expect "reader1" on every hit.
        StatsController.setUserIdentifier("reader1");
        controller = StatsController.getInstance(context);
    }

    @After
    public void tearDown() {
        // Releasing the singleton makes the next test's getInstance build a new controller; the
        // server is stopped only when the test started one.
        StatsController.releaseInstance();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void kioskEventsReachEachRegisteredBackend() throws Exception {
        // These recorders belong to shared objects, so events left over from earlier tests are
        // cleared first.
        FlurryAgent.getLoggedEvents().clear();
        GoogleAnalytics.getInstance(context).getSentHits().clear();
        // All four backends are registered under the same key, so each event reaches all of them.
        controller.register("kioskStatController", new ATXitiStatSettings("logc", "000000", "1", "", "launch", "download", "read"));
        controller.register("kioskStatController", new GoogleStatSettings("UA-000000-1", ""));
        controller.register("kioskStatController", new FlurryStatSettings("flurry-key", ""));
        controller.register("kioskStatController", new MatStatSettings("000000", "conversion-key"));
        // init is given the same two ids as the registered MatStatSettings, and the measured
        // events of the instance it returns are the ones checked below.
        final MobileAppTracker mat = MobileAppTracker.init(context, "000000", "conversion-key");
        mat.getMeasuredEvents().clear();

        controller.launchApp("net.grupovox.cbo");
        controller.readIssue("weekly-1", "Weekly 1");
        controller.pageViewed("Library");

        // Three events for each backend except Flurry, which gets one because only pageViewed has
        // a name.
        awaitTrue(() -> xitiHits().size() == 3 && mat.getMeasuredEvents().size() == 3
                && GoogleAnalytics.getInstance(context).getSentHits().size() == 3 && FlurryAgent.getLoggedEvents().size() == 1);
        // AT Internet: the launch tag, the read tag with the issue, the screen
        assertEquals("launch", xitiHits().get(0).get("page"));
        // The read tag joins the configured read label and the issue title with "::".
        assertEquals("read::Weekly 1", xitiHits().get(1).get("click"));
        assertEquals("Library", xitiHits().get(2).get("page"));
        assertEquals("000000", xitiHits().get(2).get("siteId"));
        // Google Analytics: events for the app and the issue, then a screen view, all for the user
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(context).getSentHits();
        assertEquals("Application", hits.get(0).get("category"));
        assertEquals("weekly-1", hits.get(1).get("category"));
        assertEquals(StatEventType.KIOSKREADISSUE.toString(), hits.get(1).get("action"));
        assertEquals("screenview", hits.get(2).get("hitType"));
        assertEquals("Library", hits.get(2).get("screenName"));
        assertEquals("reader1", hits.get(2).get("userId"));
        // Flurry logs only what has a name: the screen
        assertEquals("Library", FlurryAgent.getLoggedEvents().get(0).name);
        assertEquals("flurry-key", FlurryAgent.getLoggedEvents().get(0).apiKey);
        // MAT: events without a page are named by their type; the issue is in the attributes
        List<MATEvent> events = mat.getMeasuredEvents();
        assertEquals(StatEventType.KIOSKLAUNCHAPP.toString(), events.get(0).getName());
        assertEquals("weekly-1", events.get(1).getAttribute1());
        assertEquals("Weekly 1", events.get(1).getAttribute2());
        assertEquals("Library", events.get(2).getName());
        assertEquals("reader1", mat.getMeasuredUserIds().get(2));
    }

    @Test
    public void aPageReadIsSealedWithItsDurationWhenTheNextPageOpens() throws Exception {
        // Port 0 lets the system pick a free port.
        startServer(0);
        controller.register("weekly-1", new StatSettings(StatsType.RALVAVAN));

        controller.isAtPage("1-1-v", "", "Cover");
        // The 50 ms pause means the Cover page's duration must be at least 50 when the next page
        // seals it.
        Thread.sleep(50);
        controller.isAtPage("1-2-v", "", "Summary");
        // Only Cover arrives at this point; Summary stays open until something seals it.
        awaitTrue(() -> server.getStats().size() == 1);
        Map<?, ?> cover = (Map<?, ?>) server.getStats().get(0);
        assertEquals("1-1-v", cover.get("pageId"));
        assertEquals("Cover", cover.get("title"));
        assertEquals(StatEventType.READ.toString(), cover.get("type"));
        assertTrue(((Number) cover.get("dur")).longValue() >= 50);

        // leaving the issue seals the last page, which tells the page it came from
        controller.unregister();
        awaitTrue(() -> server.getStats().size() == 2);
        Map<?, ?> summary = (Map<?, ?>) server.getStats().get(1);
        assertEquals("1-2-v", summary.get("pageId"));
        assertEquals("1-1-v", summary.get("out"));
    }

    @Test
    public void urlStatsAreGetRequestsOfTheStatTag() throws Exception {
        // Synchronized because the server's handler thread adds entries while the test thread
        // reads them.
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        HttpServer tagServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        tagServer.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        tagServer.start();
        try {
            String base = "http://localhost:" + tagServer.getAddress().getPort() + "/hit";
            controller.register("weekly-1", new StatSettings(StatsType.URL));

            // the tag's entities are decoded and %u is the user
            controller.triggerAction(StatEventType.ACTION, base + "?tag=menu&amp;user=%u");
            controller.isAtPage("1-1-v", base + "?page=cover", "Cover");
            controller.isAtPage("1-2-v", base + "?page=summary", "Summary");

            // The check covers the action's request and Cover's, and they arrive in that order.
            awaitTrue(() -> requests.size() == 2);
            assertEquals("GET /hit?tag=menu&user=reader1", requests.get(0));
            assertEquals("GET /hit?page=cover", requests.get(1));
        } finally {
            tagServer.stop(0);
        }
    }

    @Test
    public void ownServerStatsReachTheKioskServerForAnIssueOnly() throws Exception {
        startServer(0);
        controller.register("weekly-1", new StatSettings(StatsType.RALVAVAN));

        // an event of no issue is not sent
        controller.launchApp("net.grupovox.cbo");
        controller.triggerAction(StatEventType.IMAGEFULLSCREEN, "gallery-1");

        awaitTrue(() -> server.getStats().size() == 1);
        Map<?, ?> stat = (Map<?, ?>) server.getStats().get(0);
        assertEquals("weekly-1", stat.get("issueId"));
        assertEquals("gallery-1", stat.get("statsInfo"));
        assertEquals(StatEventType.IMAGEFULLSCREEN.toString(), stat.get("type"));
        assertEquals("reader1", stat.get("userId"));
        // with what the device is
        assertEquals("android", stat.get("os"));
    }

    @Test
    public void aLinkSelectedBeforeAnyPageIsSentWithoutAPage() throws Exception {
        startServer(0);
        controller.register("weekly-1", new StatSettings(StatsType.RALVAVAN));

        // No page has been opened yet, so the link stat is sent with no page.
        controller.selectLink("http://example.com/", "link-1");

        awaitTrue(() -> server.getStats().size() == 1);
        Map<?, ?> stat = (Map<?, ?>) server.getStats().get(0);
        assertEquals(StatEventType.LINK.toString(), stat.get("type"));
        assertEquals("link-1", stat.get("statsInfo"));
    }

    @Test
    public void withTheServerDownStatsAreQueuedToTheFileAndSentOnTheNextSuccess() throws Exception {
        startServer(0);
        // The port is kept so that a new server can listen on it later; stopping the server makes
        // every send fail.
        int port = server.getPort();
        server.stop();
        controller.register("weekly-1", new StatSettings(StatsType.RALVAVAN));
        final File queue = context.getFileStreamPath("statistics.stat");

        controller.triggerAction(StatEventType.ACTION, "offline-tag");
        // Waits for exactly 1, because queuedInFile returns -1 while the file is missing or only
        // partly written.
        awaitTrue(() -> queuedInFile(queue) == 1);

        // a new controller reads the queue back from the file, and tries it again (still down)
        StatsController.releaseInstance();
        controller = StatsController.getInstance(context);
        awaitTrue(() -> queuedInFile(queue) == 1);
        server = new KioskServer(port, new File(KioskServer.DEFAULT_DATA_FOLDER));
        ConnectionHelper helper = ConnectionHelper.getInstance(context);
        // The old session points at the stopped server, so it is closed and a new one is opened
        // against the new server.
        helper.closeSession();
        connect(helper);
        controller.register("weekly-1", new StatSettings(StatsType.RALVAVAN));

        controller.triggerAction(StatEventType.ACTION, "online-tag");
        // The queued stat and the new one both arrive; their order is not checked, hence the
        // contains tests.
        awaitTrue(() -> server.getStats().size() == 2);
        List<Object> tags = new ArrayList<Object>();
        for (Object stat : server.getStats()) {
            tags.add(((Map<?, ?>) stat).get("statsInfo"));
        }
        assertTrue(tags.contains("offline-tag") && tags.contains("online-tag"));
        // The file is removed once the queue has been sent.
        assertFalse(queue.exists());
    }

    /**
     * @return how many stats the file holds, -1 while it can't be read whole
     */
    public static int queuedInFile(File queue) {
        // The file must hold one serialized Collection; a missing file, a partial write or another
        // type all give -1.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(queue))) {
            return ((Collection<?>) in.readObject()).size();
        } catch (Exception e) {
            return -1;
        }
    }

    private static List<Map<String, String>> xitiHits() {
        // Returns an empty list while g.getTracker() is null, so size checks keep polling instead
        // of failing.
        return g.getTracker() != null ? g.getTracker().getSentHits() : Collections.<Map<String, String>>emptyList();
    }

    /**
     * Starts the kiosk server stand-in and has ConnectionHelper open a session with it, as
     * ConnectionHelperTest does.
     */
    private void startServer(int port) throws Exception {
        server = new KioskServer(port, new File(KioskServer.DEFAULT_DATA_FOLDER));
        // The server writes its certificate into the test's temporary folder, and the helper is
        // then initialized from that file.
        File certificate = folder.newFile("certificat.aveapp");
        server.writeCertificate(certificate);
        final ConnectionHelper helper = ConnectionHelper.getInstance(context);
        // Waits for the helper's own setup to finish before closing its session and initializing
        // it again with this certificate.
        awaitTrue(helper::isInitialized);
        helper.closeSession();
        final AtomicReference<Boolean> initialized = new AtomicReference<Boolean>();
        // The callback's Boolean stays null until initialization answers, which is what the next
        // wait checks.
        helper.initialize(certificate.getPath(), initialized::set);
        awaitTrue(() -> initialized.get() != null);
        assertTrue(initialized.get());
        connect(helper);
    }

    private static void connect(ConnectionHelper helper) throws Exception {
        final AtomicReference<Object> connected = new AtomicReference<Object>();
        // Any answer sets a non-null error type; success is judged only by hasSessionOpen
        // afterwards.
        helper.connect(error -> connected.set(error.getType()));
        awaitTrue(() -> connected.get() != null);
        assertTrue(helper.hasSessionOpen());
    }

    /** Runs the main looper until the condition holds. */
    private static void awaitTrue(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // fail() throws an AssertionError, which ends the loop and the test.
                fail("condition not met in time");
            }
            // Runs the callbacks that background work has posted to the main thread, since results
            // are delivered there.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}

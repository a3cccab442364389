/*
 * Drives KioskKitController end to end against a KioskServer started fresh for each test. Set-up
 * rebuilds the controller singleton, points the connection helper at the certificate the server
 * writes, and opens a session. Each test then issues controller requests and blocks in idleUntil
 * or await while the main looper delivers the answers. Two anonymous listeners append short
 * strings to the shared events list, which awaitEvent scans by prefix; other answers land in
 * AtomicReferences, and a non-null value ends the wait. The helpers syncCatalogue, awaitCatalogue
 * and buy chain requests so that a test can start from a cached catalogue or an owned issue.
 */
package com.ralvavan.dp.kioskkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ralvavan.dp.kioskwidgets.KioskServerTestCase.await;
import static com.ralvavan.dp.kioskwidgets.KioskServerTestCase.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.android.vending.billing.InAppBillingService;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSearchIssuesListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.KioskServerTestCase;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.tasks.TasksManagerService;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import kioskserver.KioskServer;

/**
 * The jobs of KioskKitController against the kiosk server stand-in: each test has a new server, a
 * new controller with an empty cache, and a connection helper with no session and no saved user.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskKitControllerTest {

    /**
     * A new temporary folder per test holds the certificate and, in the download test, the
     * unpacked zaves; JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private KioskServer server;
    private KioskKitController controller;
    /**
     * Synchronized so that appends from listener callbacks and reads by the test stay consistent
     * across threads; iterating it still needs its lock, which awaitEvent takes.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /** Records what the controller tells its listeners. */
    private final KioskKitControllerListener controllerListener = new KioskKitControllerListener() {
        @Override
        public void onLoginCompleted(KioskKitController controller) {
            events.add("login");
        }

        @Override
        public void onLoginFailed(KioskKitController controller, ConnectionError error) {
            // The error type is appended after the event name, so a wait can match on the name
            // alone or on one exact type.
            events.add("login failed " + error.getType());
        }

        // Errors, content updates and removal offers are not recorded, because no test waits on
        // them.
        @Override
        public void onError(KioskKitController controller, ConnectionError error) {
        }

        @Override
        public void onIssueListUpdated(KioskKitController controller) {
            events.add("issues");
        }

        @Override
        public void onIssueContentUpdated(KioskKitController controller, Issue issue) {
        }

        @Override
        public void canRemoveDataForIssue(List<Issue> issues) {
        }
    };

    private final KioskKitConnectionListener connectionListener = new KioskKitConnectionListener() {
        @Override
        public void onAccountCreated(KioskKitController controller, ConnectionError error) {
            // Each account event records its error type, so awaitEvent("created NoError") waits
            // for a success and not for just any answer.
            events.add("created " + error.getType());
        }

        @Override
        public void onAccountFounded(KioskKitController controller, boolean isFounded) {
        }

        @Override
        public void onAccountLinked(KioskKitController controller, String login, ConnectionError error) {
            events.add("linked " + login + " " + error.getType());
        }

        @Override
        public void onAccountUnlinked(KioskKitController controller, ConnectionError error) {
            events.add("unlinked " + error.getType());
        }

        @Override
        public void onForgottenParswordRequestSent(KioskKitController controller, ConnectionError error) {
        }

        @Override
        public void onAdvantageNumberTested(KioskKitController controller, ConnectionError error) {
        }

        @Override
        public void onInformationsGot(KioskKitController controller, ConnectionError error, Map<String, String> informations) {
        }
    };

    @Before
    public void setUp() throws Exception {
        // The server reads its data from the default folder; writeCertificate then produces the
        // file the helper is initialized from below.
        server = new KioskServer(0, new File(KioskServer.DEFAULT_DATA_FOLDER));
        File certificate = folder.newFile("certificat.aveapp");
        server.writeCertificate(certificate);

        // the helper first reads the shipped certificate, with no controller to tell
        final ConnectionHelper helper = ConnectionHelper.getInstance(context);
        // closeSession and resetUserData run only after the helper's own first read has ended, so
        // none of that read's work is still pending when this test's state is cleared.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return helper.isInitialized();
            }
        });
        // Clears any session and user that an earlier test left in the shared helper singleton.
        helper.closeSession();
        helper.resetUserData();

        // a new controller (and cache) for each test, initialized once the helper has read this
        // server's certificate
        Field instance = KioskKitController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        controller = KioskKitController.getInstance(context);
        // initialize runs after getInstance, so the new controller already exists when the helper
        // reads this server's certificate.
        helper.initialize(certificate.getPath(), null);
        final AtomicReference<Boolean> initialized = new AtomicReference<Boolean>();
        // isInitialized hands a Boolean to the callback; await polls until it arrives, and
        // assertTrue rejects false.
        controller.isInitialized(initialized::set);
        assertTrue(await(initialized));

        // The listeners are added only now, so nothing from the set-up reaches events.
        controller.addKioskKitControllerListener(controllerListener);
        controller.addKioskKitConnectionListener(connectionListener);

        // a session opened apart, so that no request opens one and refreshes the catalogue (as a
        // login does) while the test works
        final AtomicReference<ConnectionErrorType> connected = new AtomicReference<ConnectionErrorType>();
        helper.connect(error -> connected.set(error.getType()));
        // A session error of any type other than NoError fails set-up before the test body runs.
        assertEquals(ConnectionErrorType.NoError, await(connected));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void connectsOrReportsTheServerDown() {
        // The session opened in set-up is closed, so connect must log in again and report the
        // result.
        ConnectionHelper.getInstance(context).closeSession();
        controller.connect();
        // awaitEvent matches by prefix, so "login" would also accept a "login failed …" entry; the
        // isConnected check below is what proves a real login.
        awaitEvent("login");
        assertTrue(controller.isConnected());

        // With the server stopped and the session closed, connect has to reach the server and
        // fail.
        server.stop();
        ConnectionHelper.getInstance(context).closeSession();
        // Cleared so that the earlier "login" entry cannot end the next wait.
        events.clear();
        controller.connect();
        awaitEvent("login failed");
        // Any failure type passes except NoError.
        assertFalse(events.contains("login failed " + ConnectionErrorType.NoError));
        assertFalse(controller.isConnected());
    }

    @Test
    public void syncsTheTitlesAndTheirIssuesIntoTheCache() {
        // The counts, names and ids asserted below come from the server's default data folder.
        syncCatalogue();

        assertEquals(2, controller.getTitles().size());
        assertEquals("Vox Weekly", controller.getTitleWithId("weekly").getName());
        assertEquals("net.grupovox.cbo.weekly.month", controller.getProductWithId("weekly-month").getSku());
        assertEquals(3, controller.getIssueForTitleWithId("weekly").size());
        assertEquals("atlas-3", controller.getLastIssue().getId());

        Issue free = controller.getIssue("weekly-1");
        assertTrue(free.isFree());
        assertFalse(free.isAcquired());
        assertEquals("weekly", free.getTitle().getId());
        // Both sides are compared as Objects, with 2.0 boxed to a Double, so the stored page count
        // must be the Double 2.0; an Integer 2 would not be equal.
        assertEquals(2.0, free.getMetaDatas().get("pages"));
        assertEquals(1, free.getForeignSources().size());
    }

    @Test
    public void logsInAndOutAndForgetsTheAccountsIssues() {
        // The account is created and then linked, and each step waits for its own success event
        // before the next request is sent.
        controller.createUserAccount("reader@grupovox.example", "secret", false);
        awaitEvent("created NoError");
        controller.linkDeviceWithUser("reader@grupovox.example", "secret");
        awaitEvent("linked reader@grupovox.example NoError");
        assertTrue(controller.isLinked());
        assertEquals("reader@grupovox.example", controller.getLinkedLogin());

        // the login refreshes the catalogue
        awaitCatalogue();
        // buy also checks that the cached issue is marked acquired, so the count of 1 reflects the
        // stored purchase.
        buy("weekly-1");
        assertEquals(1, controller.getPurchasedIssues().size());

        controller.unlinkDeviceWithUser();
        awaitEvent("unlinked NoError");
        assertFalse(controller.isLinked());
        // the account's issues are no longer owned here
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return controller.getPurchasedIssues().isEmpty();
            }
        });
    }

    @Test
    public void fetchesTheUserLibrary() {
        syncCatalogue();
        buy("atlas-1");

        // The library arrives asynchronously; the poll ends on the first non-empty list, and the
        // asserts then check that it holds exactly atlas-1.
        controller.requestUserLibrary();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !controller.getInLibraryIssues().isEmpty();
            }
        });
        List<Issue> library = controller.getInLibraryIssues();
        assertEquals(1, library.size());
        assertEquals("atlas-1", library.get(0).getId());
        assertEquals(1, controller.numberOfinLibraryIssues());

        // the purchased issues come a page at a time, from a start index and for a count
        buy("weekly-1");
        final AtomicReference<List<Issue>> page = new AtomicReference<List<Issue>>();
        final AtomicReference<Object> moreToLoad = new AtomicReference<Object>();
        controller.requestPurchasedIssues(0, 1, (issues, otherInfos, error) -> {
            // moreToLoad is stored before page, so by the time await(page) returns the flag is
            // already set.
            moreToLoad.set(otherInfos.get(KioskKitController.REQUEST_INFOS_MORE_TO_LOAD));
            page.set(issues);
        });
        assertEquals(1, await(page).size());
        assertEquals("atlas-1", page.get().get(0).getId());
        assertEquals(Boolean.TRUE, moreToLoad.get());
    }

    @Test
    public void downloadsAFreeIssueUnzippedAndDeletesIt() {
        // Registers block counts for the external storage directory, so storage queries there
        // report free space during the download.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Creates and starts TasksManagerService through Robolectric, so its onCreate and
        // onStartCommand run within this test.
        Robolectric.buildService(TasksManagerService.class).create().startCommand(0, 1);
        final File issues = new File(folder.getRoot(), "issues");
        final ZaveDownloadManager downloads = ZaveDownloadManager.getInstance(context);
        // Each zave goes under the temporary issues folder, named by its id, so the test can
        // inspect and delete it.
        downloads.setZaveDestinationPathBuilder(new ZaveDownloadManager.ZaveDestinationPathBuilder() {
            @Override
            public String buildPathFromId(Context context, String zaveId) {
                return new File(issues, zaveId).getPath();
            }
        });
        syncCatalogue();
        buy("weekly-1");

        final AtomicReference<String> completed = new AtomicReference<String>();
        // The source callback starts the download itself; on failure completed becomes "failed",
        // so the wait still ends and the id assertion below fails instead of timing out.
        controller.requestSourceForIssue("weekly-1", null, (issueId, url, sourceId, kind, error, parts) -> {
            assertEquals(ConnectionErrorType.NoError, error.getType());
            downloads.download(sourceId, url, parts, new ZaveDownloadManager.ZaveDownloadListener() {
                @Override
                public void onZaveDownloadProgress(String zaveId, int globalProgress, int firstPartProgress) {
                }

                @Override
                public void onZaveDownloadCompleted(String zaveId, String path) {
                    completed.set(zaveId);
                }

                @Override
                public void onZaveDownloadFailed(String zaveId, Exception e) {
                    completed.set("failed");
                }
            });
        });
        String zaveId = await(completed);
        // the zave is the issue's cached source
        assertEquals(controller.getIssue("weekly-1").getForeignSources().iterator().next().getId(), zaveId);
        File zave = new File(issues, zaveId);
        // These files exist only if the zave was unpacked into a folder rather than kept as one
        // archive.
        assertTrue(new File(zave, "issue.xml").isFile());
        assertTrue(new File(zave, "pages/page-2.html").isFile());

        // deleteZave must return true, and the whole folder must be gone afterwards.
        assertTrue(downloads.deleteZave(zaveId));
        assertFalse(zave.exists());
    }

    @Test
    public void restoresTheStorePurchasesAfterAReset() {
        syncCatalogue();
        // setPaying is static on InAppBillingService; the finally block resets it even when buy
        // fails, so the flag does not carry into later tests.
        InAppBillingService.setPaying(true);
        try {
            buy("weekly-2");
        } finally {
            InAppBillingService.setPaying(false);
        }

        final AtomicReference<ConnectionErrorType> reset = new AtomicReference<ConnectionErrorType>();
        // The empty purchased list proves that the reset reached the cache before the restore
        // starts.
        controller.resetPurchases(error -> reset.set(error.getType()));
        assertEquals(ConnectionErrorType.NoError, await(reset));
        assertTrue(controller.getPurchasedIssues().isEmpty());

        final List<String> steps = Collections.synchronizedList(new ArrayList<String>());
        final AtomicReference<ConnectionErrorType> restored = new AtomicReference<ConnectionErrorType>();
        controller.restoreInAppTransactions(new KioskKitRestoreTransactionsListener() {
            @Override
            public void onAllTransactionsRetrieved(List<TransactionData> transactions, ConnectionError error) {
                steps.add("retrieved " + transactions.size());
            }

            @Override
            public void onTransactionRestoring(TransactionData transaction, int index, int total) {
                steps.add("restoring " + index + "/" + total);
            }

            @Override
            public void onAllTransactionsRestored(ConnectionError error) {
                restored.set(error.getType());
            }
        });
        assertEquals(ConnectionErrorType.NoError, await(restored));
        // With one transaction, retrieval reports its count first, and then restoring reports a
        // zero-based index out of the total, giving 0/1, in that order.
        assertEquals(Arrays.asList("retrieved 1", "restoring 0/1"), steps);
        // the catalogue asked again after the restore shows the issue owned
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // (the refresh replaces the issues: one may be missing for a while)
                Issue issue = controller.getIssue("weekly-2");
                return issue != null && issue.isAcquired();
            }
        });
    }

    @Test
    public void subscribesAndReadsTheUsersSubscriptionsOfATitle() {
        syncCatalogue();
        assertFalse(controller.isSubscribed());
        final AtomicReference<String> subscribed = new AtomicReference<String>();
        InAppBillingService.setPaying(true);
        try {
            // The product is read from the cached catalogue, so syncCatalogue must come first; on
            // success the callback receives the product id weekly-month.
            controller.subscribeForProduct(controller.getProductWithId("weekly-month"), "weekly", new KioskKitPurchaseListener() {
                @Override
                public void onPurchaseCompleted(String receipt, String productId) {
                    subscribed.set(productId);
                }

                @Override
                public void onPurchaseFailed(String receipt, ConnectionError error, boolean canContinueToReceiveTransactions) {
                    subscribed.set("failed " + error.getType());
                }
            });
            assertEquals("weekly-month", await(subscribed));
        } finally {
            InAppBillingService.setPaying(false);
        }

        // isSubscribed turns true only after this request's answer is stored, hence the poll.
        controller.requestUserSubscriptionsForTitleId("weekly");
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return controller.isSubscribed();
            }
        });
        assertTrue(controller.getProductWithId("weekly-month").isSubscribed());
    }

    @Test
    public void searchesTheCachedIssuesOnlineAndOffline() {
        syncCatalogue();
        final AtomicReference<List<Issue>> found = new AtomicReference<List<Issue>>();
        // One listener serves every search, and found is cleared before each new search so that
        // await waits for the new answer instead of returning the last list.
        controller.addKioskKitSearchIssuesListener(new KioskKitSearchIssuesListener() {
            @Override
            public void onIssuesWithSearchTermRetrieved(List<Issue> issues, String term, ConnectionError error) {
                found.set(issues);
            }
        });

        controller.requestIssuesWithSearchTerm("carnival");
        assertEquals(1, await(found).size());
        assertEquals("weekly-3", found.get().get(0).getId());

        // offline, every word must match the name, the description or the metadata
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        found.set(null);
        controller.requestIssuesWithSearchTerm("harbour winter");
        assertEquals(1, await(found).size());
        assertEquals("weekly-2", found.get().get(0).getId());
        found.set(null);
        // "harbour" matches but "rivers" does not, so no issue passes the every-word rule.
        controller.requestIssuesWithSearchTerm("harbour rivers");
        assertTrue(await(found).isEmpty());
    }

    /** Asks the titles, and waits until their issues are cached. */
    private void syncCatalogue() {
        // Unlike the base class's version, there is no connect here: set-up already opened the
        // session, so this request does not start a second sync.
        final AtomicReference<ConnectionErrorType> titles = new AtomicReference<ConnectionErrorType>();
        controller.requestAllTitles((titleInfos, error) -> titles.set(error.getType()));
        assertEquals(ConnectionErrorType.NoError, await(titles));
        awaitCatalogue();
    }

    /** Waits until the issues of both titles are cached. */
    private void awaitCatalogue() {
        idleUntil(() -> KioskServerTestCase.catalogueCached(controller));
    }

    /**
     * buyIssue's immediate result is checked before waiting for the callback, whose product id
     * must equal the issue id; unlike the base class's buy, this one also asserts that the issue
     * is acquired.
     */
    private void buy(String issueId) {
        final AtomicReference<String> bought = new AtomicReference<String>();
        ConnectionError error = controller.buyIssue(context, controller.getIssue(issueId), new KioskKitPurchaseListener() {
            @Override
            public void onPurchaseCompleted(String receipt, String productId) {
                bought.set(productId);
            }

            @Override
            public void onPurchaseFailed(String receipt, ConnectionError error, boolean canContinueToReceiveTransactions) {
                bought.set("failed " + error.getType());
            }
        });
        assertEquals(ConnectionErrorType.NoError, error.getType());
        assertEquals(issueId, await(bought));
        assertTrue(controller.getIssue(issueId).isAcquired());
    }

    private void awaitEvent(final String event) {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Iterating a synchronized list needs its lock held, or a concurrent add could
                // throw ConcurrentModificationException.
                synchronized (events) {
                    for (String e : events) {
                        // Prefix matching lets a caller wait for an event name whatever error type
                        // follows it.
                        if (e.startsWith(event)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }
}

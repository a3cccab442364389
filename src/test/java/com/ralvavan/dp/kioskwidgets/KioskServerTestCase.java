/*
 * Base for widget tests that need a running KioskServer and a fresh KioskKitController. The
 * @Before method writes the server's certificate, clears the shared connection helper, rebuilds
 * the controller singleton and waits for it to initialize; the @After method stops the server. The
 * static await and idleUntil run the main looper while polling a condition, and
 * KioskKitControllerTest reuses them together with catalogueCached.
 */
package com.ralvavan.dp.kioskwidgets;

import com.ralvavan.dp.reader.services.search.DocumentsIndexManagerService;
import android.content.ComponentName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import kioskserver.KioskServer;

/**
 * The kiosk widgets' jobs run against a new kiosk server stand-in (stubs/server), with a new
 * KioskKitController (empty cache) over a connection helper with no session and no saved user.
 */
public abstract class KioskServerTestCase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected final Context context = RuntimeEnvironment.getApplication();
    protected KioskServer server;
    protected KioskKitController controller;

    @Before
    public void startServer() throws Exception {
        // the search index service the reader binds runs in a process of its own: not here
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), DocumentsIndexManagerService.class));
        server = new KioskServer(0, new File(KioskServer.DEFAULT_DATA_FOLDER));
        File certificate = folder.newFile("certificat.aveapp");
        server.writeCertificate(certificate);

        final ConnectionHelper helper = ConnectionHelper.getInstance(context);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return helper.isInitialized();
            }
        });
        helper.closeSession();
        helper.resetUserData();

        // Must run before getInstance, so that a new controller with an empty cache is built.
        resetSingleton(KioskKitController.class, "instance");
        controller = KioskKitController.getInstance(context);
        // The controller exists before the helper reads this server's certificate, so
        // isInitialized reports against this server.
        helper.initialize(certificate.getPath(), null);
        final AtomicReference<Boolean> initialized = new AtomicReference<Boolean>();
        controller.isInitialized(initialized::set);
        assertTrue(await(initialized));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Works only for a static field, because set with a null target throws for an instance field.
     */
    protected static void resetSingleton(Class<?> type, String field) throws Exception {
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Asks the titles, and waits until the issues of both titles are cached. The session is opened
     * apart first (as KioskKitControllerTest's set-up does): a session that the request opened
     * would refresh the catalogue too, and the two syncs, each deleting and saving the issues
     * again, would race.
     */
    protected void syncCatalogue() {
        final AtomicReference<ConnectionErrorType> connected = new AtomicReference<ConnectionErrorType>();
        ConnectionHelper.getInstance(context).connect(error -> connected.set(error.getType()));
        assertEquals(ConnectionErrorType.NoError, await(connected));
        final AtomicReference<ConnectionErrorType> titles = new AtomicReference<ConnectionErrorType>();
        controller.requestAllTitles((titleInfos, error) -> titles.set(error.getType()));
        assertEquals(ConnectionErrorType.NoError, await(titles));
        idleUntil(() -> catalogueCached(controller));
    }

    /**
     * @return whether the issues of both titles are cached with their sources, which a title saves
     * after its issues
     */
    public static boolean catalogueCached(KioskKitController controller) {
        // An empty list passes the loop but fails the size check, so an empty cache never counts
        // as synced.
        List<Issue> issues = controller.getAllIssues();
        for (Issue issue : issues) {
            if (issue.getForeignSources() == null || issue.getForeignSources().isEmpty()) {
                return false;
            }
        }
        // Six is the issue total across both titles in the server's data; any other count means
        // the cache does not yet match that data.
        return issues.size() == 6;
    }

    /**
     * Checks only the immediate error and the callback's product id, not whether the issue is
     * marked acquired.
     */
    protected void buy(String issueId) {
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
    }

    /** Runs the main looper, where the answers arrive, until the result is set. */
    public static <T> T await(final AtomicReference<T> result) {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Null means no answer yet, so a callback that sets null can never end the wait.
                return result.get() != null;
            }
        });
        return result.get();
    }

    public static void idleUntil(Callable<Boolean> condition) {
        // The 30-second wall-clock deadline covers the whole wait, not each pass of the loop.
        long end = System.currentTimeMillis() + 30000;
        try {
            // The condition is checked before any idling, so one that is already true returns at
            // once.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    // fail throws AssertionError, which is an Error, so it passes the catch below
                    // unchanged.
                    fail("no answer");
                }
                // Runs the main looper's pending tasks, where callbacks are delivered, then sleeps
                // 5 ms so that other threads can make progress.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        } catch (Exception e) {
            // An exception thrown by the condition, or an interrupted sleep, becomes a test
            // failure.
            throw new AssertionError(e);
        }
    }
}

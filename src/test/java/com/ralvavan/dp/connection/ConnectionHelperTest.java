/*
 * Runs ConnectionHelper's asynchronous calls against a KioskServer that is new for each test.
 * setUp waits for the helper's own first initialization, closes the session, clears the saved
 * user, and initializes it again with the certificate written by the new server. Each helper call
 * reports through a callback. The private helpers store the result in an AtomicReference and block
 * in await until it is set, which turns the callbacks into return values. The server is stopped
 * after each test.
 */
package com.ralvavan.dp.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.ralvavan.dp.kioskwidgets.KioskServerTestCase.await;
import static com.ralvavan.dp.kioskwidgets.KioskServerTestCase.idleUntil;

import android.content.Context;
import android.util.Base64;

import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kioskserver.KioskServer;

/**
 * The jobs of ConnectionHelper against the kiosk server stand-in (stubs/server), with the native
 * stand-in (stubs/native): each test has a new server, and the helper reads that server's
 * certificate and starts with no session and no saved user.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * New for each test; the helper is a singleton, so its state is reset in setUp instead.
     */
    private KioskServer server;
    private ConnectionHelper helper;
    private File certificate;

    @Before
    public void setUp() throws Exception {
        // The titles, issues, accounts and vouchers the tests expect depend on the data in this
        // folder.
        server = new KioskServer(0, new File(KioskServer.DEFAULT_DATA_FOLDER));
        // Written to a temporary file, so initialize can read this server's certificate from a
        // path.
        certificate = folder.newFile("certificat.aveapp");
        server.writeCertificate(certificate);

        // A singleton shared by every test, so whatever an earlier test left behind is cleared
        // below.
        helper = ConnectionHelper.getInstance(RuntimeEnvironment.getApplication());
        // the shipped certificate is read first, when the helper is made
        idleUntil(helper::isInitialized);
        // Done after the first initialization has finished, so that initialization cannot restore
        // a session or user afterwards.
        helper.closeSession();
        helper.resetUserData();
        // initialize reports a Boolean through its callback; the test needs it to be true.
        final AtomicReference<Boolean> initialized = new AtomicReference<Boolean>();
        helper.initialize(certificate.getPath(), initialized::set);
        assertTrue(await(initialized));
    }

    @After
    public void tearDown() {
        // Each test has its own server, so it is stopped here and not reused.
        server.stop();
    }

    @Test
    public void startsASessionAndReadsTheSetup() {
        // With no session, connect opens one.
        assertEquals(ConnectionErrorType.NoError, connect());
        assertTrue(helper.hasSessionOpen());

        // with a session open, connect asks the setup data
        String token = helper.getSessionId();
        assertEquals(ConnectionErrorType.NoError, connect());
        // The same token after the second connect shows it reused the open session instead of
        // opening a new one.
        assertEquals(token, helper.getSessionId());
        assertFalse(helper.isTester());
        EducationData education = helper.getEducationData();
        assertNotNull(education);
        // The education endpoint must point under this server's base URL.
        assertEquals(server.getBaseUrl() + "lrs/", education.getEndpoint());
    }

    @Test
    public void createsAndLooksUpAnAccount() {
        assertEquals(ConnectionErrorType.NoError, createAccount("reader@grupovox.example", "secret"));
        // The same login is refused the second time, whatever the password.
        assertEquals(ConnectionErrorType.LoginAlreadeyUsedError, createAccount("reader@grupovox.example", "other"));

        assertEquals(ConnectionErrorType.NoError, lookUp("reader@grupovox.example"));
        assertEquals(ConnectionErrorType.UserNotFoundError, lookUp("nobody@grupovox.example"));
    }

    @Test
    public void linksAndUnlinksAnAccount() {
        createAccount("tester@grupovox.example", "secret");

        final AtomicReference<ConnectionErrorType> linked = new AtomicReference<ConnectionErrorType>();
        // A wrong password is refused and leaves the device unlinked.
        helper.linkDeviceWithUser("tester@grupovox.example", "wrong", error -> linked.set(error.getType()));
        assertEquals(ConnectionErrorType.InvalidPasswordError, await(linked));
        assertFalse(helper.isLinked());

        // Cleared so that await waits for the second callback and does not return the first result
        // at once.
        linked.set(null);
        helper.linkDeviceWithUser("tester@grupovox.example", "secret", error -> linked.set(error.getType()));
        assertEquals(ConnectionErrorType.NoError, await(linked));
        assertTrue(helper.isLinked());
        assertEquals("tester@grupovox.example", helper.getLinkedLogin());
        // the linked account is a tester of the application
        assertEquals(ConnectionErrorType.NoError, connect());
        assertTrue(helper.isTester());

        final AtomicReference<ConnectionErrorType> unlinked = new AtomicReference<ConnectionErrorType>();
        String token = helper.getSessionId();
        helper.unlinkDeviceWithUser("tester@grupovox.example", "secret", error -> unlinked.set(error.getType()));
        assertEquals(ConnectionErrorType.NoError, await(unlinked));
        assertFalse(helper.isLinked());
        assertTrue(helper.hasSessionOpen());
        // Unlinking keeps a session open, but with a new token.
        assertFalse(token.equals(helper.getSessionId()));
    }

    @Test
    public void aPasswordNotToBeRememberedIsNotStored() {
        createAccount("tester@grupovox.example", "secret");
        // Turns persistence off before linking; the finally turns it back on, because the helper
        // and its user data outlive this test.
        helper.getUserData().setIsUserDataPersistent(false);
        try {
            final AtomicReference<ConnectionErrorType> linked = new AtomicReference<ConnectionErrorType>();
            helper.linkDeviceWithUser("tester@grupovox.example", "secret", error -> linked.set(error.getType()));
            assertEquals(ConnectionErrorType.NoError, await(linked));
            assertTrue(helper.isLinked());
            // The link succeeded, yet the account preferences must hold no password key.
            assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("AccountPref", Context.MODE_PRIVATE)
                    .contains("PasswordKey"));
        } finally {
            helper.getUserData().setIsUserDataPersistent(true);
        }
    }

    @Test
    public void fetchesTitlesAndTheIssuesOfATitle() {
        final AtomicReference<List<TitleInfo>> titles = new AtomicReference<List<TitleInfo>>();
        helper.getAllTitles((titleInfos, error) -> titles.set(titleInfos));
        // The server data lists two titles, and weekly comes first.
        assertEquals(2, await(titles).size());
        TitleInfo weekly = titles.get().get(0);
        assertEquals("weekly", weekly.getId());
        assertEquals("net.grupovox.cbo.weekly.month", weekly.getProducts().get(0).getSku());
        // The sku and kind come from the title's first product.
        assertEquals(ConnectionGlobals.ProductKind.Subscription, weekly.getProducts().get(0).getKind());

        List<IssueInfo> issues = issuesOfTitle("weekly");
        // Entries are checked in the order the server returns them: the first is weekly-3, priced
        // and not acquired, and the third is free.
        assertEquals(3, issues.size());
        IssueInfo newest = issues.get(0);
        assertEquals("weekly-3", newest.getId());
        assertEquals("weekly", newest.getTitleBundleId());
        assertFalse(newest.isFree());
        assertFalse(newest.isAcquired());
        assertEquals(new Date(1705622400000L), newest.getPublicationDate());
        assertTrue(issues.get(2).isFree());
        assertEquals(1, newest.getSourceInfos().size());

        // an unknown title is an error, not an empty success
        final AtomicReference<ConnectionErrorType> unknown = new AtomicReference<ConnectionErrorType>();
        helper.getIssuesForTitle("nothing", new Date(0), IssueAvailability.All,
                (titleId, issueInfos, error) -> unknown.set(error.getType()));
        // Only NoError is ruled out; the test does not fix which error type comes back.
        assertFalse(ConnectionErrorType.NoError == await(unknown));
    }

    @Test
    public void fetchesTheSourceOfAnIssueAndItsPackage() throws Exception {
        final AtomicReference<String> url = new AtomicReference<String>();
        final AtomicReference<String> sourceId = new AtomicReference<String>();
        // The callback sets the id before the url, and await watches the url, so sourceId is
        // already set when await returns.
        helper.getSourceForIssue("weekly-1", null, null, (issueId, sourceUrl, id, kind, error, parts) -> {
            sourceId.set(id);
            url.set(sourceUrl);
        });
        assertTrue(await(url).startsWith(server.getBaseUrl()));
        // the source id is the one of the issue's source in the issue lists
        String listedId = null;
        // Takes weekly-1's first listed source to compare with the id the source call returned.
        for (IssueInfo issue : issuesOfTitle("weekly")) {
            if (issue.getId().equals("weekly-1")) {
                listedId = issue.getSourceInfos().get(0).getId();
            }
        }
        assertEquals(listedId, sourceId.get());

        List<String> entries = new ArrayList<String>();
        // Reads the package straight from the returned url with java.util.zip and lists the entry
        // names without extracting anything.
        try (InputStream in = new URL(url.get()).openStream(); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        // The package must hold the issue description and at least the first page.
        assertTrue(entries.contains("issue.xml"));
        assertTrue(entries.contains("pages/page-1.html"));

        // a priced issue not acquired has no source
        final AtomicReference<ConnectionErrorType> refused = new AtomicReference<ConnectionErrorType>();
        helper.getSourceForIssue("weekly-2", null, null,
                (issueId, sourceUrl, id, kind, error, parts) -> refused.set(error.getType()));
        assertEquals(ConnectionErrorType.IssueNotAcquiredError, await(refused));
    }

    @Test
    public void addsIssuesToTheLibrary() {
        // A free issue is added without a purchase; a priced one without a purchase is refused.
        assertEquals(ConnectionErrorType.NoError, addIssue("weekly-1", null));
        assertEquals(ConnectionErrorType.IssueNotAcquiredError, addIssue("weekly-2", null));

        // The purchase names weekly-2's product, so with weekly-3 no matching product is found,
        // and only weekly-2 is accepted.
        String purchase = "{\"orderId\":\"GPA.0001\",\"packageName\":\"net.grupovox.cbo\","
                + "\"productId\":\"net.grupovox.cbo.weekly.2\",\"purchaseState\":0,\"purchaseToken\":\"token-0001\"}";
        assertEquals(ConnectionErrorType.AddIssueNoProductFoundError, addIssue("weekly-3", purchase));
        assertEquals(ConnectionErrorType.NoError, addIssue("weekly-2", purchase));

        final AtomicReference<List<IssueInfo>> library = new AtomicReference<List<IssueInfo>>();
        // LibraryListener keeps only the list from onGetUserLibraryIssuesFinished; its other
        // callbacks do nothing.
        helper.getUserLibrary(-1, 0, new LibraryListener(library));
        List<String> ids = new ArrayList<String>();
        for (IssueInfo issue : await(library)) {
            // Every issue returned must be both acquired and in the library, and exactly the two
            // added ones must appear.
            assertTrue(issue.isAcquired() && issue.isInLibrary());
            ids.add(issue.getId());
        }
        assertEquals(2, ids.size());
        assertTrue(ids.contains("weekly-1") && ids.contains("weekly-2"));
    }

    @Test
    public void redeemsAVoucher() {
        // A code works only once; a second use and an unknown code each give their own error.
        assertEquals(ConnectionErrorType.NoError, redeem("VOXWELCOME"));
        assertEquals(ConnectionErrorType.VoucherAlreadyUsedError, redeem("VOXWELCOME"));
        assertEquals(ConnectionErrorType.BadVoucherCodeError, redeem("NOSUCHCODE"));

        final AtomicReference<List<IssueInfo>> purchased = new AtomicReference<List<IssueInfo>>();
        helper.getPurchasedIssues(-1, 0, (issueInfos, dataInfo, error) -> purchased.set(issueInfos));
        List<String> ids = new ArrayList<String>();
        for (IssueInfo issue : await(purchased)) {
            ids.add(issue.getId());
        }
        assertEquals(2, ids.size());
        // After the redeem, the purchased issues are exactly weekly-2 and atlas-2.
        assertTrue(ids.contains("weekly-2") && ids.contains("atlas-2"));
    }

    @Test
    public void theCertificateListsNoAcceptedLicence() {
        final AtomicReference<Boolean> demo = new AtomicReference<Boolean>();
        // Adds a licence type the certificate does not list, so initialize must still succeed but
        // report demo mode through the demo listener.
        ConnectionGlobals.APPLICATION_LICENCE_TYPE.add("com.ralvavan.appfactory.googleplay.simplekiosk");
        try {
            helper.setDemoListener(() -> demo.set(true));
            final AtomicReference<Boolean> initialized = new AtomicReference<Boolean>();
            helper.initialize(null, initialized::set);
            assertTrue(await(initialized));
            assertTrue(await(demo));
        } finally {
            // The listener and the global licence list live past this test, so both are reset even
            // when an assert fails.
            helper.setDemoListener(null);
            ConnectionGlobals.APPLICATION_LICENCE_TYPE.clear();
        }
    }

    /**
     * Each helper below blocks in await until its callback stores the error type. It calls getType
     * on the callback's error, so success must come as NoError and not as null.
     */
    private ConnectionErrorType connect() {
        final AtomicReference<ConnectionErrorType> result = new AtomicReference<ConnectionErrorType>();
        helper.connect(error -> result.set(error.getType()));
        return await(result);
    }

    private ConnectionErrorType createAccount(String email, String password) {
        final AtomicReference<ConnectionErrorType> result = new AtomicReference<ConnectionErrorType>();
        helper.createAccountWithUser(email, password, true, error -> result.set(error.getType()));
        return await(result);
    }

    private ConnectionErrorType lookUp(String email) {
        final AtomicReference<ConnectionErrorType> result = new AtomicReference<ConnectionErrorType>();
        helper.lookupUser(email, error -> result.set(error.getType()));
        return await(result);
    }

    private List<IssueInfo> issuesOfTitle(String titleId) {
        final AtomicReference<List<IssueInfo>> result = new AtomicReference<List<IssueInfo>>();
        helper.getIssuesForTitle(titleId, new Date(0), IssueAvailability.All, (id, issueInfos, error) -> result.set(issueInfos));
        return await(result);
    }

    private ConnectionErrorType addIssue(String issueId, String purchase) {
        final AtomicReference<ConnectionErrorType> result = new AtomicReference<ConnectionErrorType>();
        if (purchase == null) {
            helper.addFreeIssueToCurrentAccount(issueId, (id, error, receipt) -> result.set(error.getType()));
        } else {
            // Only Base64 of a fixed word; the weekly-2 assertion shows the server under test
            // accepts it.
            String signature = Base64.encodeToString("signature".getBytes(), Base64.NO_WRAP);
            helper.addIssueToCurrentAccount(issueId, purchase, signature, "3", true,
                    (id, error, receipt) -> result.set(error.getType()));
        }
        return await(result);
    }

    private ConnectionErrorType redeem(String code) {
        final AtomicReference<ConnectionErrorType> result = new AtomicReference<ConnectionErrorType>();
        helper.useVouncherCode(code, (voucher, error) -> result.set(error.getType()));
        return await(result);
    }

    /**
     * The library call reports through a listener interface with three callbacks, so a small class
     * is used instead of a lambda.
     */
    private static final class LibraryListener
            implements com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener {
        private final AtomicReference<List<IssueInfo>> _issues;

        LibraryListener(AtomicReference<List<IssueInfo>> issues) {
            _issues = issues;
        }

        @Override
        public void onGetUserLibraryIssuesFinished(List<IssueInfo> issues,
                com.ralvavan.dp.connection.error.ConnectionError error) {
            _issues.set(issues);
        }

        @Override
        public void onAddInUserLibraryIssuesFinished(List<String> issueIds,
                com.ralvavan.dp.connection.error.ConnectionError error) {
        }

        @Override
        public void onRemoveFromUserLibraryIssuesFinished(List<String> issueIds,
                com.ralvavan.dp.connection.error.ConnectionError error) {
        }
    }
}

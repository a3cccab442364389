/*
 * Checks that annotations saved by one reader reach an empty local database through
 * synchronization. Each test saves through a first AnnotationsTesting and reopens it. It then
 * calls switchDevice, which drops the DatabaseManager singleton and deletes the annotation
 * database, so the next reader starts empty and only synchronization can bring the notes back. The
 * settings name CloudSynchronizationServiceFactory as the sync service and pass the metadata of an
 * AmazonData block as the distant settings.
 */
package com.ralvavan.dp.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvavan.dp.connection.annotation.model.AmazonData;
import com.ralvavan.dp.kioskwidgets.KioskServerTestCase;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.ReaderTesting;
import com.ralvavan.dp.reader.layoutelements.pdf.data.DatabaseManager;
import com.ralvavan.dp.reader.model.UserData;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.AnnotationsTesting;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.annotations.data.AnnotationDataBridge;
import com.ralvavan.dp.reader.model.annotations.settings.AnnotationsSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

/**
 * The reader's annotations synchronized through the Cognito/DynamoDB stand-in, with the settings
 * the kiosk passes for an "amazon-dynamo" account.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSynchronizationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A random login for each test instance, so notes one test synchronizes are not seen by
     * another.
     */
    private final String user = UUID.randomUUID() + "@example.org";

    /**
     * Builds new settings on every call; the distant settings are the metadata AmazonData builds
     * from the JSON.
     */
    static AnnotationsSettings settings() {
        AnnotationsSettings settings = new AnnotationsSettings();
        settings.setSynchServiceClassName(CloudSynchronizationServiceFactory.class.getName());
        settings.setDistantSettings(new AmazonData("{\"AWSAccountID\":\"123456789012\","
                + "\"cognitoPoolID\":\"us-east-1:pool\",\"cognitoRoleAuth\":\"auth\",\"cognitoRoleUnauth\":\"unauth\"}").getMetaData());
        return settings;
    }

    /** Another device of the same user: an empty local annotation database. */
    public static void switchDevice() throws Exception {
        // Reaches the private singleton by reflection. Its open database is closed before the
        // field is cleared, so no handle is left on the file that is deleted next.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((DatabaseManager) instance.get(null)).getDatabase().close();
        instance.set(null, null);
        // Deletes the file the notes were stored in, so the notes now exist only on the
        // synchronized side.
        RuntimeEnvironment.getApplication().deleteDatabase(AnnotationDataBridge.DATABASE_NAME);
    }

    /** A device's reader of the issue, after the fetch it asks for. */
    private AnnotationsManager fetch() {
        AnnotationsTesting reader = new AnnotationsTesting(settings(), "issue-5", user);
        // The new reader has to start with no notes; otherwise the checks after the fetch would
        // prove nothing.
        assertTrue(reader.manager.getNotes().isEmpty());
        reader.manager.synchronize();
        reader.waitFor(2);
        return reader.manager;
    }

    @Test
    public void aSavedNoteReachesAnotherDeviceAndSoDoesItsDeletion() throws Exception {
        AnnotationsTesting first = new AnnotationsTesting(settings(), "issue-5", user);
        IAnnotation note = first.manager.createNote("2/0/0", "Plot", "check the map", "{}");
        first.manager.save(note);
        // Reopened while the first database still exists, before switchDevice removes it.
        AnnotationsTesting.reopen("issue-5", user);
        switchDevice();

        AnnotationsManager second = fetch();
        List<IAnnotation> fetched = second.getNotes("2/0/0");
        assertEquals(1, fetched.size());
        // The same id, text and type show that the fetched note is the saved one and not a new
        // note.
        assertEquals(note.getId(), fetched.get(0).getId());
        assertEquals("check the map", fetched.get(0).getNote());
        assertEquals(note.getType(), fetched.get(0).getType());

        // The deletion takes the same route: after another switch, a fresh fetch must find no
        // notes at all.
        second.delete(fetched.get(0));
        AnnotationsTesting.reopen("issue-5", user);
        switchDevice();

        assertTrue(fetch().getNotes().isEmpty());
    }

    @Test
    public void theReaderOpeningTheIssueOnAnotherDeviceShowsTheNotesSavedOnTheFirst() throws Exception {
        AnnotationsTesting first = new AnnotationsTesting(settings(), "atlas-3", user);
        first.manager.save(first.manager.createNote("1/0/0", "Plot", "from the first device", "{}"));
        AnnotationsTesting.reopen("atlas-3", user);
        switchDevice();

        UserData account = new UserData();
        account.setLogin(user);
        // This test opens the full reader activity on a copied sample rather than
        // AnnotationsTesting, and passes the settings and the account as intent extras.
        ActivityController<ReaderPrivateActivity> reader = ReaderTesting.open(ReaderTesting.readerIntent(ReaderTesting.copySample(folder.getRoot()))
                .putExtra("ExtraAnnotationConnectionModel", settings()).putExtra("ExtraUserData", account), false);
        AnnotationsManager notes = reader.get().getReaderView().getAVEDocument().getAnnotationsManager();
        // No synchronize call here: the reader fetches by itself, and the test only waits until
        // the note appears on 1/0/0.
        KioskServerTestCase.idleUntil(() -> !notes.getNotes("1/0/0").isEmpty());
        ReaderTesting.close(reader);
    }

    @Test
    public void withNoAccountASavedNoteReachesAnotherDevice() throws Exception {
        // No login separates this test's user, so a random issue id keeps notes from other runs
        // out.
        String issue = UUID.randomUUID().toString();
        AnnotationsTesting first = new AnnotationsTesting(settings(), issue, "");
        first.manager.save(first.manager.createNote("0/0/0", "Plot", "no account", "{}"));
        AnnotationsTesting.reopen(issue, "");
        switchDevice();

        AnnotationsTesting second = new AnnotationsTesting(settings(), issue, "");
        second.manager.synchronize();
        second.waitFor(2);
        // Only one note was saved, so the first note must be that one.
        assertEquals("no account", second.manager.getNotes().get(0).getNote());
    }
}
